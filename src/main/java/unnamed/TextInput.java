/*
 * Shows the platform's text box for editing a field, then returns to the Surface. show must run
 * first because it records the target and replaces the box, and commandAction reads both when
 * either command is chosen, copying the text only on OK.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/** The phone's own text entry: OK hands the text to the field, both commands go back to the Surface. */
public final class TextInput implements CommandListener
{
    private final Display display;
    private final Surface surface;
    private final Object loop;
    private final Command ok = new Command("OK", Command.OK, 1);
    private final Command cancel = new Command("Cancel", Command.CANCEL, 2);
    private TextBox box;
    private TextEditor target;

    TextInput(Display display, Surface surface, Object loop)
    {
        this.display = display;
        this.surface = surface;
        this.loop = loop;
    }

    public final void show(String text, String title, TextEditor target, boolean masked, int limit)
    {
        this.target = target;
        // A limit of zero or less falls back to 256 characters, and masked input uses the password
        // constraint so the entry is hidden.
        box = new TextBox(title, null, limit > 0 ? limit : 256, masked ? TextField.PASSWORD : TextField.ANY);
        box.setString(text);
        box.addCommand(ok);
        box.addCommand(cancel);
        box.setCommandListener(this);
        display.setCurrent(box);
    }

    public final void commandAction(Command command, Displayable shown)
    {
        // The lock on the loop object keeps the target's text and menu mode from changing while
        // the loop updates them. Cancel leaves the text as it was but still restores menu mode.
        synchronized(loop)
        {
            if(command == ok)
                target.setText(box.getString());
            target.getDisplay().setMenuMode(true);
        }
        display.setCurrent(surface);
    }
}
