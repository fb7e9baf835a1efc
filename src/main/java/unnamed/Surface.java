package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * The Canvas that shows MenuScreen's pixels. Keys, softkeys and touch go to the top bar
 * under the loop's lock; being shown starts the session.
 */
public final class Surface extends Canvas implements CommandListener
{
    private final Lifecycle lifecycle;
    private final TextInput textInput;
    private MenuScreen screen;
    private Command[] commands = new Command[0];
    private byte[] actions = new byte[0];

    public Surface(Display display, Lifecycle lifecycle)
    {
        this.lifecycle = lifecycle;
        this.textInput = new TextInput(display, this, lifecycle);
        setCommandListener(this);
    }

    public final void attach(MenuScreen screen)
    {
        this.screen = screen;
    }

    final TextInput getTextInput()
    {
        return textInput;
    }

    /** Shows the frame MenuScreen has just drawn. */
    public final void present()
    {
        repaint();
    }

    /** Paints the current frame now. */
    public final void renderOnce()
    {
        repaint();
        serviceRepaints();
    }

    /** Drops the softkeys of the screen shown before. */
    public final void flush()
    {
        setOptions(new String[0], new byte[0]);
    }

    protected final void paint(javax.microedition.lcdui.Graphics g)
    {
        int[] pixels = screen == null ? null : screen.getPixels();
        // Nothing is drawn until the pixels cover the whole canvas.
        if(pixels == null || pixels.length < getWidth() * getHeight())
            return;
        g.drawRGB(pixels, screen.getPixelOffset(), getWidth(), 0, 0, getWidth(), getHeight(), false);
    }

    /** The softkeys: a label for each, and the bar key each runs. */
    public final void setOptions(String[] labels, byte[] keys)
    {
        for(int i = 0; i < commands.length; i++)
            removeCommand(commands[i]);
        commands = new Command[labels.length];
        actions = keys;
        for(int i = 0; i < labels.length; i++)
        {
            // A null label becomes empty; priority i + 1 keeps the softkeys in the bar's order.
            commands[i] = new Command(labels[i] == null ? "" : labels[i], Command.SCREEN, i + 1);
            addCommand(commands[i]);
        }
    }

    public final void commandAction(Command command, Displayable shown)
    {
        for(int i = 0; i < commands.length; i++)
        {
            if(commands[i] == command)
            {
                // Where the lifecycle is the loop, this lock keeps input from running in the
                // middle of a task or frame.
                synchronized(lifecycle)
                {
                    lifecycle.markActivity();
                    Bar top = screen.topBar();
                    if(top != null)
                        top.runKey(actions[i]);
                }
            }
        }
    }

    /** Decodes an image in data from offset and copies width x height of its pixels into out. */
    public final boolean decodeImage(byte[] data, int offset, int width, int x, int y, int height, int[] out)
    {
        Image image = Image.createImage(data, offset, data.length - offset);
        image.getRGB(out, 0, width, x, y, width, height);
        return true;
    }

    protected final void showNotify()
    {
        // A pending retry is used up instead of showing the menu.
        if(!lifecycle.consumePendingRetry())
            lifecycle.showMenuIfAllowed();
        synchronized(lifecycle)
        {
            screen.refreshView();
        }
    }

    /** The frame is not kept while something else is shown. */
    protected final void hideNotify()
    {
        synchronized(lifecycle)
        {
            screen.clearPixels();
        }
    }

    protected final void sizeChanged(int w, int h)
    {
        synchronized(lifecycle)
        {
            screen.updateDisplay(false);
        }
    }

    /** Keys go to the top bar while the menu takes input. */
    protected final void keyPressed(int keyCode)
    {
        synchronized(lifecycle)
        {
            lifecycle.markActivity();
            Bar top = screen.topBar();
            // Outside menu mode, keys are dropped, but activity is still marked.
            if(top != null && screen.isMenuMode())
                top.keyPressed(keyCode, gameAction(keyCode));
        }
    }

    /** The game action of a key; 0 for a key the platform does not know. */
    private int gameAction(int keyCode)
    {
        try
        {
            // getGameAction throws IllegalArgumentException for a key code that is not valid.
            return getGameAction(keyCode);
        } catch(IllegalArgumentException e)
        {
            return 0;
        }
    }

    protected final void pointerPressed(int x, int y)
    {
        synchronized(lifecycle)
        {
            lifecycle.markActivity();
            screen.onPress(x, y);
        }
    }

    protected final void pointerDragged(int x, int y)
    {
        synchronized(lifecycle)
        {
            screen.onDrag(x, y);
        }
    }

    protected final void pointerReleased(int x, int y)
    {
        synchronized(lifecycle)
        {
            screen.handleRelease(x, y);
        }
    }
}
