package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.moblica.client.ClientMain;

import org.junit.Test;

public class StartTest
{
    @Test
    public void theDescriptorCheckFailsAndClosesTheSession() throws Exception
    {
        Phone.reset();
        ClientMain midlet = Phone.start();
        // closeSession ran to its end: the loop paused and the MIDlet asked to exit
        assertEquals(1, Phone.exits);
        Callback loop = (Callback)Phone.field(midlet, "loop");
        assertTrue(((Boolean)Phone.field(loop, "paused")).booleanValue());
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
        Phone.reset();
        Phone.properties.clear();
        Phone.start();
    }
}
