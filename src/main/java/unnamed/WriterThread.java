/*
 * Sends the session's outgoing frames to the socket stream, flushing after each one, until the
 * session stops being open or a write fails.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/** Writes the queued frames to the socket in order while the session is open. */
final class WriterThread extends Thread
{
    private final Session session;
    private final OutputStream output;

    WriterThread(Session session, OutputStream output)
    {
        this.session = session;
        this.output = output;
    }

    public final void run()
    {
        try
        {
            while(session.isOpen())
            {
                // A null result writes nothing, and the loop checks isOpen again.
                byte[] frame = session.nextFrame(session.getTimeout());
                if(frame != null)
                {
                    output.write(frame);
                    output.flush();
                }
            }
        } catch(IOException e)
        {
            // Session ignores this report unless it is open and this thread is its writer;
            // otherwise it closes and reports a lost connection.
            session.onStreamFailed(this);
        } finally
        {
            try
            {
                output.close();
            } catch(IOException e)
            {
            }
        }
    }
}
