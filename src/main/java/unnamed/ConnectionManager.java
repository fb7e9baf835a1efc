/*
 * Keeps a fixed table of five connection slots, opened through the MIDP Connector as HTTP or
 * socket connections. It hands out slot indices that callers pass back to get streams, set headers
 * and close. allocateSlot and releaseSlot change the in-use flags under one lock. Each open method
 * claims a slot first and releases it on every caught failure before rethrowing, so a failed open
 * holds no slot. A slot that is out of range or empty makes the stream and HTTP methods throw
 * IOException "CONN_MAN", and the HTTP accessors also throw for a socket slot.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

public final class ConnectionManager
{
  /**
   * Indexed by the slot number returned from the open methods; an entry is non-null only while its
   * connection is open.
   */
  private final StreamConnection[] connections = new StreamConnection[5];

  private final Object lock = new Object();

  /**
   * A slot is marked here before its connection exists, so during Connector.open it is in use
   * while its entry is still null; isOpen checks connections, not this array.
   */
  private final boolean[] inUse = new boolean[5];
  private final Environment owner;

  public ConnectionManager(Environment owner)
  {
    this.owner = owner;
  }

  /**
   * Finds the first free index and marks it taken in the same locked step, so two threads never
   * receive the same slot. For example, with slots 0 and 1 busy it returns 2, and with all five
   * busy it returns -1.
   */
  private int allocateSlot()
  {
    synchronized (this.lock)
    {
      int slot = -1;
      for (int i = 0; (i < this.inUse.length) && (slot < 0); i++)
      {
        if (this.inUse[i])
          continue;
        this.inUse[i] = true;
        slot = i;
      }
      return slot;
    }
  }

  private void releaseSlot(int slot)
  {
    synchronized (this.lock)
    {
      this.connections[slot] = null;
      this.inUse[slot] = false;
    }
  }

  private boolean isOpen(int slot)
  {
    return (slot >= 0) && (slot < this.connections.length) && (this.connections[slot] != null);
  }

  public final int openHttp(String baseUrl, String path)
    throws IOException
  {
    int slot;
    if ((slot = allocateSlot()) < 0)
      throw new IOException("CONN_MAN");
    try
    {
      // Mode 3 is Connector.READ_WRITE. The URL is baseUrl followed by path, passed through
      // HandlerUI.escapeUrl.
      this.connections[slot] = (HttpConnection)Connector.open(HandlerUI.escapeUrl(new StringBuffer().append(baseUrl).append(path).toString()), 3);
    }
    catch (IOException e)
    {
      releaseSlot(slot);
      throw e;
    }
    catch (SecurityException e)
    {
      releaseSlot(slot);
      throw e;
    }
    HandlerUI.setUserAgent((HttpConnection)this.connections[slot]);
    return slot;
  }

  /**
   * Ignores -1, out-of-range and empty slots. If close throws, the finally block still frees the
   * slot before the method returns.
   */
  public final void closeConnection(int slot)
  {
    if (isOpen(slot))
    {
      try
      {
        this.connections[slot].close();
      }
      catch (IOException e)
      {
        return;
      }
      finally
      {
        releaseSlot(slot);
      }
    }
  }

  public final OutputStream openOutputStream(int slot)
    throws IOException
  {
    if (isOpen(slot))
      return this.connections[slot].openOutputStream();
    throw new IOException("CONN_MAN");
  }

  public final DataInputStream openInputStream(int slot)
    throws IOException
  {
    if (isOpen(slot))
      return this.connections[slot].openDataInputStream();
    throw new IOException("CONN_MAN");
  }

  private HttpConnection getHttpConnection(int slot)
    throws IOException
  {
    if ((isOpen(slot)) && ((this.connections[slot] instanceof HttpConnection)))
      return (HttpConnection)this.connections[slot];
    throw new IOException("CONN_MAN");
  }

  public final int openSocket(String host, int port, String suffix)
    throws IOException
  {
    int slot;
    if ((slot = allocateSlot()) < 0)
      throw new IOException("CONN_MAN");
    try
    {
      StreamConnection connection;
      if ((connection = (StreamConnection)Connector.open(HandlerUI.escapeUrl(new StringBuffer().append("socket://").append(host).append(":").append(port).append(suffix).toString()), 3, true)) == null)
      {
        releaseSlot(slot);
        // This IOException is also caught by the IOException handler below, which releases the
        // slot again (it only re-clears the same entries) and logs it.
        throw new IOException("NULL");
      }
      this.connections[slot] = connection;
      return slot;
    }
    catch (IllegalArgumentException e)
    {
      releaseSlot(slot);
      this.owner.logError((short)5, (short)127, e.getMessage());
      throw e;
    }
    catch (InterruptedIOException e)
    {
      releaseSlot(slot);
      this.owner.logError((short)4, (short)128, e.getMessage());
      throw e;
    }
    catch (IOException e)
    {
      releaseSlot(slot);
      this.owner.logError((short)5, (short)40, e.getMessage());
      throw e;
    }
    catch (SecurityException e)
    {
      releaseSlot(slot);
      throw e;
    }
  }

  public final int getResponseCode(int slot)
    throws IOException
  {
    return getHttpConnection(slot).getResponseCode();
  }

  public final void setPostMethod(int slot)
    throws IOException
  {
    getHttpConnection(slot).setRequestMethod("POST");
  }

  public final void setHeader(int slot, String name, String value)
    throws IOException
  {
    getHttpConnection(slot).setRequestProperty(name, value);
  }

  public final long getLength(int slot)
    throws IOException
  {
    return getHttpConnection(slot).getLength();
  }
}
