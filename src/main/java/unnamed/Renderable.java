package unnamed;

/** Drawn by the loop each frame. */
public interface Renderable
{
    /**
     * Called on the loop thread each frame, after tick for an item that has both.
     */
    void render();
}
