package unnamed;

import com.moblica.client.ClientMain;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * The test's own MicroEmulator: the device set up as org.microemu.app.Headless does it,
 * RMS in memory, the app properties a test gives, platform requests and exits recorded.
 * The two properties that GameSession's descriptor check reads answer a value that does
 * not match, so the check fails and closes the session, as it does on a phone.
 */
final class Phone
{
    /**
     * Read on every getAppProperty call, so a test may put properties after restart and before
     * start.
     */
    static final Map<String, String> properties = new HashMap<String, String>();
    static final List<String> requests = new ArrayList<String>();
    static int exits = 0;
    /** What platformRequest answers: whether the MIDlet must exit first. */
    static boolean mustExit = false;
    private static RecordStoreManager records;

    private Phone()
    {
    }

    /** A new phone: empty RMS and properties but the two the check reads. */
    static void reset()
    {
        // records is created only here, so restart() needs reset() to have run once before it.
        records = new MemoryRecordStoreManager();
        restart();
    }

    /** The same phone started again: what is in RMS stays. */
    static void restart()
    {
        // Everything but RMS starts over, so requests.get(0) is the first request of this start.
        properties.clear();
        requests.clear();
        exits = 0;
        mustExit = false;
        // The names of the two properties the check reads come from TextEditor.Handler1. They are
        // put back after the clear, so every start fails the check.
        byte[] name = {77, 60, 60, 89, 101, 98, 25, 61, 73, 109, 88};
        String notTheValue = "not the vendor's value for this descriptor";
        properties.put(TextEditor.Handler1(name), notTheValue);
        properties.put(TextEditor.Handler1("M<<Yeb".getBytes()) + "-1", notTheValue);
        install();
    }

    private static void install()
    {
        EmulatorContext context = new EmulatorContext()
        {
            private final DisplayComponent component = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent()
            {
                return component;
            }

            public InputMethod getDeviceInputMethod()
            {
                return input;
            }

            public DeviceDisplay getDeviceDisplay()
            {
                return display;
            }

            public FontManager getDeviceFontManager()
            {
                return fonts;
            }

            public InputStream getResourceAsStream(String name)
            {
                return Phone.class.getResourceAsStream(name);
            }

            // This one answers mustExit without recording. Common's platformRequest below is the
            // one that records.
            public boolean platformRequest(String url)
            {
                return mustExit;
            }
        };
        Common common = new Common(context)
        {
            public String getAppProperty(String key)
            {
                return properties.get(key);
            }

            public RecordStoreManager getRecordStoreManager()
            {
                return records;
            }

            public boolean platformRequest(String url)
            {
                requests.add(url);
                return mustExit;
            }

            public void notifyDestroyed(MIDletContext context)
            {
                exits++;
            }
        };
        records.init(common);
        common.initParams(new ArrayList<String>(), new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        MIDletBridge.setMicroEmulator(common);
    }

    /** A private field of one of the program's own objects. */
    static Object field(Object owner, String name) throws Exception
    {
        // getDeclaredField sees only the object's own class, not its superclasses, so the field
        // must be declared there.
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    interface Condition
    {
        boolean holds() throws Exception;
    }

    /** Waits up to five seconds for the condition; answers whether it came. */
    static boolean waitFor(Condition condition) throws Exception
    {
        // This is 100 checks 50 ms apart, about five seconds, then one last check.
        for(int i = 0; i < 100; i++)
        {
            if(condition.holds())
                return true;
            Thread.sleep(50);
        }
        return condition.holds();
    }

    /**
     * Behind the check, with the start's own objects pointed at the stand-in by settings:
     * the loop resumed as when the phone shows the MIDlet again, the first show done and the
     * Surface shown.
     */
    static GameSession begin(server.StubServer server) throws Exception
    {
        point(server);
        return behind(start());
    }

    /** The settings that point the client at the stand-in. */
    static void point(server.StubServer server)
    {
        properties.put("res.7", String.valueOf(server.getSocketPort()));
        properties.put("res.9", String.valueOf(server.getHttpPort()));
    }

    static GameSession behind(ClientMain midlet) throws Exception
    {
        Callback loop = (Callback)field(midlet, "loop");
        // The loop is resumed before the first show, and the Surface is made current only after
        // both.
        loop.resume();
        loop.showMenuIfAllowed();
        ((Display)field(midlet, "display")).setCurrent((Surface)field(midlet, "surface"));
        return (GameSession)field(midlet, "session");
    }

    /** Begins and waits until the stand-in's first screen (bar 1) is on top. */
    static MenuScreen firstScreen(server.StubServer server) throws Exception
    {
        final MenuScreen screen = (MenuScreen)field(begin(server), "mainPanel");
        waitFor(new Condition()
        {
            public boolean holds()
            {
                return screen.topCommand() == 1;
            }
        });
        return screen;
    }

    /** The server's ping (31), as the stand-in pushes it. */
    static DataReader ping()
    {
        DataReader ping = new DataReader();
        ping.writeShort((short)0);
        ping.writeByte((byte)31);
        return ping;
    }

    /** Starts ClientMain as the phone does; answers the MIDlet. */
    static ClientMain start() throws Exception
    {
        ClientMain midlet = new ClientMain();
        // The MIDlet is made current before startApp, so its calls during start reach this phone's
        // Common.
        MIDletBridge.setCurrentMIDlet(midlet);
        MIDletBridge.getMIDletAccess(midlet).startApp();
        return midlet;
    }
}
