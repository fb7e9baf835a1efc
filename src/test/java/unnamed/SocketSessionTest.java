package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.moblica.client.ClientMain;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import server.StubServer;

public class SocketSessionTest
{
    private StubServer server;

    @Before
    public void startServer() throws Exception
    {
        server = new StubServer(0, 0);
        Phone.reset();
    }

    @After
    public void stopServer() throws Exception
    {
        server.close();
    }

    /** Behind the check: the start's own objects, pointed at the stand-in by settings. */
    static GameSession begin(StubServer server) throws Exception
    {
        Phone.properties.put("res.7", String.valueOf(server.getSocketPort()));
        Phone.properties.put("res.9", String.valueOf(server.getHttpPort()));
        ClientMain midlet = Phone.start();
        GameSession session = (GameSession)Phone.field(midlet, "session");
        ((Callback)Phone.field(midlet, "loop")).resume();
        session.showMenuIfAllowed();
        return session;
    }

    @Test
    public void helloIsAcknowledgedAndTheFirstScreenShows() throws Exception
    {
        GameSession session = begin(server);
        assertNotNull(server.await("ping", 10000));
        assertNotNull(server.await("hello 102 session -1 screen 176x176", 10000));
        MenuScreen screen = (MenuScreen)Phone.field(session, "mainPanel");
        for(int i = 0; i < 100 && screen.topCommand() != 1; i++)
            Thread.sleep(50);
        assertEquals(1, screen.topCommand());
        Resources resources = (Resources)Phone.field(session, "resources");
        long saved = resources.getLong(3).longValue();

        Phone.restart();
        begin(server);
        assertNotNull(server.await("hello 102 session " + saved, 10000));
    }
}
