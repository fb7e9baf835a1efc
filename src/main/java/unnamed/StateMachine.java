package unnamed;

/**
 * Base of the connections: their state, the frames waiting to go out and the frames that
 * arrive, which are handed to the session on the loop (DataReader.toFrame gives the framing).
 */
public abstract class StateMachine implements Connection
{
    /** The bit of each state, for the tables of allowed moves. */
    static final int[] stateFlags = {1, 2, 4, 8, 16, 32};
    /**
     * 0 after a restart, 2 open, 4 stopped by abort, 5 released; isEnabled is false for 4 and 5.
     */
    protected int state = 0;
    protected final Object stateLock = new Object();
    protected final Object waitLock = new Object();
    protected final Handler listener;
    protected final Callback timers;
    protected final Environment environment;
    protected final ConnectionManager connections;
    protected final String path;
    protected int attempts = 0;
    protected boolean reason = false;
    private final GameSession owner;
    private final GameSession receiver;
    private final Transport queue = new Transport();
    private int helloTimer = -1;
    private boolean closing = false;
    private int topBarId = -1;

    protected StateMachine(Environment environment, GameSession owner, GameSession receiver, Handler listener, String path, ConnectionManager connections, Callback timers)
    {
        this.environment = environment;
        this.owner = owner;
        this.receiver = receiver;
        this.listener = listener;
        // A null path is kept as an empty one.
        this.path = path == null ? "" : path;
        this.connections = connections;
        this.timers = timers;
    }

    protected abstract void setState(int newState);

    public final int getState()
    {
        synchronized(stateLock)
        {
            return state;
        }
    }

    protected long getTimeout()
    {
        // Bounds both the wait for a hello's answer and stop's wait for queued frames.
        return 10000L;
    }

    /** False once stopped. */
    public final boolean isEnabled()
    {
        int now = getState();
        return now != 4 && now != 5;
    }

    public final boolean isClosing()
    {
        return closing;
    }

    /** True when the last failure was the server's answer, not the network. */
    public final boolean getReason()
    {
        return reason;
    }

    public final boolean isOpen()
    {
        return getState() == 2;
    }

    /** Queues a message for the writer or the next poll; a hello that gets no answer in time is sent again. */
    public final void send(DataReader msg, byte command)
    {
        synchronized(waitLock)
        {
            queue.add(DataReader.toFrame(msg));
            if(command == 1)
                helloTimer = timers.schedule(new HelloTimeout(), getTimeout());
            // Wakes a writer waiting for a frame, and stop waiting for the queue to empty.
            waitLock.notifyAll();
        }
    }

    /** Waits up to wait milliseconds while nothing is queued. */
    final void waitForFrame(long wait)
    {
        synchronized(waitLock)
        {
            // Returns at once when something is queued or wait is 0 or less.
            if(queue.isEmpty() && wait > 0)
            {
                try
                {
                    waitLock.wait(wait);
                } catch(InterruptedException e)
                {
                    // The interrupt flag is set again so the caller's thread still sees it.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /** The next frame to go, waiting up to wait milliseconds for one; null if none came. */
    final byte[] nextFrame(long wait)
    {
        synchronized(waitLock)
        {
            waitForFrame(wait);
            if(queue.isEmpty())
                return null;
            byte[] frame = (byte[])queue.get(0);
            queue.removeAt(0);
            // Wakes stop, which waits for the queue to empty.
            waitLock.notifyAll();
            return frame;
        }
    }

    /** Hands a received frame (command byte and body) to the session on the loop. */
    final void deliver(byte[] frame)
    {
        // Any received frame counts as the hello's answer, so a pending HelloTimeout does nothing.
        helloTimer = -1;
        timers.register(new Delivery(frame));
    }

    final byte[] allocate(int size)
    {
        return owner.allocateBuffer(size);
    }

    final int getTopBarId()
    {
        return topBarId;
    }

    /** The session is acknowledged: what is queued goes now, without waiting for a poll. */
    public final void flushQueue()
    {
        synchronized(waitLock)
        {
            waitLock.notifyAll();
        }
    }

    /** A new hello follows: what was queued for the old session is dropped. */
    public final void reset()
    {
        synchronized(waitLock)
        {
            queue.clear();
        }
    }

    public final void restart()
    {
        closing = false;
        setState(0);
        connect();
    }

    /**
     * Lets the queued frames go, up to getTimeout(), then closes. The state is read without
     * stateLock here: waitLock is taken inside stateLock (a failed stream, a closing poller),
     * never the other way round.
     */
    public final void stop()
    {
        synchronized(waitLock)
        {
            long end = System.currentTimeMillis() + getTimeout();
            // Waits only while open and frames remain, and no longer than getTimeout().
            while(state == 2 && !queue.isEmpty() && System.currentTimeMillis() < end)
            {
                try
                {
                    waitLock.wait(100L);
                } catch(InterruptedException e)
                {
                    // An interrupt stops the wait and closes at once.
                    break;
                }
            }
        }
        abort();
    }

    /** Closes at once; what is queued is dropped. */
    public final void abort()
    {
        closing = true;
        setState(4);
        reset();
    }

    public final void release()
    {
        setState(5);
    }

    public final void notifyChanged(int barId)
    {
        topBarId = barId;
    }

    /** Fires when a hello has had no answer. */
    private final class HelloTimeout implements TimeoutListener
    {
        public final void onTimeout(int id)
        {
            // A stale timer, or one that fires after the connection has left state 2, is ignored.
            if(id == helloTimer && isOpen())
            {
                helloTimer = -1;
                receiver.onHelloRetry();
            }
        }
    }

    /** A received frame, run on the loop. */
    private final class Delivery implements Runnable
    {
        private final byte[] frame;

        Delivery(byte[] frame)
        {
            this.frame = frame;
        }

        public final void run()
        {
            DataReader reader = new DataReader(frame);
            // The command byte is read unsigned, 0 to 255.
            int command = reader.readByte() & 0xFF;
            receiver.dispatchMessage(command, reader);
        }
    }
}
