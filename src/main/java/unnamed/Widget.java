/*
 * A rectangle in a bar that holds a label with alignment, palette colours and a style. readFrom
 * fills it from a reader in a fixed field order, paint draws it through drawText unless it is a
 * sprite, and actions pass to the containing bar by key. Font, environment and text-input lookups
 * go through container, so the widget must be placed in a bar first.
 */
package unnamed;

/**
 * One element of a bar: a label in a font, placed in the bar, in palette colours. Pressing
 * its button key or acting on it runs the bar's entries for its key.
 */
public class Widget
{
    public short buttonId = -1;
    public String[] options = null;
    /** Over 100: a background, never focused. */
    public int priority = 0;
    protected int fontIndex;
    protected int marginLeft = 0;
    Bar container;
    private String label;
    /**
     * Position is relative to the bar: paint and the alignment helpers add the left and top they
     * are given.
     */
    private int x, y, width, height;
    private int style = 0;
    private short anchor = 0;
    private short key = 0;
    /**
     * These are palette indexes, not colours; a focusColor of 0 means a focused widget keeps
     * color.
     */
    private int color = 2;
    private int focusColor = 0;
    private boolean focused = false;

    public Widget(String label, int font, int x, int y, int width, int height)
    {
        this.label = label;
        this.fontIndex = font;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    Widget()
    {
        this(null, 0, 0, 0, 0, 0);
    }

    /**
     * Reads the fields in this exact order, so the data must be written the same way: label, font,
     * bounds, style, two colour indexes, button, key and anchor.
     */
    public void readFrom(DataReader reader)
    {
        label = reader.readString();
        fontIndex = reader.readByte();
        x = reader.readShort();
        y = reader.readShort();
        width = reader.readShort();
        height = reader.readShort();
        style = reader.readByte();
        color = reader.readColorIndex();
        focusColor = reader.readColorIndex();
        buttonId = reader.readShort();
        key = reader.readShort();
        anchor = reader.readShort();
    }

    public final void setStyle(int style)
    {
        this.style = style;
    }

    /** Where the label sits: 0 left, 1 centre, 2 right. */
    public final void setAnchor(short anchor)
    {
        this.anchor = anchor;
    }

    public final void setKey(short key)
    {
        this.key = key;
    }

    final short getAnchor()
    {
        return anchor;
    }

    final boolean contains(int px, int py)
    {
        // The bounds are half-open: with x 10 and width 5, px 10 to 14 hit and 15 misses.
        return px >= x && px < x + width && py >= y && py < y + height;
    }

    public final String getLabel()
    {
        return label;
    }

    public final void setLabel(String label)
    {
        this.label = label;
        repaint();
    }

    public final boolean hasFocus()
    {
        return focused;
    }

    public final int getColor()
    {
        return color;
    }

    public final int getFocusColor()
    {
        return focusColor;
    }

    public final int getWidth()
    {
        return width;
    }

    public final MenuScreen getDisplay()
    {
        return container.getMenu();
    }

    public final Scene getFonts()
    {
        return getDisplay().getAssets();
    }

    public final Environment getEnvironment()
    {
        return getDisplay().getReporter();
    }

    public final TextInput getTextInput()
    {
        return getDisplay().getCanvas().getTextInput();
    }

    public final int textWidth(String text)
    {
        return getFonts().metrics(fontIndex).stringWidth(text);
    }

    public final boolean isRightToLeftByDefault()
    {
        String locale = System.getProperty("microedition.locale");
        // Only the language prefix matters: a locale starting with he or ar gives true, and a
        // missing property gives false.
        return locale != null && (locale.startsWith("he") || locale.startsWith("ar"));
    }

    /** Right-to-left text sits on the right where a label would sit on the left. */
    public boolean isRightToLeft()
    {
        return isRightToLeftByDefault();
    }

    public final int alignX(int left, int textWidth)
    {
        int start = left + x + marginLeft;
        // Centring wins over right-to-left. For left 10, x 20, margin 0, width 100 and text 40,
        // the text starts at 30 + 30 = 60.
        if(anchor == 1)
            return start + (width - textWidth) / 2;
        // Right-aligned text ends at start + width − marginLeft; with the same numbers it starts
        // at 90.
        if(anchor == 2 || isRightToLeft())
            return start + width - textWidth - marginLeft;
        return start;
    }

    public final int alignY(int top, int textHeight)
    {
        // Centres the whole block vertically: height 30 and two 10-pixel lines give top + y + 5.
        return top + y + (height - textHeight) / 2;
    }

    public final void repaint()
    {
        if(container != null)
            container.repaintWidget(x, y, width, height);
    }

    /** The user acts: counts as activity. */
    public final void beginAction()
    {
        getDisplay().getInputHandler().markActivity();
    }

    /** Runs the bar's entries for this widget's key. */
    boolean handleAction()
    {
        // Returns false when the widget is not in a bar; otherwise it returns the bar's answer for
        // the key.
        return container != null && container.runKey(key);
    }

    /** Command 1 sets the label from the data. */
    boolean handleCommand(byte command, byte[] data)
    {
        if(command == 1)
        {
            setLabel(new String(data));
            return true;
        }
        return false;
    }

    void onFocusChanged(boolean focused)
    {
        this.focused = focused;
        repaint();
    }

    void onVisibilityChanged(boolean visible, boolean other)
    {
        repaint();
    }

    /** Cycles a label through its options. */
    void tick(int time)
    {
        if(options != null && options.length > 0)
        {
            // Picks an option from the time: with time 1000 and three options the index is 2. The
            // label is set only when it differs, so an unchanged label requests no repaint.
            String next = options[(time / 400) % options.length];
            if(!next.equals(label))
                setLabel(next);
        }
    }

    /** Draws the lines of the label; answers how many there are. */
    public final int drawText(Graphics g, int left, int top, int[] palette, int foreground, int background)
    {
        if(background != 0)
            g.fillRect(left + x, top + y, width, height, background);
        if(label == null)
            return 0;
        CharWidths font = getFonts().metrics(fontIndex);
        Transport lines = new Transport();
        int start = 0;
        // Splits at each newline. Text that ends in a newline leaves an empty last line, which
        // still counts toward the block height.
        for(int end; (end = label.indexOf('\n', start)) >= 0; start = end + 1)
            lines.add(label.substring(start, end));
        lines.add(label.substring(start));
        int lineY = alignY(top, lines.size() * font.height);
        for(int i = 0; i < lines.size(); i++)
        {
            String line = (String)lines.get(i);
            g.drawText(line, alignX(left, font.stringWidth(line)), lineY + i * font.height, foreground, font, getDisplay().isHighQuality(), getDisplay().getBuffer());
        }
        return lines.size();
    }

    /** Style 3 shows the cached sprite whose number is the label; style 2 frames the text. */
    void paint(Graphics g, int left, int top, int[] palette)
    {
        int index = focused && focusColor != 0 ? focusColor : color;
        if(style == 3)
        {
            g.drawSprite(Integer.parseInt(label), left + x + width / 2, top + y + height / 2);
            return;
        }
        // Background widgets get a fill in palette[1]; others pass 0, which drawText treats as no
        // fill.
        drawText(g, left, top, palette, palette[index], priority > 100 ? palette[1] : 0);
        if(style == 2)
        {
            // Style 2 draws a one-pixel line along the top and bottom edges in the text colour.
            g.fillRect(left + x, top + y, width, 1, palette[index]);
            g.fillRect(left + x, top + y + height - 1, width, 1, palette[index]);
        }
    }
}
