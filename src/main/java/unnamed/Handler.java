package unnamed;

/** Listener of a connection's states; the loop carries each call to the session. */
public interface Handler
{
    void onConnecting();

    void onSecurityDenied();

    void onConnectionLost(boolean scheduleRetry, boolean reason);

    void onOpening();

    void onOpened();

    void onClosed();
}
