package unnamed;

/** Where errors and log entries go: the session, or the loop that carries them to it. */
public interface Environment
{
    void reportError(short code, String text, Throwable error);

    void reportError(short severity, short errorCode);

    void logError(short severity, short errorCode, String msg);

    void logErrorWithValue(short severity, short errorCode, String msg, long value);
}
