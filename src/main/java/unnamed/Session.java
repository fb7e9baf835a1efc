package unnamed;

/** The connection over a socket: ConnectThread opens it, ReaderThread and WriterThread carry the frames. */
public final class Session extends StateMachine
{
    // For each current state, the bits of the states it may change to.
    private static final int[] allowed = {stateFlags[1] | stateFlags[4], stateFlags[0] | stateFlags[2] | stateFlags[4], stateFlags[0] | stateFlags[4], 0, stateFlags[5], 0};
    private final String host;
    private final int port;
    private final Object connectLock = new Object();
    private ConnectThread connectThread = null;
    private int connectionId = -1;
    ReaderThread reader;
    WriterThread writer;

    public Session(Handler handler, Environment environment, Callback callback, GameSession owner, String path, GameSession receiver, ConnectionManager connectionManager, String host, Integer port)
    {
        super(environment, owner, receiver, handler, path, connectionManager, callback);
        this.host = host;
        this.port = port.intValue();
    }

    public final void connect()
    {
        attempts++;
        setState(1);
        new ConnectThread(this).start();
    }

    /** The socket is open: the streams get a shorter time to open. */
    final void onSocketOpened()
    {
        synchronized(connectLock)
        {
            if(connectThread != null)
                connectThread.armTimeout();
        }
    }

    protected final void setState(int newState)
    {
        synchronized(stateLock)
        {
            if(newState == state || (stateFlags[newState] & allowed[state]) == 0)
                return;
            state = newState;
            switch(newState)
            {
                case 0:
                    closeSocket();
                    listener.onClosed();
                    break;
                case 2:
                    listener.onOpened();
                    break;
                case 4:
                    closeSocket();
                    break;
                default:
                    break;
            }
        }
        // connectLock is never taken inside stateLock: ConnectThread takes connectLock first
        if(newState == 4)
        {
            synchronized(connectLock)
            {
                if(connectThread != null)
                    ConnectThread.clearTimeoutId(connectThread, -1);
                connectThread = null;
            }
        }
        synchronized(waitLock)
        {
            waitLock.notifyAll();
        }
    }

    private void closeSocket()
    {
        if(connectionId >= 0)
            connections.closeConnection(connectionId);
        connectionId = -1;
    }

    /** A stream broke: the connection is lost unless it was being closed. */
    final void onStreamFailed(Thread stream)
    {
        synchronized(stateLock)
        {
            if(state != 2 || (stream != reader && stream != writer))
                return;
            setState(0);
        }
        listener.onConnectionLost(!isClosing(), getReason());
    }

    static Object getConnectLock(Session session)
    {
        return session.connectLock;
    }

    static ConnectThread getConnectThread(Session session)
    {
        return session.connectThread;
    }

    static void setConnectThread(Session session, ConnectThread thread)
    {
        session.connectThread = thread;
    }

    static int getConnectionId(Session session)
    {
        return session.connectionId;
    }

    static void setConnectionId(Session session, int id)
    {
        session.connectionId = id;
    }

    static String getHost(Session session)
    {
        return session.host;
    }

    static int getPort(Session session)
    {
        return session.port;
    }

    /** The first connect of a session is the one the user waits on. */
    static boolean isInteractive(Session session)
    {
        return session.attempts <= 1;
    }
}
