/*
 * Opens a socket for a Session on a separate thread. If this attempt is still the session's
 * current one and the session is still in state 1, it wraps the streams in new reader and writer
 * threads and moves the session to state 2. The session's connect lock guards the current-thread
 * slot. run claims that slot first and exits if another thread already holds it, and run and
 * onTimeout both check that they still own it before changing state. A 40-second timer armed at
 * the start lets onTimeout abandon a hung attempt by setting state 0 and reporting the loss.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

final class ConnectThread extends Thread
  implements TimeoutListener
{
  private final Session owner;
  private int timeoutId;

  ConnectThread(Session owner)
  {
    this.owner = owner;
  }

  /**
   * Tells the listener a connection is starting, then asks the connection manager for a socket
   * slot. Returns -1 only when a SecurityException stopped the open: that case is logged and
   * reported as a security denial when interactive, or as a lost connection when the session is
   * still in state 1. Any IOException passes up to run.
   */
  private int connectSocket() throws IOException
  {
    this.owner.listener.onConnecting();
    int slot = -1;
    try
    {
      slot = this.owner.connections.openSocket(Session.getHost(this.owner), Session.getPort(this.owner), this.owner.path);
      this.owner.onSocketOpened();
    }
    catch (SecurityException e)
    {
      this.owner.environment.logError((short)5, (short)129, e.getMessage());
      if (Session.isInteractive(this.owner))
        this.owner.listener.onSecurityDenied();
      else if (this.owner.getState() == 1)
        this.owner.listener.onConnectionLost(false, this.owner.getReason());
    }
    return slot;
  }

  public final void armTimeout()
  {
    // Replaces the stored id, so a timer armed earlier no longer passes onTimeout's id check.
    this.timeoutId = this.owner.timers.schedule(this, 10000L);
  }

  public final void run()
  {
    synchronized (Session.getConnectLock(this.owner))
    {
      // Only one connect thread may be current per session; a second one started meanwhile returns
      // without doing anything.
      if (Session.getConnectThread(this.owner) != null)
        return;
      Session.setConnectThread(this.owner, this);
      this.timeoutId = this.owner.timers.schedule(this, 40000L);
    }
    int slot = -1;
    try
    {
      slot = connectSocket();
    }
    catch (Exception e)
    {
      synchronized (Session.getConnectLock(this.owner))
      {
        // Reports the loss only while this attempt is still current and connecting. The slot stays
        // -1, so the block below then resets the state to 0.
        if ((Session.getConnectThread(this.owner) == this) && (this.owner.getState() == 1))
          this.owner.listener.onConnectionLost(!this.owner.isClosing(), this.owner.getReason());
      }
    }
    synchronized (Session.getConnectLock(this.owner))
    {
      // The attempt was superseded, timed out or the session left state 1, so the newly opened
      // slot is closed. closeConnection ignores -1 because isOpen checks the range.
      if ((this.owner.getState() != 1) || (Session.getConnectThread(this.owner) != this))
      {
        this.owner.connections.closeConnection(slot);
        return;
      }
      // Clearing the slot here makes any later onTimeout for this thread return early.
      Session.setConnectThread(this.owner, null);
      if (slot == -1)
      {
        this.owner.setState(0);
      }
      else
      {
        Session.setConnectionId(this.owner, slot);
        DataInputStream input = null;
        OutputStream output;
        try
        {
          input = this.owner.connections.openInputStream(Session.getConnectionId(this.owner));
          output = this.owner.connections.openOutputStream(Session.getConnectionId(this.owner));
          this.owner.reader = new ReaderThread(this.owner, input);
          this.owner.writer = new WriterThread(this.owner, output);
          // The session is in state 2 before either thread is started.
          this.owner.setState(2);
          this.owner.reader.start();
          this.owner.writer.start();
        }
        catch (IOException e)
        {
          // Closes the input stream if it was opened, ignoring close errors, before reporting the
          // failure and dropping to state 0.
          try
          {
            if (input != null)
              input.close();
          }
          catch (IOException closeError)
          {
          }
          this.owner.environment.reportError((short)41, null, e);
          this.owner.setState(0);
          this.owner.listener.onConnectionLost(!this.owner.isClosing(), this.owner.getReason());
        }
      }
    }
  }

  public final void onTimeout(int id)
  {
    synchronized (Session.getConnectLock(this.owner))
    {
      // Ignores timers whose id was replaced by armTimeout or clearTimeoutId, and attempts that
      // have already finished.
      if ((Session.getConnectThread(this.owner) != this) || (id != this.timeoutId))
        return;
      Session.setConnectThread(this.owner, null);
      this.owner.setState(0);
      this.owner.listener.onConnectionLost(!this.owner.isClosing(), this.owner.getReason());
    }
  }

  /**
   * Sets timeoutId to -1 whatever value is passed and returns -1, so a pending timer with any
   * other id is then ignored by onTimeout.
   */
  static int clearTimeoutId(ConnectThread thread, int value)
  {
    thread.timeoutId = -1;
    return -1;
  }
}
