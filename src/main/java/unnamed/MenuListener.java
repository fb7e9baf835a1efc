package unnamed;

/** Told when the menu returns to its main bar. */
public interface MenuListener
{
    void onMenuChanged();
}
