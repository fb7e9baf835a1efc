/*
 * Checks the client's screen against the stub server. It tests that the server's bar is drawn on
 * the Surface and that keys and pointer presses send the button's command. It also tests how a
 * requested bar, a dropped connection, a size change, a scroll and a denied security check change
 * what is on top. Every test starts with the server's first bar on top, and calls into the screen
 * from the test thread are made while holding the screen's timer object.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import server.StubServer;

public class ScreenTest extends StandInTest
{
    private MenuScreen screen;
    private Surface surface;

    @Before
    public void firstScreen() throws Exception
    {
        // Runs before each test, so each test begins with bar 1 on top.
        screen = Phone.firstScreen(server);
        surface = screen.getCanvas();
    }

    private static int count(int[] pixels, int color)
    {
        int n = 0;
        for(int i = 0; i < pixels.length; i++)
        {
            // Only the low 24 bits are compared, so alpha is ignored: 0xFF203060 counts as
            // 0x203060.
            if((pixels[i] & 0xFFFFFF) == (color & 0xFFFFFF))
                n++;
        }
        return n;
    }

    @Test
    public void theServersScreenIsDrawnOnTheSurface() throws Exception
    {
        // Waits until the screen's own pixels contain the background before painting the Surface.
        Phone.waitFor(new Phone.Condition()
        {
            public boolean holds()
            {
                int[] pixels = screen.getPixels();
                return pixels != null && count(pixels, 0x203060) > 0;
            }
        });
        // Paints the Surface into an off-screen image of the same size and reads every pixel back
        // as RGB.
        Image shown = Image.createImage(surface.getWidth(), surface.getHeight());
        surface.paint(shown.getGraphics());
        int[] pixels = new int[surface.getWidth() * surface.getHeight()];
        shown.getRGB(pixels, 0, surface.getWidth(), 0, 0, surface.getWidth(), surface.getHeight());
        // the background from the server's palette, the title's text in white, the sprite
        assertTrue(count(pixels, 0x203060) > pixels.length / 2);
        assertTrue(count(pixels, 0xFFFFFF) > 10);
        // Exact counts: 24 yellow pixels and a single red one.
        assertEquals(24, count(pixels, 0xFFFF00));
        assertEquals(1, count(pixels, 0xFF0000));
    }

    /** A key asks the server for bar 42, which the client does not hold, and shows it. */
    private void openBar42() throws Exception
    {
        // Key '5' asks for bar 42; the assertions check that the request arrives, that the bar
        // ends on top and that nothing is left pending.
        surface.keyPressed('5');
        assertNotNull(server.await("bar request 42", 5000));
        assertTrue(Phone.waitFor(new Phone.Condition()
        {
            public boolean holds()
            {
                return screen.topCommand() == 42;
            }
        }));
        assertFalse(screen.hasPending());
    }

    @Test
    public void aRequestedBarShowsAndADropThenSchedulesTheRetry() throws Exception
    {
        openBar42();
        server.drop();
        final GameSession session = screen.getInputHandler();
        assertTrue(Phone.waitFor(new Phone.Condition()
        {
            public boolean holds() throws Exception
            {
                return ((Boolean)Phone.field(session, "retryScheduled")).booleanValue();
            }
        }));
        // After the drop, once the retry is scheduled, the top command is the stub server's
        // LOST_BAR.
        assertEquals(StubServer.LOST_BAR, screen.topCommand());
    }

    @Test
    public void aKeyRunsTheEntryOfItsButton() throws Exception
    {
        surface.keyPressed('#');
        // The '#' key sends the same command list request as a press and release at (10, 10).
        assertNotNull(server.await("command list 1 link 9", 5000));
    }

    @Test
    public void pressAndReleaseOnAButtonRunItsEntry() throws Exception
    {
        surface.pointerPressed(10, 10);
        surface.pointerReleased(10, 10);
        assertNotNull(server.await("command list 1 link 9", 5000));
    }

    @Test
    public void afterASizeChangeTheScreenIsBackAtTheNewSize() throws Exception
    {
        openBar42();
        // Full screen changes the size: the client reports 176x220 with its open bars, here [42],
        // and gets bar 42 back at a height of 220.
        surface.setFullScreenMode(true);
        assertNotNull(server.await("size 176x220 bars [42]", 5000));
        assertTrue(Phone.waitFor(new Phone.Condition()
        {
            public boolean holds()
            {
                return screen.topCommand() == 42 && screen.topBar().getHeight() == 220;
            }
        }));
        assertFalse(screen.hasPending());
    }

    @Test
    public void aRequestedBarShowsWhereTheMainBarWasAlone() throws Exception
    {
        // the main bar again, on layer 1: it replaces the whole stack
        DataReader bar = new DataReader();
        bar.writeShort((short)0);
        bar.writeByte((byte)3);
        bar.writeInt(1);
        bar.writeByte((byte)1);
        bar.writeShort((short)1);
        bar.writeByte((byte)1);
        bar.writeByte((byte)0);
        for(int i = 0; i < 4; i++)
            bar.writeShort((short)0);
        bar.writeByte((byte)3);
        bar.writeByte((byte)0);
        bar.writeShort((short)0);
        bar.writeShort((short)0);
        bar.writeByte((byte)0);
        // Pushed as a frame of opcode 3 for bar 1.
        server.push(bar);
        assertTrue(Phone.waitFor(new Phone.Condition()
        {
            public boolean holds()
            {
                // The bar 1 just pushed is on top alone and not yet ready.
                return screen.topCommand() == 1 && !screen.topBar().isReady();
            }
        }));
        DataReader request = new DataReader();
        request.writeInt(42);
        request.writeByte((byte)0);
        // While holding the screen's timer object, the test feeds opcode 3 for bar 42 (an int id
        // and a zero byte) straight to the input handler, as if it had come from the server.
        synchronized(Phone.field(screen, "timer"))
        {
            screen.getInputHandler().handleOpcode((byte)3, new DataReader(request.toByteArray()));
        }
        assertNotNull(server.await("bar request 42", 5000));
        assertTrue(Phone.waitFor(new Phone.Condition()
        {
            public boolean holds()
            {
                return screen.topCommand() == 42;
            }
        }));
    }

    @Test
    public void aScrolledBarIsRepaintedWhole() throws Exception
    {
        synchronized(Phone.field(screen, "timer"))
        {
            // Scrolls the bar by 10.
            screen.setBarOffset(10);
        }
        assertTrue(Phone.waitFor(new Phone.Condition()
        {
            public boolean holds() throws Exception
            {
                // Waits for layerCount to fall to 0 before checking the dirty rectangle.
                return ((Integer)Phone.field(screen, "layerCount")).intValue() == 0;
            }
        }));
        synchronized(Phone.field(screen, "timer"))
        {
            screen.topBar().restore();
            int[] dirty = (int[])Phone.field(screen, "clipRect");
            // Restoring the scrolled bar marks its whole height dirty: clipRect entries 1 and 5
            // match the bar's top and bottom.
            assertEquals(screen.topBar().getTop(), dirty[1]);
            assertEquals(screen.topBar().getBottom(), dirty[5]);
        }
    }

    @Test
    public void theExitKeyClosesTheApp() throws Exception
    {
        synchronized(Phone.field(screen, "timer"))
        {
            // A denied security check puts the failure dialog, command 98, on top.
            screen.getInputHandler().onSecurityDenied();
        }
        assertEquals(98, screen.topCommand());
        int before = Phone.exits;
        surface.keyPressed('*');
        // On the dialog, '*' ends the app, and the test phone counts one more notifyDestroyed.
        assertEquals(before + 1, Phone.exits);
    }
}
