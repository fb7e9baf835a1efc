/*
 * Runs one HTTP polling thread for an HttpPoller: each round waits its turn in waitForTurn, then
 * poll drains the poller's outgoing frames into one POST body, sends it, and hands each frame of
 * the answer back to the poller. Workers share the poller's counters and flags through
 * HttpPoller's static accessors. The active-request count and the data-pending flag decide when a
 * non-primary worker may post, and a pending retry deadline is slept out under the poll lock. A
 * failed round is logged and reported to the poller, and the loop goes on while the poller stays
 * active.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * One HTTP poller: posts the frames that may go and reads the server's frames from the
 * answer, again and again while the poller is active. A 202 answer says that the server
 * wants a single poller.
 */
final class Worker extends Thread
{
    private final HttpPoller poller;
    private boolean stopped = false;
    /**
     * Start time in milliseconds of the request under way, or 0 when none; written by this thread
     * and read by isStalled from others.
     */
    private long requestStart = 0L;

    Worker(HttpPoller poller)
    {
        this.poller = poller;
    }

    final void shutdown()
    {
        stopped = true;
        // The interrupt wakes a worker out of Thread.sleep in waitForTurn, which ends run through
        // its InterruptedException branch.
        interrupt();
    }

    /** True while a request has been under way for longer than limit. */
    final boolean isStalled(long limit)
    {
        // Read once, so the zero test and the subtraction see the same value; e.g. start 1000, now
        // 7000, limit 5000 gives 6000 > 5000, stalled.
        long start = requestStart;
        return start != 0L && System.currentTimeMillis() - start > limit;
    }

    private boolean isPrimary()
    {
        synchronized(HttpPoller.getWorkerLock(poller))
        {
            return HttpPoller.getPrimaryWorker(poller) == this;
        }
    }

    public final void run()
    {
        try
        {
            while(!stopped && HttpPoller.checkActive(poller))
            {
                try
                {
                    waitForTurn();
                    if(stopped)
                        return;
                    poll();
                } catch(InterruptedException e)
                {
                    return;
                } catch(Exception e)
                {
                    // Cleared so that isStalled stops reporting a request that has already failed.
                    requestStart = 0L;
                    if(stopped)
                        return;
                    poller.environment.logError((short)5, (short)42, e.toString());
                    HttpPoller.onWorkerFailed(poller);
                }
            }
        } finally
        {
            // the poller is over: its watchdog has nothing to watch
            if(!HttpPoller.checkActive(poller))
                poller.cancelWatchdog();
        }
    }

    private void waitForTurn() throws InterruptedException
    {
        synchronized(HttpPoller.getPollLock(poller))
        {
            // The check, the sleep and the clear all happen under the poll lock, so another worker
            // entering here blocks on the lock until the deadline has passed and the flag is
            // cleared.
            if(HttpPoller.isRetryPending(poller))
            {
                long wait = HttpPoller.getRetryDeadline(poller) - System.currentTimeMillis();
                if(wait > 0)
                    Thread.sleep(wait);
                HttpPoller.clearRetryPending(poller, false);
            }
        }
        // The second poller waits while the first is busy, and until the server has sent data
        while(!stopped && !isPrimary() && (HttpPoller.getActiveCount(poller) > 0 || !HttpPoller.isDataPending(poller)))
            Thread.sleep(HttpPoller.getRetryDelay(poller));
    }

    private void poll() throws IOException, InterruptedException
    {
        DataReader body = new DataReader(64);
        byte[] frame;
        while((frame = poller.nextFrame(0L)) != null)
            body.append(new DataReader(frame));
        // With nothing to send, only the primary worker still posts, which keeps one request open
        // for the server's frames; a secondary worker just waits.
        if(body.remaining() == 0 && !isPrimary())
        {
            idle();
            return;
        }
        ConnectionManager connections = poller.connections;
        HttpPoller.incrementActiveCount(poller);
        requestStart = System.currentTimeMillis();
        int slot = connections.openHttp(HttpPoller.getUrl(poller), poller.path);
        int frames = 0;
        int code;
        try
        {
            connections.setPostMethod(slot);
            connections.setHeader(slot, "Content-Type", HttpPoller.getContentType(poller));
            connections.setHeader(slot, "X-Request", String.valueOf(HttpPoller.nextId(poller)));
            connections.setHeader(slot, "X-Bar", String.valueOf(poller.getTopBarId()));
            byte[] bytes = body.toByteArray();
            OutputStream out = connections.openOutputStream(slot);
            out.write(bytes);
            out.close();
            code = connections.getResponseCode(slot);
            if(code != 200 && code != 202)
            {
                // Any code other than 200 or 202 sets reason, and the IOException reaches run,
                // which logs it and reports the failure.
                poller.reason = true;
                throw new IOException("HTTP " + code);
            }
            long length = connections.getLength(slot);
            DataInputStream in = connections.openInputStream(slot);
            long read = 0;
            // without a length, the frames go on to the end of the answer
            int first = 0;
            // Each frame is a two-byte big-endian length followed by its bytes. With a known
            // length the loop adds 2 + size per frame until length is reached; without one, a -1
            // in place of the first length byte ends the answer. E.g. bytes 0x01 0x02 give a
            // 258-byte frame.
            while(length < 0 ? (first = in.read()) != -1 : read < length)
            {
                byte[] received = poller.allocate(length < 0 ? first << 8 | in.readUnsignedByte() : in.readUnsignedShort());
                in.readFully(received);
                read += 2 + received.length;
                poller.deliver(received);
                frames++;
            }
            in.close();
        } finally
        {
            // Runs on success and on failure alike, so the active count and requestStart are
            // always lowered again after a round.
            connections.closeConnection(slot);
            HttpPoller.decrementActiveCount(poller);
            requestStart = 0L;
        }
        poller.reason = false;
        HttpPoller.markConnected(poller, true);
        poller.scheduleWatchdog();
        // Setting data pending lets a secondary worker's waitForTurn loop go on to post.
        if(frames > 0)
        {
            synchronized(HttpPoller.getDataLock(poller))
            {
                HttpPoller.markDataPending(poller, true);
            }
        }
        HttpPoller.setFastRetry(poller, frames > 0);
        // A 202 asks for a single poller, so the secondary worker is dropped unless dropping it is
        // disabled.
        if(code == 202 && !HttpPoller.isSecondaryDisabled(poller) && HttpPoller.getSecondaryWorker(poller) != null)
            HttpPoller.dropSecondaryWorker(poller);
        // An empty answer waits before the next round; an answer with frames polls again at once.
        if(frames == 0)
            idle();
    }

    /** Waits for the next poll: the retry delay, or until a message is queued. */
    private void idle()
    {
        poller.waitForFrame(HttpPoller.getRetryDelay(poller));
    }
}
