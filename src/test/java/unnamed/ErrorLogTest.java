/*
 * Checks how GameSession.logError reaches the stub server: errors made before the session connects
 * are sent once it does, marked offline, and identical repeats are folded into a count.
 */
package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;


public class ErrorLogTest extends StandInTest
{

    @Test
    public void errorsMadeOfflineArriveOnceConnectedTenAtMost() throws Exception
    {
        Phone.point(server);
        com.moblica.client.ClientMain midlet = Phone.start();
        GameSession session = (GameSession)Phone.field(midlet, "session");
        for(int i = 0; i < 12; i++)
            session.logError((short)1, (short)(70 + i), "early");
        Phone.behind(midlet);
        assertNotNull(server.await("error 1,70,early (OFFLINE)", 5000));
        assertNotNull(server.await("error 1,79,early (OFFLINE)", 5000));
        // Twelve were logged, codes 70 to 81, yet only the first ten, 70 to 79, arrive.
        assertNull(server.await("error 1,80", 200));
    }

    @Test
    public void repeatsAreFoldedIntoACount() throws Exception
    {
        GameSession session = Phone.firstScreen(server).getInputHandler();
        for(int i = 0; i < 3; i++)
            session.logError((short)3, (short)9, "again");
        session.logError((short)3, (short)9, "other");
        assertNotNull(server.await("error 3,9,again", 5000));
        // The two repeats after the first are sent as one line once a different error follows.
        assertNotNull(server.await("error 3,9,(2 times)again", 5000));
        assertNotNull(server.await("error 3,9,other", 5000));
    }
}
