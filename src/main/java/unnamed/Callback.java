/*
 * Other threads hand work to the loop through register and schedule, which only take queueLock and
 * wake the waiting loop. Each pass runs one due timer or one task while holding the loop's own
 * monitor; only when neither ran, and the loop is not paused, does it tick and render every frame
 * item. Because that monitor covers each step, pause, resume and the lifecycle calls (and
 * ClientMain.destroyApp, which synchronizes on the loop) wait until the current step ends. Reports
 * and connection events become Call objects, so the session hears them only on the loop thread.
 */
package unnamed;

/**
 * The event loop. Its thread runs registered tasks one at a time, fires timers through
 * onTimeout, and ticks and renders the registered screens each frame. Error reports and
 * connection events from other threads are carried onto it and handed to the session.
 */
public final class Callback implements Runnable, Environment, Lifecycle, Handler
{
    /**
     * Longest idle wait, which keeps idle frames to about 20 a second at most.
     */
    private static final long FRAME_MS = 50L;
    private final GameSession session;
    private final Environment reporter;
    private final Lifecycle lifecycle;
    private final Transport tasks = new Transport();
    private final Transport frames = new Transport();
    /**
     * The timer lists are parallel: index i of timerIds, timerListeners and timerDeadlines is one
     * timer, so all three must be added to and removed from together.
     */
    private final IntStack timerIds = new IntStack();
    private final Transport timerListeners = new Transport();
    private final Transport timerDeadlines = new Transport();
    /** Guards the queues above, so that handing something to the loop never waits for a running task. */
    private final Object queueLock = new Object();
    private int nextTimerId = 0;
    private boolean paused = false;
    /**
     * Stays null until run starts, so every carry before then is queued rather than run at once.
     */
    private Thread loopThread;

    public Callback(GameSession session, GameSession reporter, GameSession lifecycle)
    {
        this.session = session;
        this.reporter = reporter;
        this.lifecycle = lifecycle;
    }

    public final void run()
    {
        loopThread = Thread.currentThread();
        while(true)
        {
            try
            {
                boolean ran;
                synchronized(this)
                {
                    ran = runNext();
                    // Frames are skipped on any pass that ran a task or timer, so a burst of
                    // queued work delays drawing by one pass per item.
                    if(!ran && !paused)
                    {
                        for(int i = 0; i < frames.size(); i++)
                        {
                            Object item;
                            // Read under queueLock because register may add a frame item from
                            // another thread.
                            synchronized(queueLock)
                            {
                                item = frames.get(i);
                            }
                            if(item instanceof Tickable)
                                ((Tickable)item).tick();
                            if(item instanceof Renderable)
                                ((Renderable)item).render();
                        }
                    }
                }
                synchronized(queueLock)
                {
                    // Waits on queueLock, not on this, so register and schedule can wake it early;
                    // a timer that falls due during the wait fires up to FRAME_MS late.
                    if(!ran && tasks.isEmpty())
                        queueLock.wait(FRAME_MS);
                }
            } catch(InterruptedException e)
            {
                // An interrupt ends the loop for good.
                return;
            } catch(Throwable t)
            {
                // Any other failure is reported and the loop goes on with its next pass.
                reporter.reportError((short)1, "loop ", t);
            }
        }
    }

    /** Fires one due timer or runs one task; false when there was nothing to do. */
    private boolean runNext()
    {
        int id = 0;
        TimeoutListener listener = null;
        Runnable task = null;
        synchronized(queueLock)
        {
            long now = System.currentTimeMillis();
            // Scans in scheduling order and stops at the first due timer, not the earliest
            // deadline: A due at 100 and B due at 90, both past at 120, fire A first.
            for(int i = 0; i < timerIds.size() && listener == null; i++)
            {
                if(((Long)timerDeadlines.get(i)).longValue() <= now)
                {
                    id = timerIds.get(i);
                    listener = (TimeoutListener)timerListeners.get(i);
                    timerIds.removeAt(i);
                    timerListeners.removeAt(i);
                    timerDeadlines.removeAt(i);
                }
            }
            // A due timer wins over tasks, and each call takes at most one item.
            if(listener == null && !tasks.isEmpty())
            {
                task = (Runnable)tasks.get(0);
                tasks.removeAt(0);
            }
        }
        // Runs outside queueLock so other threads can keep queueing while the listener or task
        // works.
        if(listener != null)
            listener.onTimeout(id);
        else if(task != null)
            task.run();
        return listener != null || task != null;
    }

    /** A screen is ticked and rendered each frame; any other Runnable runs once. */
    public final void register(Object item)
    {
        synchronized(queueLock)
        {
            if(item instanceof Tickable || item instanceof Renderable)
                frames.add(item);
            else
                tasks.add(item);
            queueLock.notifyAll();
        }
    }

    /** Calls listener.onTimeout(id) on the loop after delay milliseconds; answers the id. */
    public final int schedule(TimeoutListener listener, long delay)
    {
        synchronized(queueLock)
        {
            // Ids start at 1 and only grow.
            int id = ++nextTimerId;
            timerIds.push(id);
            timerListeners.add(listener);
            // A delay of 0 or less is due on the next pass.
            timerDeadlines.add(new Long(System.currentTimeMillis() + delay));
            queueLock.notifyAll();
            return id;
        }
    }

    /** Drops waiting tasks, stops the current connection and runs the session again. */
    public final void clear()
    {
        synchronized(queueLock)
        {
            // Only waiting tasks are dropped; timers and frame items stay.
            tasks.clear();
        }
        Connection current = GameSession.getConnection(session);
        if(current != null)
        {
            current.stop();
            current.release();
        }
        // The session joins the frames instead of the tasks if it is Tickable or Renderable.
        register(session);
    }

    /** Stops ticking and rendering; tasks and timers go on. */
    public final synchronized void pause()
    {
        paused = true;
    }

    public final synchronized void resume()
    {
        paused = false;
    }

    private void carry(int kind, short a, short b, String text, Throwable error, long value)
    {
        // On the loop thread the call runs at once, in order with the caller; from elsewhere it
        // waits behind queued tasks.
        if(Thread.currentThread() == loopThread)
            new Call(kind, a, b, text, error, value).run();
        else
            register(new Call(kind, a, b, text, error, value));
    }

    public final void reportError(short code, String text, Throwable error)
    {
        carry(0, code, (short)0, text, error, 0);
    }

    public final void reportError(short severity, short errorCode)
    {
        carry(1, severity, errorCode, null, null, 0);
    }

    public final void logError(short severity, short errorCode, String msg)
    {
        // A positive severity above the session's log level is dropped before it is queued: with
        // level 2, severity 3 is dropped and severity 2 passes; severity 0 or below always passes.
        if(severity > 0 && severity > session.getLogLevel())
            return;
        carry(2, severity, errorCode, msg, null, 0);
    }

    public final void logErrorWithValue(short severity, short errorCode, String msg, long value)
    {
        carry(3, severity, errorCode, msg, null, value);
    }

    public final void onConnecting()
    {
        carry(4, (short)0, (short)0, null, null, 0);
    }

    public final void onSecurityDenied()
    {
        carry(5, (short)0, (short)0, null, null, 0);
    }

    public final void onConnectionLost(boolean scheduleRetry, boolean reason)
    {
        // The booleans travel as shorts 1 or 0 and are turned back by the == 1 tests in Call.run.
        carry(6, (short)(scheduleRetry ? 1 : 0), (short)(reason ? 1 : 0), null, null, 0);
    }

    public final void onOpening()
    {
        carry(7, (short)0, (short)0, null, null, 0);
    }

    public final void onOpened()
    {
        carry(8, (short)0, (short)0, null, null, 0);
    }

    public final void onClosed()
    {
        carry(9, (short)0, (short)0, null, null, 0);
    }

    /**
     * Synchronized so the lifecycle call does not overlap a running task, timer or frame.
     */
    public final synchronized void showMenuIfAllowed()
    {
        lifecycle.showMenuIfAllowed();
    }

    public final synchronized boolean consumePendingRetry()
    {
        return lifecycle.consumePendingRetry();
    }

    public final synchronized void markActivity()
    {
        lifecycle.markActivity();
    }

    /** One call carried onto the loop. */
    private final class Call implements Runnable
    {
        private final int kind;
        private final short a;
        private final short b;
        private final String text;
        private final Throwable error;
        private final long value;

        Call(int kind, short a, short b, String text, Throwable error, long value)
        {
            this.kind = kind;
            this.a = a;
            this.b = b;
            this.text = text;
            this.error = error;
            this.value = value;
        }

        public final void run()
        {
            // Each kind matches the carry call that made it; kind 9 falls to the default,
            // onClosed.
            switch(kind)
            {
                case 0: reporter.reportError(a, text, error); break;
                case 1: reporter.reportError(a, b); break;
                case 2: reporter.logError(a, b, text); break;
                case 3: reporter.logErrorWithValue(a, b, text, value); break;
                case 4: session.onConnecting(); break;
                case 5: session.onSecurityDenied(); break;
                case 6: session.onConnectionLost(a == 1, b == 1); break;
                case 7: session.onOpening(); break;
                case 8: session.onOpened(); break;
                default: session.onClosed(); break;
            }
        }
    }
}
