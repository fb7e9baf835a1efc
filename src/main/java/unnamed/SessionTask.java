package unnamed;

/** Runs on the loop and starts the session's connection. */
public final class SessionTask implements Runnable
{
    private final GameSession session;

    public SessionTask(GameSession session)
    {
        this.session = session;
    }

    public final void run()
    {
        GameSession.setFlag(session, true);
        GameSession.getConnection(session).connect();
    }
}
