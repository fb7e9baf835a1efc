package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.moblica.client.ClientMain;

import java.lang.reflect.Method;

import org.junit.Test;

public class StartTest extends StandInTest
{
    @Test
    public void theDescriptorCheckFailsAndClosesTheSession() throws Exception
    {
        // Without point(server), clearing the properties makes the start end in the check with a
        // NullPointerException.
        Phone.point(server);
        ClientMain midlet = Phone.start();
        // closeSession ran to its end: the loop paused and the MIDlet asked to exit
        assertEquals(1, Phone.exits);
        Callback loop = (Callback)Phone.field(midlet, "loop");
        assertTrue(((Boolean)Phone.field(loop, "paused")).booleanValue());
        // nothing started after the failed check: the stand-in saw no connection
        assertNull(server.await("connected", 2000));
        // what later tests go on with: the objects the start built, joined as it joined them
        GameSession session = (GameSession)Phone.field(midlet, "session");
        MenuScreen screen = (MenuScreen)Phone.field(session, "mainPanel");
        assertSame(Phone.field(midlet, "surface"), screen.getCanvas());
        assertSame(loop, Phone.field(session, "dispatcher"));
        assertSame(screen, Phone.field(screen.getCanvas(), "screen"));
    }

    @Test(expected = NullPointerException.class)
    public void withThePlainDescriptorTheStartEndsInTheCheck() throws Exception
    {
        // With no properties at all, start throws a NullPointerException.
        Phone.properties.clear();
        Phone.start();
    }

    @Test
    public void destroyingTheMidletClosesTheConnection() throws Exception
    {
        Phone.point(server);
        ClientMain midlet = Phone.start();
        final GameSession session = Phone.behind(midlet);
        assertTrue(Phone.waitFor(new Phone.Condition()
        {
            public boolean holds()
            {
                return session.getConnection() instanceof Session && session.getConnection().isOpen();
            }
        }));
        assertNotNull(server.await("hello", 5000));
        Session connection = (Session)session.getConnection();
        // as the phone does when it ends the MIDlet
        Method destroyApp = ClientMain.class.getDeclaredMethod("destroyApp", boolean.class);
        destroyApp.setAccessible(true);
        destroyApp.invoke(midlet, Boolean.TRUE);
        assertFalse(connection.isOpen());
        connection.reader.join(5000);
        connection.writer.join(5000);
        assertFalse(connection.reader.isAlive() || connection.writer.isAlive());
        // The push may throw once the socket is closed. Either way, no pong may come back.
        try
        {
            server.push(Phone.ping());
        } catch(java.io.IOException e)
        {
            // the socket is already gone
        }
        assertNull(server.await("pong", 1000));
    }
}
