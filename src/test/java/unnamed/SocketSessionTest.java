package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;


public class SocketSessionTest extends StandInTest
{

    @Test
    public void helloIsAcknowledgedAndTheFirstScreenShows() throws Exception
    {
        GameSession session = Phone.begin(server);
        assertNotNull(server.await("ping", 10000));
        assertNotNull(server.await("hello 102 session -1 screen 176x176", 10000));
        final MenuScreen screen = (MenuScreen)Phone.field(session, "mainPanel");
        // The result of waitFor is not checked here; the assertEquals below fails if the wait
        // timed out.
        Phone.waitFor(new Phone.Condition()
        {
            public boolean holds()
            {
                return screen.topCommand() == 1;
            }
        });
        assertEquals(1, screen.topCommand());
        Resources resources = (Resources)Phone.field(session, "resources");
        // The id the client kept, which its next hello must send instead of -1.
        long saved = resources.getLong(3).longValue();

        // the next start has the server path and content type the ping found: no ping again
        Phone.restart();
        Phone.begin(server);
        assertNotNull(server.await("hello 102 session " + saved, 10000));
        int pings = 0;
        // getLog returns a copy, so iterating it cannot clash with lines the server thread adds
        // meanwhile. Across both starts exactly one ping may appear.
        for(String line : server.getLog())
        {
            if(line.startsWith("ping"))
                pings++;
        }
        assertEquals(1, pings);
    }

    private static boolean blocked(final Thread thread) throws Exception
    {
        // True once the thread waits to enter a monitor, otherwise whatever waitFor gives when it
        // stops polling.
        return Phone.waitFor(new Phone.Condition()
        {
            public boolean holds()
            {
                return thread.getState() == Thread.State.BLOCKED;
            }
        });
    }

    @Test
    public void aSocketThatOpensAfterItsTimeoutIsClosed() throws Exception
    {
        // The client is started without begin, so the test runs showMenuIfAllowed and run itself
        // while holding the dispatcher's monitor.
        Phone.point(server);
        GameSession session = (GameSession)Phone.field(Phone.start(), "session");
        Callback loop = (Callback)Phone.field(session, "dispatcher");
        synchronized(loop)
        {
            loop.showMenuIfAllowed();
            session.run();
            final Session connection = (Session)session.getConnection();
            ConnectThread thread;
            // Holding the connections' lock keeps the connect thread blocked inside. onTimeout is
            // fired by hand with that thread's own timeoutId while the socket is still opening.
            synchronized(Phone.field(connection.connections, "lock"))
            {
                // the socket is still being opened when the connect timeout fires
                connection.connect();
                assertTrue(Phone.waitFor(new Phone.Condition()
                {
                    public boolean holds()
                    {
                        return Session.getConnectThread(connection) != null;
                    }
                }));
                thread = Session.getConnectThread(connection);
                assertTrue(blocked(thread));
                thread.onTimeout(((Integer)Phone.field(thread, "timeoutId")).intValue());
            }
            thread.join(5000);
            assertNotNull(server.await("connected", 5000));
            for(boolean inUse : (boolean[])Phone.field(connection.connections, "inUse"))
                assertFalse(inUse);
        }
    }

    /**
     * The timeout turns a deadlock between stop and the stream failure into a failed test instead
     * of a hang.
     */
    @Test(timeout = 20000)
    public void aStreamThatFailsWhileTheSessionStopsEndsIt() throws Exception
    {
        final GameSession session = Phone.begin(server);
        assertTrue(Phone.waitFor(new Phone.Condition()
        {
            public boolean holds()
            {
                return session.getConnection() instanceof Session && session.getConnection().isOpen();
            }
        }));
        final Session connection = (Session)session.getConnection();
        // stop runs on its own thread while the test holds stateLock, so it blocks on that lock.
        // onStreamFailed is called meanwhile from inside the lock, giving the case of a stream
        // failing while the session stops.
        Thread stopping = new Thread()
        {
            public void run()
            {
                connection.stop();
            }
        };
        synchronized(connection.stateLock)
        {
            stopping.start();
            assertTrue(blocked(stopping));
            connection.onStreamFailed(connection.reader);
        }
        // Unbounded join; the test's timeout is the limit. Afterwards the connection must be
        // closed.
        stopping.join();
        assertFalse(connection.isOpen());
    }
}
