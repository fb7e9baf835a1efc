package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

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
        Phone.waitFor(new Phone.Condition()
        {
            public boolean holds()
            {
                return screen.topCommand() == 1;
            }
        });
        assertEquals(1, screen.topCommand());
        Resources resources = (Resources)Phone.field(session, "resources");
        long saved = resources.getLong(3).longValue();

        // the next start has the server path and content type the ping found: no ping again
        Phone.restart();
        Phone.begin(server);
        assertNotNull(server.await("hello 102 session " + saved, 10000));
        int pings = 0;
        for(String line : server.getLog())
        {
            if(line.startsWith("ping"))
                pings++;
        }
        assertEquals(1, pings);
    }
}
