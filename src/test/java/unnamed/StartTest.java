package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.moblica.client.ClientMain;

import org.junit.Test;

public class StartTest
{
    @Test
    public void descriptorCheckFailsAndClosesTheSession() throws Exception
    {
        Phone.reset();
        ClientMain midlet = Phone.start();
        assertEquals(1, Phone.exits);
        assertNotNull(midlet);
    }
}
