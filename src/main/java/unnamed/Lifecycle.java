package unnamed;

/** What the Surface tells the application: shown, user activity. */
public interface Lifecycle
{
    void showMenuIfAllowed();

    /**
     * When it answers true, Surface does not call showMenuIfAllowed on being shown.
     */
    boolean consumePendingRetry();

    void markActivity();
}
