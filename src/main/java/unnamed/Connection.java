package unnamed;

/** A link to the server: a Session (socket) or an HttpPoller. */
public interface Connection
{
    void connect();

    void send(DataReader msg, byte command);

    boolean isOpen();

    void flushQueue();

    void reset();

    void restart();

    void stop();

    void abort();

    void release();

    void notifyChanged(int barId);
}
