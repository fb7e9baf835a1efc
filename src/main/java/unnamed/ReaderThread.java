/*
 * Loops reading frames from the socket: an unsigned short length, then that many bytes into a
 * buffer the Session allocates, each handed to the session. Any IOException, including end of
 * stream or a refused buffer, ends the loop, tells the session and closes the input.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/** Reads the server's frames from the socket and hands each to the loop. */
final class ReaderThread extends Thread
{
    private final Session session;
    private final DataInputStream input;

    ReaderThread(Session session, DataInputStream input)
    {
        this.session = session;
        this.input = input;
    }

    public final void run()
    {
        try
        {
            while(true)
            {
                int length = input.readUnsignedShort();
                byte[] frame = session.allocate(length);
                // A refused buffer goes down the same failure path as a broken stream.
                if(frame == null)
                    throw new IOException("no memory for " + length);
                input.readFully(frame);
                session.deliver(frame);
            }
        } catch(IOException e)
        {
            session.onStreamFailed(this);
        } finally
        {
            try
            {
                // A close failure is ignored; the thread ends either way.
                input.close();
            } catch(IOException e)
            {
            }
        }
    }
}
