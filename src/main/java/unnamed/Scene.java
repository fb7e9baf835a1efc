package unnamed;

import com.moblica.client.ClientMain;

import javax.microedition.lcdui.Font;

/**
 * The bars the server has sent, kept by id with the most recently wanted last, the font
 * metrics, and the memory reserve. Message 3 brings a bar, 9 new labels for a bar on the
 * stack, 10 a command for a widget of a bar above another.
 */
public final class Scene implements CommandHandler, Tickable
{
    private final Environment reporter;
    private final GameSession memory;
    private final GameSession session;
    private final ClientMain client;
    private final IntStack ids = new IntStack();
    private final Transport bars = new Transport();
    private final Transport arrived = new Transport();
    private final IntStack arrivedFlags = new IntStack();
    private CharWidths[] fonts = null;
    private MenuScreen screen;
    private MenuScreen offerTo;
    private SessionController controller;

    public Scene(Environment reporter, GameSession memory, GameSession session, ClientMain client)
    {
        this.reporter = reporter;
        this.memory = memory;
        this.session = session;
        this.client = client;
    }

    public final void init()
    {
        int[] sizes = {Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};
        fonts = new CharWidths[sizes.length];
        for(int i = 0; i < sizes.length; i++)
            fonts[i] = new CharWidths(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, sizes[i]));
    }

    public final CharWidths metrics(int index)
    {
        if(fonts == null)
            init();
        return fonts[Math.max(0, Math.min(index, fonts.length - 1))];
    }

    /** The font of on-screen softkey buttons; -1 where the setting "softkeys" is "none". */
    public final byte getSoftkeyFont()
    {
        return "none".equals(client.getSetting("softkeys")) ? (byte)-1 : (byte)0;
    }

    public final void setMenu(MenuScreen screen)
    {
        this.screen = screen;
    }

    public final void addMenu(MenuScreen screen)
    {
        this.offerTo = screen;
    }

    public final void setController(SessionController controller)
    {
        this.controller = controller;
    }

    public final void registerCommands(IntStack commands)
    {
        commands.push(3);
        commands.push(9);
        commands.push(10);
    }

    public final void handleCommand(int command, DataReader msg)
    {
        int id = msg.readInt();
        switch(command)
        {
            case 3:
            {
                int flags = msg.readByte();
                Bar bar = Bar.readFrom(msg, screen, screen.getCanvas().getWidth(), screen.getCanvas().getHeight());
                put(id, bar);
                arrived.add(bar);
                arrivedFlags.push(id);
                arrivedFlags.push(flags);
                break;
            }
            case 9:
                screen.readBarUpdate(id, msg);
                break;
            default:
            {
                int barId = msg.readInt();
                byte item = msg.readByte();
                byte[] data = new byte[msg.readShort()];
                msg.readFully(data);
                screen.updateBarAt(findBar(id, false), barId, item, data);
            }
        }
    }

    /** Offers the bars that have arrived to the screen: flag 1 shows one now, 2 replaces it on the stack. */
    public final void tick()
    {
        while(!arrived.isEmpty())
        {
            Bar bar = (Bar)arrived.get(0);
            int id = arrivedFlags.get(0);
            int flags = arrivedFlags.get(1);
            arrived.removeAt(0);
            arrivedFlags.removeAt(0);
            arrivedFlags.removeAt(0);
            offerTo.offerBar(id, bar, (flags & 1) != 0, (flags & 2) != 0);
        }
    }

    private void put(int id, Bar bar)
    {
        int at = ids.indexOf(id);
        if(at >= 0)
        {
            ids.removeAt(at);
            bars.removeAt(at);
        }
        ids.push(id);
        bars.add(bar);
    }

    /** The bar with the id, or null; wanting it makes it the last to be dropped. */
    public final Bar findBar(int id, boolean wanted)
    {
        int at = ids.indexOf(id);
        if(at < 0)
            return null;
        Bar bar = (Bar)bars.get(at);
        if(wanted)
            put(id, bar);
        return bar;
    }

    public final int[] getIds()
    {
        int[] out = new int[ids.size()];
        for(int i = 0; i < out.length; i++)
            out[i] = ids.get(i);
        return out;
    }

    /** Makes room for bytes: drops the least wanted bars that are not on the screen. */
    public final void reserve(int bytes)
    {
        if(memory.getMemoryEstimate() >= bytes)
            return;
        for(int i = 0; i < bars.size() && memory.refreshMemoryEstimate() < bytes; )
        {
            if(screen.containsBar((Bar)bars.get(i)))
            {
                i++;
                continue;
            }
            reporter.logErrorWithValue((short)5, (short)23, "drop", ids.get(i));
            ids.removeAt(i);
            bars.removeAt(i);
            System.gc();
        }
    }

    /** Shows a bar, asking the server for it when it is not here. */
    public final void openScreen(int barId, int x, int y, short width, short height, int transition)
    {
        DataReader request = new DataReader(8);
        request.writeInt(barId);
        request.writeByte((byte)transition);
        request.rewind();
        session.handleOpcode((byte)3, request);
    }

    public final void clear()
    {
        ids.clear();
        bars.clear();
        arrived.clear();
        arrivedFlags.clear();
        if(controller != null)
            controller.setPhase(0);
    }

    public final void release()
    {
        fonts = null;
    }
}
