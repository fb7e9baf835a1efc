package unnamed;

import org.junit.After;
import org.junit.Before;

import server.StubServer;

/** Each test with its own stand-in server on loopback and a new phone. */
public abstract class StandInTest
{
    protected StubServer server;

    @Before
    public void startServer() throws Exception
    {
        // Port 0 lets the system choose free ports, so tests do not collide.
        server = new StubServer(0, 0);
        // Clears the phone's state, so each test starts a new MIDlet.
        Phone.reset();
    }

    @After
    public void stopServer() throws Exception
    {
        server.close();
    }
}
