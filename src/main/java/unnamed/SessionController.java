package unnamed;

/**
 * Opens the main screen once the server's descriptors have come (phase 3) and the menu is
 * back on its main bar; after close() it opens nothing.
 */
public final class SessionController implements MenuListener
{
    private final Scene scene;
    private int phase = 0;

    public SessionController(Scene scene)
    {
        this.scene = scene;
    }

    public final void setPhase(int phase)
    {
        if(this.phase >= 0)
            this.phase = phase;
    }

    public final void onMenuChanged()
    {
        if(phase == 3)
        {
            phase = 0;
            scene.openScreen(0, 0, 0, (short)0, (short)0, 0);
        }
    }

    public final void close()
    {
        phase = -1;
    }
}
