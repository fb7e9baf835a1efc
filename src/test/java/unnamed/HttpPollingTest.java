/*
 * Drives the client against the stub server to check the HTTP side of the connection: falling back
 * from the socket to polling, reading answers that carry no length, reconnecting a dropped socket
 * on its timer, and the order in which failed connections walk socket, HTTP, content type and
 * server path before the failure dialog (top command 98). Ports that nothing listens on make the
 * server unreachable. Several tests hold the session's dispatcher monitor, so they can call the
 * failure handlers one by one while the loop stays out.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.moblica.client.ClientMain;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

import server.StubServer;

public class HttpPollingTest extends StandInTest
{

    private static int closedPort() throws Exception
    {
        // Port 0 makes the system pick a free port, and closing the socket right away leaves a
        // port with no listener.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    @Test
    public void withoutTheSocketTheClientPollsByHttp() throws Exception
    {
        Phone.point(server);
        // Only the socket port is unreachable, so the client has to poll over HTTP on res.9.
        Phone.properties.put("res.7", String.valueOf(closedPort()));
        GameSession session = Phone.behind(Phone.start());
        assertNotNull(server.await("hello 102 session -1", 20000));
        final MenuScreen screen = (MenuScreen)Phone.field(session, "mainPanel");
        assertTrue(Phone.waitFor(new Phone.Condition()
        {
            public boolean holds()
            {
                return screen.topCommand() == 1;
            }
        }));
        assertTrue(session.getConnection() instanceof HttpPoller);
        // The session value kept in the client's resources under key 3, which the next hello must
        // carry.
        long saved = ((Resources)Phone.field(session, "resources")).getLong(3).longValue();

        // a later start goes to HTTP at once, with the saved session
        Phone.restart();
        // restart keeps RMS but clears the properties, and begin points res.7 at the stub server's
        // working socket port, so the choice of HTTP here comes from what the first run saved, not
        // from a refused socket.
        session = Phone.begin(server);
        assertNotNull(server.await("hello 102 session " + saved, 10000));
        assertTrue(session.getConnection() instanceof HttpPoller);
    }

    /**
     * Between the client and the stand-in's HTTP port: each answer goes on without its
     * length, its body a moment after its head, as from a server that streams its answer.
     */
    private static int withoutLengths(final StubServer server) throws Exception
    {
        final ServerSocket relay = new ServerSocket(0);
        Thread thread = new Thread()
        {
            public void run()
            {
                try
                {
                    while(true)
                    {
                        Socket client = relay.accept();
                        DataInputStream in = new DataInputStream(client.getInputStream());
                        StringBuilder head = new StringBuilder();
                        int length = 0;
                        // Reads header lines up to the blank line, keeping each with a CRLF
                        // ending; substring(15) skips the 15 characters of the header name and
                        // colon to take the number, and without that header the body is taken as
                        // empty.
                        for(String line; (line = in.readLine()).length() > 0; )
                        {
                            head.append(line).append("\r\n");
                            if(line.toLowerCase().startsWith("content-length:"))
                                length = Integer.parseInt(line.substring(15).trim());
                        }
                        byte[] body = new byte[length];
                        in.readFully(body);
                        // The request goes on to the stub server's HTTP port unchanged: head,
                        // blank line and body.
                        Socket stub = new Socket("localhost", server.getHttpPort());
                        stub.getOutputStream().write((head + "\r\n").getBytes("US-ASCII"));
                        stub.getOutputStream().write(body);
                        ByteArrayOutputStream answer = new ByteArrayOutputStream();
                        InputStream from = stub.getInputStream();
                        // Reads the stub server's whole answer, until it closes the connection.
                        for(int c; (c = from.read()) >= 0; )
                            answer.write(c);
                        stub.close();
                        String text = answer.toString("ISO-8859-1");
                        // The head ends at the first blank line; adding 4 steps past CRLF CRLF to
                        // the first byte of the body.
                        int end = text.indexOf("\r\n\r\n") + 4;
                        OutputStream out = client.getOutputStream();
                        // Removes the Content-Length header, in any case and with one space after
                        // the colon, so the client must treat the length as unknown.
                        out.write(text.substring(0, end).replaceAll("(?i)content-length: \\d+\r\n", "").getBytes("ISO-8859-1"));
                        out.flush();
                        // The 200 ms pause sends the body separately from the head.
                        Thread.sleep(200);
                        out.write(text.substring(end).getBytes("ISO-8859-1"));
                        // Closing the connection is what marks the end of the body for the client.
                        client.close();
                    }
                } catch(Exception e)
                {
                    // the test is over
                }
            }
        };
        // A daemon thread, so the endless relay loop does not keep the JVM alive after the tests.
        thread.setDaemon(true);
        thread.start();
        return relay.getLocalPort();
    }

    @Test
    public void anAnswerWithoutItsLengthIsReadToItsEnd() throws Exception
    {
        Phone.point(server);
        Phone.properties.put("res.7", String.valueOf(closedPort()));
        // The HTTP port is the relay's, so every answer reaches the client without a length.
        Phone.properties.put("res.9", String.valueOf(withoutLengths(server)));
        final MenuScreen screen = (MenuScreen)Phone.field(Phone.behind(Phone.start()), "mainPanel");
        assertNotNull(server.await("hello 102 session -1", 20000));
        assertTrue(Phone.waitFor(new Phone.Condition()
        {
            public boolean holds()
            {
                return screen.topCommand() == 1;
            }
        }));
    }

    private static int countStarting(StubServer server, String prefix)
    {
        // Counts the stub server's log lines that begin with prefix; the tests use it as a running
        // count of connections, pongs and hellos.
        int n = 0;
        for(String line : server.getLog())
        {
            if(line.startsWith(prefix))
                n++;
        }
        return n;
    }

    @Test
    public void aDroppedSessionReconnectsOnItsTimer() throws Exception
    {
        MenuScreen screen = Phone.firstScreen(server);
        final GameSession session = screen.getInputHandler();
        // a burst of messages, and the socket drops while the loop is busy with them
        for(int i = 0; i < 400; i++)
            server.push(Phone.ping());
        server.drop();
        Callback loop = (Callback)Phone.field(session, "dispatcher");
        // The loop keeps its timers in parallel tables: timerIds holds each id, and timerDeadlines
        // holds the deadline at the same index.
        final Transport deadlines = (Transport)Phone.field(loop, "timerDeadlines");
        IntStack ids = (IntStack)Phone.field(loop, "timerIds");
        // The drop time, from which the retry delay is measured.
        long dropped = System.currentTimeMillis();
        assertTrue(Phone.waitFor(new Phone.Condition()
        {
            public boolean holds() throws Exception
            {
                return ((Boolean)Phone.field(session, "retryScheduled")).booleanValue();
            }
        }));
        // Counted only once the retry is scheduled, so a later rise means a fresh connection.
        final int connections = countStarting(server, "connected");
        // The test reads and rewrites the loop's timer tables under the loop's queueLock, so the
        // two steps are not split by the loop's own use of that lock.
        synchronized(Phone.field(loop, "queueLock"))
        {
            int at = ids.indexOf(((Integer)Phone.field(session, "retryTimerId")).intValue());
            long delay = ((Long)deadlines.get(at)).longValue() - dropped;
            // The retry must fall between 30 seconds and just under 61 seconds after the drop;
            // e.g. a deadline 45000 ms after the drop passes.
            assertTrue(delay >= 30000 && delay < 61000);
            // the time passes
            deadlines.set(at, new Long(0));
        }
        // the session goes on over the new socket: no new hello, the server's ping is answered
        assertTrue(Phone.waitFor(new Phone.Condition()
        {
            public boolean holds() throws Exception
            {
                return countStarting(server, "connected") > connections;
            }
        }));
        int pongs = countStarting(server, "pong");
        server.push(Phone.ping());
        assertTrue(Phone.waitFor(new Phone.Condition()
        {
            public boolean holds() throws Exception
            {
                return countStarting(server, "pong") > pongs;
            }
        }));
        // A single hello in the log shows that the reconnect resumed the session instead of
        // starting a new one.
        assertEquals(1, countStarting(server, "hello"));
    }

    @Test
    public void withTheServerStoppedTheDialogOffersHelp() throws Exception
    {
        Phone.properties.put("res.7", String.valueOf(closedPort()));
        Phone.properties.put("res.9", String.valueOf(closedPort()));
        final MenuScreen screen = (MenuScreen)Phone.field(Phone.behind(Phone.start()), "mainPanel");
        // Each wait lasts up to five seconds, so the dialog is given about a minute over the
        // twelve waits.
        for(int i = 0; i < 12 && screen.topCommand() != 98; i++)
            Phone.waitFor(new Phone.Condition()
            {
                public boolean holds()
                {
                    return screen.topCommand() == 98;
                }
            });
        assertEquals(98, screen.topCommand());
        screen.getCanvas().keyPressed('*');
        // On the dialog, the '*' key makes one platform request, for the help page, which the test
        // phone records as the first of its requests.
        assertEquals("http://localhost:8080/help?g=1&c=1&h&i=-1", Phone.requests.get(0));
    }

    private static Object get(GameSession session, String name) throws Exception
    {
        // Reads a private field of the session by reflection.
        return Phone.field(session, name);
    }

    /** Behind the check with no server; the test holds the loop while it walks the rules. */
    private static GameSession started() throws Exception
    {
        // Both ports are unreachable and the loop is never resumed, so nothing happens until the
        // test calls the session itself.
        Phone.properties.put("res.7", String.valueOf(closedPort()));
        Phone.properties.put("res.9", String.valueOf(closedPort()));
        return (GameSession)Phone.field(Phone.start(), "session");
    }

    /** The first show and the session's first run, as the Surface and the loop would do them. */
    private static void firstRun(GameSession session) throws Exception
    {
        ((Callback)get(session, "dispatcher")).showMenuIfAllowed();
        // Runs the session once on the test thread; afterwards the connection is a socket Session.
        session.run();
    }

    @Test
    public void failedConnectionsWalkRetryHttpContentTypeServerPathThenTheDialog() throws Exception
    {
        // Two server paths, taken in this order once a path's options are spent.
        Phone.properties.put("res.12", "/a,/b");
        GameSession session = started();
        // Holding the dispatcher's monitor keeps the loop out while the test calls the failure
        // handler step by step.
        synchronized(get(session, "dispatcher"))
        {
            firstRun(session);
            assertTrue(session.getConnection() instanceof Session);
            // Each onConnectionLost is one failed attempt: the first socket failure retries the
            // socket, and the second goes to HTTP.
            session.onConnectionLost(true, false);
            assertTrue(session.getConnection() instanceof Session);
            session.onConnectionLost(true, false);
            assertTrue(session.getConnection() instanceof HttpPoller);
            // After HTTP fails, the same path is tried again with image/gif as the content type.
            session.onConnectionLost(true, true);
            assertEquals("image/gif", get(session, "contentType"));
            assertEquals("/a", get(session, "serverUrl"));
            // the next server path: the socket first again, then HTTP, then the dialog
            session.onConnectionLost(true, true);
            assertEquals("application/octet-stream", get(session, "contentType"));
            assertEquals("/b", get(session, "serverUrl"));
            assertTrue(session.getConnection() instanceof Session);
            session.onConnectionLost(true, false);
            session.onConnectionLost(true, false);
            assertTrue(session.getConnection() instanceof HttpPoller);
            session.onConnectionLost(true, false);
            assertEquals(98, ((MenuScreen)get(session, "mainPanel")).topCommand());
            Resources resources = (Resources)get(session, "resources");
            // Once every path has failed, resources key 4 holds both flags, 65536 and 131072
            // (196608 together).
            assertEquals(65536L | 131072L, resources.getLong(4).longValue());
        }
    }

    @Test
    public void aSizeChangeUnderTheFailureDialogOfAnEarlierRunIsKept() throws Exception
    {
        Phone.properties.put("res.7", String.valueOf(closedPort()));
        ClientMain midlet = Phone.start();
        final GameSession session = (GameSession)Phone.field(midlet, "session");
        ((Resources)get(session, "resources")).put(4, 131072L);
        synchronized(get(session, "dispatcher"))
        {
            firstRun(session);
        }
        // the dialog shows again, and no connection is made
        final MenuScreen screen = (MenuScreen)get(session, "mainPanel");
        assertEquals(98, screen.topCommand());
        // With that flag, the first run shows the dialog directly and opens no connection.
        assertNull(session.getConnection());
        Phone.behind(midlet);
        assertTrue(Phone.waitFor(new Phone.Condition()
        {
            public boolean holds() throws Exception
            {
                return ((Boolean)Phone.field(screen, "sizeKnown")).booleanValue();
            }
        }));
        // A size change while the dialog is up; the new height, 220, must still be saved.
        screen.getCanvas().setFullScreenMode(true);
        assertTrue(Phone.waitFor(new Phone.Condition()
        {
            public boolean holds() throws Exception
            {
                return ((Integer)Phone.field(screen, "savedHeight")).intValue() == 220;
            }
        }));
    }

    @Test
    public void httpReconnectsStopForAnIdleUserAndAskAnActiveOne() throws Exception
    {
        GameSession session = started();
        synchronized(get(session, "dispatcher"))
        {
            firstRun(session);
            session.onConnectionLost(true, false);
            session.onConnectionLost(true, false);
            // Two onOpening calls with no markActivity between them leave canRetry false.
            session.onOpening();
            session.onOpening();
            assertEquals(Boolean.FALSE, get(session, "canRetry"));
        }
        session = started();
        synchronized(get(session, "dispatcher"))
        {
            firstRun(session);
            session.onConnectionLost(true, false);
            session.onConnectionLost(true, false);
            MenuScreen screen = (MenuScreen)get(session, "mainPanel");
            // Three rounds, each followed by user activity, keep command 100 on top; a fourth call
            // without activity brings the failure dialog and ends retrying.
            for(int i = 0; i < 3; i++)
            {
                session.onOpening();
                session.markActivity();
            }
            assertEquals(100, screen.topCommand());
            session.onOpening();
            assertEquals(98, screen.topCommand());
            assertEquals(Boolean.FALSE, get(session, "canRetry"));
        }
    }
}
