package unnamed;

import javax.microedition.lcdui.Font;

/** The metrics of one of the platform's fonts. */
public final class CharWidths
{
    public final short height;
    final Font font;

    CharWidths(Font font)
    {
        this.font = font;
        this.height = (short)font.getHeight();
    }

    public final int stringWidth(String text)
    {
        return font.stringWidth(text);
    }
}
