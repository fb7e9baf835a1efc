/*
 * Runs an HTTP-based session as a StateMachine. Entering state 2 starts one or two Worker threads,
 * and entering state 0 or 5 shuts them down and wakes threads waiting on waitLock. setState
 * applies a change only if flagMasks allows it for the current state (0 to 2 or 4, 2 to 0 or 4, 4
 * to 5); any other request is ignored without effect. A 30-second watchdog re-arms itself while
 * the session is enabled, and drops to state 0 when a worker has stalled for 45 seconds or no
 * connection has been marked. Package-level static helpers expose the retry, data-pending, counter
 * and worker fields and their locks.
 */
package unnamed;

public final class HttpPoller extends StateMachine
  implements TimeoutListener
{
  // For each current state, the bits of the states it may change to.
  private static final int[] flagMasks = {stateFlags[2] | stateFlags[4], 0, stateFlags[0] | stateFlags[4], 0, stateFlags[5], 0};
  private final String contentType;

  private final String baseUrl;

  private final Object counterLock = new Object();
  private int counter = 0;

  private boolean secondaryDisabled = false;

  /**
   * Delay in milliseconds: 3000 by default, 500 after setFastRetry(true).
   */
  private long retryDelay = 3000L;

  private final Object pollLock = new Object();
  private boolean retryPending = false;
  /**
   * Absolute System.currentTimeMillis time, set 5 seconds ahead by onWorkerFailed together with
   * retryPending.
   */
  private long retryDeadline = 0L;
  private final Object dataLock = new Object();
  private boolean dataPending = false;

  /**
   * Changed only through incrementActiveCount and decrementActiveCount.
   */
  private int activeCount = 0;

  private Worker primaryWorker = null;
  private Worker secondaryWorker = null;
  private final Object workerLock = new Object();
  private boolean connected = false;
  private int timerId;

  public HttpPoller(Handler handler, Environment environment, Callback callback, GameSession receiver, GameSession owner, boolean option, String path, String contentType, String host, int port, ConnectionManager connectionManager)
  {
    super(environment, owner, receiver, handler, path, connectionManager, callback);
    this.secondaryDisabled = false;
    this.contentType = contentType;
    if (port == 80)
      this.baseUrl = new StringBuffer().append("http://").append(host).append("/").toString();
    else
      this.baseUrl = new StringBuffer().append("http://").append(host).append(":").append(port).append("/").toString();
  }

  public final void connect()
  {
    // Takes effect only from a state whose mask allows 2 (state 0); the watchdog is then armed
    // whether or not the change happened.
    setState(2);
    this.timerId = timers.schedule(this, 30000L);
  }

  public final void scheduleWatchdog()
  {
    this.timerId = timers.schedule(this, 30000L);
  }

  public final void onTimeout(int id)
  {
    // Ignores ids from an earlier schedule, or any id after cancelWatchdog set -1, as well as a
    // disabled session.
    if ((this.timerId != id) || (!isEnabled()))
      return;
    boolean expired;
    synchronized (this.workerLock)
    {
      // True when either existing worker reports being stalled for 45000 ms, or markConnected has
      // not yet run.
      expired = (this.primaryWorker != null) && (this.primaryWorker.isStalled(45000L))
          || (this.secondaryWorker != null) && (this.secondaryWorker.isStalled(45000L))
          || !this.connected;
    }
    if (expired)
    {
      setState(0);
      this.listener.onConnectionLost(!isClosing(), getReason());
      return;
    }
    // Re-arms only while healthy, so the check repeats every 30 seconds until a failure or
    // cancelWatchdog.
    this.timerId = timers.schedule(this, 30000L);
  }

  public final void ignoreEvent(short event)
  {
  }

  public final void cancelWatchdog()
  {
    this.timerId = -1;
  }

  /**
   * The whole transition, including listener callbacks and worker start-up, runs while holding
   * stateLock. The same state, an out-of-range index or a transition not in flagMasks returns with
   * no side effects.
   */
  protected final void setState(int newState)
  {
    synchronized (this.stateLock)
    {
      if (newState == this.state)
        return;
      if ((newState < 0) || (newState >= stateFlags.length))
        return;
      if ((stateFlags[newState] & flagMasks[this.state]) == 0)
        return;
      this.state = newState;
      switch (newState)
      {
      case 0:
        closeWorkers();
        this.listener.onClosed();
        break;
      case 2:
        // With attempts starting at 2, the first four onWorkerFailed calls schedule retries (3 to
        // 6). The fifth raises attempts to 7, which is above 6 and closes the session.
        this.attempts = 2;
        this.listener.onOpening();
        synchronized (this.workerLock)
        {
          this.primaryWorker = new Worker(this);
          this.primaryWorker.start();
          // Skipped once dropSecondaryWorker has set secondaryDisabled; only the constructor
          // clears that flag again.
          if (!this.secondaryDisabled)
          {
            this.secondaryWorker = new Worker(this);
            this.secondaryWorker.start();
          }
        }
        this.listener.onOpened();
        break;
      case 5:
        closeWorkers();
        break;
      default:
        break;
      }
    }
  }

  protected final long getTimeout()
  {
    return 5000L;
  }

  private boolean isActive()
  {
    synchronized (this.stateLock)
    {
      return (this.state == 2) || (this.state == 4);
    }
  }

  /**
   * Uses its own lock so ids can be taken without waiting on state or worker locks; the first id
   * is 1.
   */
  private int nextCounter()
  {
    synchronized (this.counterLock)
    {
      return ++this.counter;
    }
  }

  private void closeWorkers()
  {
    synchronized (this.workerLock)
    {
      if (this.primaryWorker != null)
        this.primaryWorker.shutdown();
      if (this.secondaryWorker != null)
        this.secondaryWorker.shutdown();
      this.primaryWorker = null;
      this.secondaryWorker = null;
    }
    // Wakes every thread blocked on waitLock after the workers have been shut down and cleared.
    synchronized (this.waitLock)
    {
      this.waitLock.notifyAll();
    }
  }

  static boolean checkActive(HttpPoller poller)
  {
    return poller.isActive();
  }

  static boolean isSecondaryDisabled(HttpPoller poller)
  {
    return poller.secondaryDisabled;
  }

  static long getRetryDelay(HttpPoller poller)
  {
    return poller.retryDelay;
  }

  static int getActiveCount(HttpPoller poller)
  {
    return poller.activeCount;
  }

  static int incrementActiveCount(HttpPoller poller)
  {
    return ++poller.activeCount;
  }

  static Object getPollLock(HttpPoller poller)
  {
    return poller.pollLock;
  }

  static boolean isRetryPending(HttpPoller poller)
  {
    return poller.retryPending;
  }

  static long getRetryDeadline(HttpPoller poller)
  {
    return poller.retryDeadline;
  }

  /**
   * Ignores the argument and always sets and returns false.
   */
  static boolean clearRetryPending(HttpPoller poller, boolean value)
  {
    poller.retryPending = false;
    return false;
  }

  static boolean isDataPending(HttpPoller poller)
  {
    return poller.dataPending;
  }

  static Object getDataLock(HttpPoller poller)
  {
    return poller.dataLock;
  }

  static int nextId(HttpPoller poller)
  {
    return poller.nextCounter();
  }

  static String getUrl(HttpPoller poller)
  {
    return poller.baseUrl;
  }

  static Object getWorkerLock(HttpPoller poller)
  {
    return poller.workerLock;
  }

  static Worker getPrimaryWorker(HttpPoller poller)
  {
    return poller.primaryWorker;
  }

  static Worker getSecondaryWorker(HttpPoller poller)
  {
    return poller.secondaryWorker;
  }

  /**
   * Requires an existing secondary worker. It stops the worker, and setting secondaryDisabled
   * keeps later entries into state 2 from starting another.
   */
  static void dropSecondaryWorker(HttpPoller poller)
  {
    synchronized (poller.workerLock)
    {
      poller.secondaryWorker.shutdown();
      poller.secondaryWorker = null;
      poller.secondaryDisabled = true;
    }
  }

  /**
   * The argument picks the retry delay: 500 ms when true, 3000 ms otherwise.
   */
  static void setFastRetry(HttpPoller poller, boolean fast)
  {
    if (fast)
      poller.retryDelay = 500L;
    else
      poller.retryDelay = 3000L;
  }

  /**
   * Ignores the argument and always sets and returns true, which satisfies the watchdog's
   * connected check.
   */
  static boolean markConnected(HttpPoller poller, boolean value)
  {
    poller.connected = true;
    return true;
  }

  /**
   * Counts a failure against attempts. Past 6 it closes the session and reports the loss;
   * otherwise it schedules a retry 5 seconds from now.
   */
  static void onWorkerFailed(HttpPoller poller)
  {
    if (++poller.attempts > 6)
    {
      poller.setState(0);
      poller.listener.onConnectionLost(!poller.isClosing(), poller.getReason());
      return;
    }
    poller.retryDeadline = System.currentTimeMillis() + 5000L;
    poller.retryPending = true;
  }

  static int decrementActiveCount(HttpPoller poller)
  {
    return --poller.activeCount;
  }

  static String getContentType(HttpPoller poller)
  {
    return poller.contentType;
  }

  /**
   * Ignores the argument and always sets and returns true.
   */
  static boolean markDataPending(HttpPoller poller, boolean value)
  {
    poller.dataPending = true;
    return true;
  }
}
