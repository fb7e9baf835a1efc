package unnamed;

/** Advanced by the loop each frame. */
public interface Tickable
{
    void tick();
}
