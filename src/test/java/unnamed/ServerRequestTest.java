package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;

public class ServerRequestTest extends StandInTest
{
    private MenuScreen screen;
    /**
     * The screen's input handler, used as the GameSession whose private fields the tests read.
     */
    private GameSession session;

    @Before
    public void firstScreen() throws Exception
    {
        // JUnit runs StandInTest's @Before first, so the server and the reset phone already exist
        // when this opens the screen.
        screen = Phone.firstScreen(server);
        session = screen.getInputHandler();
    }

    /**
     * Writes the leading short as 0 and then the command byte, the shape StubServer.push takes;
     * callers append the body. For example, message(12) starts with the bytes 0, 0, 12.
     */
    private static DataReader message(int command)
    {
        DataReader msg = new DataReader();
        msg.writeShort((short)0);
        msg.writeByte((byte)command);
        return msg;
    }

    private Resources resources() throws Exception
    {
        // Reads the session's private resources field by reflection, so tests can check values the
        // client stored.
        return (Resources)Phone.field(session, "resources");
    }

    @Test
    public void classesAreLookedUp() throws Exception
    {
        // The body of command 12 is a count and then that many class names. The reply, message 5,
        // must repeat the count and follow each name with a boolean: true for unnamed.Surface, a
        // class of this package, and false for the made-up name.
        DataReader msg = message(12);
        msg.writeShort((short)2);
        msg.writeString("unnamed.Surface");
        msg.writeString("unnamed.NoSuchClass");
        server.push(msg);
        // awaitMessage returns null after 5000 ms, so a missing reply shows up as a
        // NullPointerException on the next read rather than as an assertion failure.
        DataReader answer = server.awaitMessage(5, 5000);
        assertEquals(2, answer.readShort());
        assertEquals("unnamed.Surface", answer.readString());
        assertTrue(answer.readBoolean());
        assertEquals("unnamed.NoSuchClass", answer.readString());
        assertFalse(answer.readBoolean());
    }

    @Test
    public void settingsAreAnsweredByKey() throws Exception
    {
        // Of the two keys asked for, only skin is set. The reply must therefore carry one found
        // key (true and its value) and one missing key (false, with no value after it).
        Phone.properties.put("skin", "dark");
        DataReader msg = message(13);
        msg.writeShort((short)2);
        msg.writeString("skin");
        msg.writeString("absent");
        server.push(msg);
        DataReader answer = server.awaitMessage(6, 5000);
        assertEquals(2, answer.readShort());
        assertEquals("skin", answer.readString());
        assertTrue(answer.readBoolean());
        assertEquals("dark", answer.readString());
        assertEquals("absent", answer.readString());
        assertFalse(answer.readBoolean());
    }

    @Test
    public void theLogLevelDecidesWhatIsSent() throws Exception
    {
        DataReader msg = message(17);
        msg.writeByte((byte)5);
        server.push(msg);
        assertNotNull(server.await("error 5,1,5", 5000));
        msg = message(17);
        msg.writeByte((byte)2);
        server.push(msg);
        // The new level is only read back once the client has handled the message, so this polls
        // before logging anything.
        assertTrue(Phone.waitFor(new Phone.Condition()
        {
            public boolean holds()
            {
                return session.getLogLevel() == 2;
            }
        }));
        // With level 2, the severity-3 error must not reach the server and the severity-2 error
        // must. The negative check waits only 100 ms, and it runs after the severity-2 line,
        // logged by the later call, has already arrived.
        session.logError((short)3, (short)60, "not sent");
        session.logError((short)2, (short)61, "sent");
        assertNotNull(server.await("error 2,61,sent", 5000));
        assertNull(server.await("error 3,60", 100));
    }

    @Test
    public void resourceValuesGoOutAndComeIn() throws Exception
    {
        DataReader msg = message(43);
        msg.writeShort((short)1);
        msg.writeShort((short)2);
        server.push(msg);
        DataReader answer = server.awaitMessage(54, 5000);
        Resources received = resources();
        int count = answer.readShort();
        boolean port = false;
        for(int i = 0; i < count; i++)
        {
            int id = answer.readShort();
            byte type = answer.readByte();
            if(id == 7)
            {
                assertEquals(1, type);
                assertEquals(server.getSocketPort(), answer.readInt());
                port = true;
                break;
            }
            // Entries before id 7 are read past by type, so the reader stays aligned on the next
            // entry's id.
            skip(answer, type);
        }
        assertTrue(port);

        // Message 54 sent the other way holds one entry: id 19, type 0 (a string, as skip reads
        // it) and its text.
        msg = message(54);
        msg.writeShort((short)1);
        msg.writeShort((short)19);
        msg.writeByte((byte)0);
        msg.writeString("Welcome back");
        server.push(msg);
        assertTrue(waitForString(received, 19, "Welcome back"));
        // Taking the dispatcher's monitor blocks until its holder lets go, so the restart below
        // cannot begin while that monitor is held.
        synchronized(Phone.field(session, "dispatcher"))
        {
            // the loop's task that keeps the value in RMS has ended
        }
        Phone.restart();
        // After the restart a new client starts, and its resources must already hold string 19, so
        // the value outlived the restart.
        Resources again = (Resources)Phone.field(Phone.field(Phone.start(), "session"), "resources");
        assertEquals("Welcome back", again.getString(19));
    }

    /**
     * Reads past one value: type 0 is a string, 1 an int, 2 a long, and any other type is a short
     * count followed by that many strings. A wrong type here would misalign every later read of
     * the reply.
     */
    private static void skip(DataReader in, byte type)
    {
        if(type == 0)
            in.readString();
        else if(type == 1)
            in.readInt();
        else if(type == 2)
            in.readLong();
        else
        {
            // With --n >= 0 the body runs exactly n times, and a count of 0 or below reads
            // nothing.
            for(int n = in.readShort(); --n >= 0; )
                in.readString();
        }
    }

    private static boolean waitForString(final Resources resources, final int id, final String value) throws Exception
    {
        return Phone.waitFor(new Phone.Condition()
        {
            public boolean holds()
            {
                // Written as value.equals(...) so that a null from getString counts as not yet
                // matching instead of throwing.
                return value.equals(resources.getString(id));
            }
        });
    }

    @Test
    public void aNestedMessageReachesItsHandler() throws Exception
    {
        DataReader msg = message(45);
        msg.writeByte((byte)31);
        server.push(msg);
        assertNotNull(server.await("pong", 5000));
    }

    @Test
    public void theCurrentRequestResumesTheLoop() throws Exception
    {
        final Callback loop = (Callback)Phone.field(session, "dispatcher");
        // The loop is paused first so that only a command 41 can resume it. Both pushes carry the
        // byte 1: the first carries requestId + 1, the second the current requestId.
        loop.pause();
        long current = ((Long)Phone.field(session, "requestId")).longValue();
        DataReader stale = message(41);
        stale.writeByte((byte)1);
        stale.writeLong(current + 1);
        server.push(stale);
        DataReader msg = message(41);
        msg.writeByte((byte)1);
        msg.writeLong(current);
        server.push(msg);
        assertTrue(Phone.waitFor(new Phone.Condition()
        {
            public boolean holds() throws Exception
            {
                return !((Boolean)Phone.field(loop, "paused")).booleanValue();
            }
        }));
        // Once resumed, the session's requestId is expected to be back at 0.
        assertEquals(0L, ((Long)Phone.field(session, "requestId")).longValue());
    }

    @Test
    public void theUpgradePromptDownloadsOrExits() throws Exception
    {
        // Command 20 carries a URL and then two key codes as shorts. Once the screen's top command
        // reads 102, '#' must request the URL through the phone and '*' must add exactly one exit.
        DataReader msg = message(20);
        msg.writeString("http://localhost/client.jad");
        msg.writeShort((short)'#');
        msg.writeShort((short)'*');
        server.push(msg);
        assertTrue(Phone.waitFor(new Phone.Condition()
        {
            public boolean holds()
            {
                return screen.topCommand() == 102;
            }
        }));
        Surface surface = screen.getCanvas();
        surface.keyPressed('#');
        assertEquals("http://localhost/client.jad", Phone.requests.get(0));
        int exits = Phone.exits;
        surface.keyPressed('*');
        assertEquals(exits + 1, Phone.exits);
    }

    @Test
    public void aLinkOpensOnThePlatformAndExitsWhereItMust() throws Exception
    {
        // Command 34 carries a byte, a URL and a boolean. The first message, with false, only has
        // to be requested.
        DataReader msg = message(34);
        msg.writeByte((byte)0);
        msg.writeString("http://localhost/news");
        msg.writeBoolean(false);
        server.push(msg);
        assertTrue(Phone.waitFor(new Phone.Condition()
        {
            public boolean holds()
            {
                return Phone.requests.size() == 1;
            }
        }));
        // Set before the second message, whose flag is true. That link must be requested and must
        // also raise Phone.exits by one.
        Phone.mustExit = true;
        final int exits = Phone.exits;
        msg = message(34);
        msg.writeByte((byte)1);
        msg.writeString("http://localhost/store");
        msg.writeBoolean(true);
        server.push(msg);
        assertTrue(Phone.waitFor(new Phone.Condition()
        {
            public boolean holds()
            {
                return Phone.exits == exits + 1;
            }
        }));
        // Index 1, because the first link went in at index 0.
        assertEquals("http://localhost/store", Phone.requests.get(1));
    }

    @Test
    public void updateFlagsKeepOnePairEach() throws Exception
    {
        Resources resources = resources();
        // Each result sets one bit of a pair in resource 5 and clears the other bit of that pair.
        // A save gives 4 for true and 8 for false; a load gives 1 for true and 2 for false.
        // Traced: save true gives 4, load false gives 6, save false then load true gives 8 | 1 =
        // 9.
        session.onSaveResult(true, false, null);
        assertEquals(4L, resources.getLong(5).longValue());
        session.onLoadResult(false, false, null);
        assertEquals(4L | 2L, resources.getLong(5).longValue());
        session.onSaveResult(false, false, null);
        session.onLoadResult(true, false, null);
        assertEquals(8L | 1L, resources.getLong(5).longValue());
        // A save reported with an exception leaves the value at 9, even with true as its first
        // argument.
        session.onSaveResult(true, false, new Exception("no"));
        assertEquals(8L | 1L, resources.getLong(5).longValue());
    }

    @Test
    public void theBenchmarkDecodesAFrameAndAnImage() throws Exception
    {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Encodes a blank 4 by 3 PNG with ImageIO. Its bytes go into the data followed by their
        // length, and the ints 4 and 3 written after that match the image's size.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(4, 3, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        DataReader data = new DataReader();
        data.writeShort((short)1);
        data.writeShort((short)2);
        data.writeShort((short)2);
        data.writeShort((short)1);
        data.writeShort((short)4);
        data.writeInt(0xFF00FF00);
        byte[] pngBytes = png.toByteArray();
        for(int i = 0; i < pngBytes.length; i++)
            data.writeByte(pngBytes[i]);
        // The length is written as a short, which holds at most 32767; this PNG is far smaller.
        data.writeShort((short)pngBytes.length);
        data.writeInt(4);
        data.writeInt(3);
        for(int i = 0; i < 8; i++)
            data.writeByte((byte)0);
        byte[] bytes = data.toByteArray();
        DataReader msg = message(25);
        // Command 25 takes the flags 4 | 8 = 12, the data's byte count, the data itself, and then
        // the ints 1000 and 2.
        msg.writeShort((short)(4 | 8));
        msg.writeShort((short)bytes.length);
        for(int i = 0; i < bytes.length; i++)
            msg.writeByte(bytes[i]);
        msg.writeInt(1000);
        msg.writeInt(2);
        server.push(msg);
        DataReader answer = server.awaitMessage(26, 5000);
        // The reply, message 26, must echo the flags 12 and give true, then two ints and two longs
        // that are all non-negative.
        assertEquals(12, answer.readShort());
        assertTrue(answer.readBoolean());
        assertTrue(answer.readInt() >= 0);
        assertTrue(answer.readInt() >= 0);
        assertTrue(answer.readLong() >= 0);
        assertTrue(answer.readLong() >= 0);
    }
}
