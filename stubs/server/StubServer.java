/*
 * A small stand-in for the game server, for tries and tests: it is not the real server.
 * It speaks the client's framing (a short length, then the command byte and its body) on a
 * socket port and, by HTTP POST, on a second port, and computes each answer from what it gets.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.DataReader;

public final class StubServer
{
    /** The bar ids that message 52 gives the client: its main, reconnecting, lost and exit bars. */
    private static final int MAIN_BAR = 1;
    private static final int RECONNECTING_BAR = 2;
    public static final int LOST_BAR = 3;
    private static final int EXIT_BAR = 4;
    private final ServerSocket socketPort;
    private final ServerSocket httpPort;
    private final List<byte[]> httpOutbox = new ArrayList<byte[]>();
    private final List<String> log = new ArrayList<String>();
    private final List<byte[]> received = new ArrayList<byte[]>();
    /** The last frame of each bar sent, by bar id, to send again after a size change. */
    private final Map<Integer, byte[]> sentBars = new HashMap<Integer, byte[]>();
    private OutputStream current;
    private long nextSessionId = System.currentTimeMillis() & 0xFFFFFF;
    private long nextRequestId = 1;
    private int pingsOut = 0;

    public StubServer(int socket, int http) throws IOException
    {
        socketPort = new ServerSocket(socket);
        httpPort = new ServerSocket(http);
        accept(socketPort, false);
        accept(httpPort, true);
    }

    public static void main(String[] args) throws IOException, InterruptedException
    {
        int socket = args.length > 0 ? Integer.parseInt(args[0]) : 7070;
        int http = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        new StubServer(socket, http);
        System.out.println("stand-in server on localhost:" + socket + " (socket) and :" + http + " (HTTP)");
        Thread.currentThread().join(); // serves until stopped: its accept threads are daemons
    }

    public int getSocketPort()
    {
        return socketPort.getLocalPort();
    }

    public int getHttpPort()
    {
        return httpPort.getLocalPort();
    }

    /** What the server has received and done, a line each. */
    public synchronized List<String> getLog()
    {
        return new ArrayList<String>(log);
    }

    public void close() throws IOException
    {
        socketPort.close();
        httpPort.close();
    }

    /** Drops the socket connection, as a network does. */
    public void drop() throws IOException
    {
        OutputStream out;
        synchronized(this)
        {
            out = current;
            current = null;
        }
        if(out != null)
            out.close();
    }

    /** Sends a message (written after a short 0 and its command) to the client. */
    public void push(DataReader msg) throws IOException
    {
        byte[] frame = DataReader.toFrame(msg);
        if(frame[2] == 31 || (frame[2] == 45 && frame[3] == 31))
        {
            synchronized(this)
            {
                pingsOut++;
            }
        }
        OutputStream out;
        synchronized(this)
        {
            out = current;
        }
        if(out == null)
        {
            synchronized(httpOutbox)
            {
                httpOutbox.add(frame);
            }
            return;
        }
        synchronized(out)
        {
            out.write(frame);
            out.flush();
        }
    }

    /**
     * Waits for a message of the client's with this command; answers it read past its
     * header, or null after the time.
     */
    public synchronized DataReader awaitMessage(int command, long millis) throws InterruptedException
    {
        long end = System.currentTimeMillis() + millis;
        while(true)
        {
            for(byte[] frame : received)
            {
                if(frame[0] == command)
                {
                    received.remove(frame);
                    DataReader in = new DataReader(frame);
                    in.readByte();
                    in.readLong();
                    in.readInt();
                    return in;
                }
            }
            long left = end - System.currentTimeMillis();
            if(left <= 0)
                return null;
            wait(left);
        }
    }

    private synchronized void note(String line)
    {
        log.add(line);
        System.out.println("server: " + line);
        notifyAll();
    }

    /** Waits until a logged line starts with prefix; answers it, or null after the time. */
    public synchronized String await(String prefix, long millis) throws InterruptedException
    {
        long end = System.currentTimeMillis() + millis;
        while(true)
        {
            for(String line : log)
            {
                if(line.startsWith(prefix))
                    return line;
            }
            long left = end - System.currentTimeMillis();
            if(left <= 0)
                return null;
            wait(left);
        }
    }

    private void accept(final ServerSocket port, final boolean http)
    {
        Thread acceptor = new Thread()
        {
            public void run()
            {
                while(!port.isClosed())
                {
                    try
                    {
                        final Socket client = port.accept();
                        Thread peer = new Thread()
                        {
                            public void run()
                            {
                                try
                                {
                                    if(http)
                                        serveHttp(client);
                                    else
                                        serveSocket(client);
                                } catch(IOException e)
                                {
                                    note("closed " + e.getMessage());
                                }
                            }
                        };
                        peer.setDaemon(true);
                        peer.start();
                    } catch(IOException e)
                    {
                        return;
                    }
                }
            }
        };
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void serveSocket(Socket client) throws IOException
    {
        DataInputStream in = new DataInputStream(client.getInputStream());
        OutputStream out = client.getOutputStream();
        synchronized(this)
        {
            current = out;
        }
        note("connected");
        try
        {
            while(true)
            {
                byte[] frame = new byte[in.readUnsignedShort()];
                in.readFully(frame);
                List<byte[]> answers = answer(frame);
                synchronized(out)
                {
                    for(byte[] answer : answers)
                        out.write(answer);
                    out.flush();
                }
            }
        } finally
        {
            client.close();
        }
    }

    /** One POST: the body holds the client's frames, the answer the frames waiting for it. */
    private void serveHttp(Socket client) throws IOException
    {
        InputStream in = client.getInputStream();
        int length = 0;
        String line;
        while((line = readLine(in)).length() > 0)
        {
            if(line.toLowerCase().startsWith("content-length:"))
                length = Integer.parseInt(line.substring(15).trim());
        }
        DataInputStream body = new DataInputStream(in);
        byte[] bytes = new byte[length];
        body.readFully(bytes);
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        synchronized(httpOutbox)
        {
            DataReader frames = new DataReader(bytes);
            while(frames.remaining() > 0)
            {
                byte[] frame = new byte[frames.readUnsignedShort()];
                frames.readFully(frame);
                httpOutbox.addAll(answer(frame));
            }
            for(byte[] answer : httpOutbox)
                reply.write(answer);
            httpOutbox.clear();
        }
        OutputStream out = client.getOutputStream();
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: " + reply.size() + "\r\n\r\n").getBytes("US-ASCII"));
        reply.writeTo(out);
        out.flush();
        client.close();
    }

    private static String readLine(InputStream in) throws IOException
    {
        StringBuilder line = new StringBuilder();
        for(int c; (c = in.read()) != '\n'; )
        {
            if(c < 0)
                throw new IOException("end of request");
            if(c != '\r')
                line.append((char)c);
        }
        return line.toString();
    }

    /** The frames that answer one frame of the client's. */
    private List<byte[]> answer(byte[] frame)
    {
        List<byte[]> out = new ArrayList<byte[]>();
        synchronized(this)
        {
            received.add(frame);
        }
        DataReader in = new DataReader(frame);
        int command = in.readByte();
        if(command == 1)
        {
            hello(in, out);
            return keepBars(out);
        }
        long requestId = in.readLong();
        in.readInt();
        switch(command)
        {
            case 31:
                synchronized(this)
                {
                    if(pingsOut > 0)
                    {
                        pingsOut--;
                        note("pong " + requestId);
                        break;
                    }
                }
                note("ping " + requestId);
                out.add(frame(31));
                break;
            case 4:
            {
                short severity = in.readShort();
                short code = in.readShort();
                note("error " + severity + "," + code + "," + in.readString());
                break;
            }
            case 2:
                out.add(commandList(in));
                break;
            case 7:
            {
                int barId = in.readInt();
                note("bar request " + barId);
                out.add(screen(barId, "Bar " + barId, 1));
                break;
            }
            case 51:
                resize(in, out);
                break;
            default:
                note("message " + command + " " + (frame.length - 13) + " bytes");
        }
        return keepBars(out);
    }

    private synchronized List<byte[]> keepBars(List<byte[]> frames)
    {
        for(byte[] frame : frames)
        {
            if(frame[2] == 3)
                sentBars.put(DataReader.readIntAt(frame, 3), frame);
        }
        return frames;
    }

    /**
     * A size change (51): a new base bar (layer 1, at the screen's new size) replaces the
     * client's stack, then the main bar and the bars the client names go again on top of it.
     */
    private void resize(DataReader in, List<byte[]> out)
    {
        int width = in.readShort();
        int height = in.readShort();
        DataReader base = barHeader(0, 1, 1, 0);
        base.writeShort((short)0);
        base.writeByte((byte)0);
        out.add(done(base));
        List<Integer> ids = new ArrayList<Integer>();
        ids.add(MAIN_BAR);
        for(int n = in.readShort(); --n >= 0; )
        {
            ids.add(in.readInt());
            for(int lines = in.readShort(); --lines >= 0; )
                in.readString();
        }
        note("size " + width + "x" + height + " bars " + ids.subList(1, ids.size()));
        synchronized(this)
        {
            for(Integer id : ids)
            {
                if(sentBars.containsKey(id))
                    out.add(sentBars.get(id));
            }
        }
    }

    private void hello(DataReader in, List<byte[]> out)
    {
        int version = in.readInt();
        long sessionId = in.readLong();
        in.readLong();
        in.readInt();
        in.readShort();
        in.readLong();
        in.readInt();
        int width = in.readShort();
        int height = in.readShort();
        in.readLong();
        in.readLong();
        in.readBoolean();
        in.readByte();
        in.readByte();
        int bars = in.readShort();
        long newSession;
        synchronized(this)
        {
            newSession = sessionId == -1 ? ++nextSessionId : sessionId;
        }
        note("hello " + version + " session " + sessionId + " screen " + width + "x" + height + " bars " + bars);
        DataReader ack = header(53);
        ack.writeLong(nextRequestId++);
        ack.writeByte((byte)4);
        ack.writeLong(newSession);
        ack.writeShort((short)0);
        out.add(done(ack));
        DataReader ids = header(52);
        ids.writeInt(MAIN_BAR);
        ids.writeInt(RECONNECTING_BAR);
        ids.writeInt(LOST_BAR);
        ids.writeInt(EXIT_BAR);
        out.add(done(ids));
        DataReader palette = header(16);
        palette.writeShort((short)2);
        palette.writeShort((short)3);
        palette.writeInt(0xFF203060);
        palette.writeShort((short)4);
        palette.writeInt(0xFFFFFF00);
        out.add(done(palette));
        out.add(sprites());
        out.add(form());
        out.add(screen(LOST_BAR, "Connection lost", 0));
        out.add(screen(RECONNECTING_BAR, "Reconnecting", 0));
    }

    /** Sprite 1: a 5 by 5 square, yellow with a red centre. */
    private static byte[] sprites()
    {
        DataReader msg = header(50);
        msg.writeShort((short)1);
        msg.writeShort((short)1);
        msg.writeShort((short)2);
        msg.writeInt(0xFFFFFF00);
        msg.writeInt(0xFFFF0000);
        for(int i = 0; i < 4; i++)
            msg.writeShort((short)2);
        for(int i = 0; i < 25; i++)
            msg.writeShort((short)(i == 12 ? 1 : 0));
        return done(msg);
    }

    /**
     * The first screen, the client's main bar: a title that sends the form when pressed or by
     * the # key, a numeric field (0 to 500, three digits), a text field, sprite 1, which the
     * 5 key presses to ask for bar 42, and a Send softkey.
     */
    private byte[] form()
    {
        DataReader bar = barHeader(MAIN_BAR, 1, 0, 4);
        widget(bar, 0, "Welcome", 0, 20, '#', 5, 0);
        widget(bar, 1, "", 24, 20);
        bar.writeInt(1);
        bar.writeShort((short)(0x8 | 0x40 | 0x80 | 0x1000));
        bar.writeInt(-8);
        bar.writeString("Clear");
        bar.writeShort((short)3);
        bar.writeShort((short)500);
        bar.writeShort((short)0);
        widget(bar, 1, "", 48, 20);
        bar.writeInt(2);
        bar.writeShort((short)0x200);
        bar.writeString("Your name");
        bar.writeShort((short)20);
        widget(bar, 0, "1", 72, 20, '5', 6, 3);
        DataReader submit = new DataReader();
        submit.writeInt(9);
        submit.writeInt(0);
        submit.writeShort((short)1);
        DataReader request = new DataReader();
        request.writeInt(42);
        request.writeByte((byte)0);
        bar.writeShort((short)2);
        entry(bar, 2, 0x02, 5, submit.toByteArray());
        entry(bar, 3, 0x03, 6, request.toByteArray());
        bar.writeByte((byte)1);
        bar.writeShort((short)5);
        bar.writeString("Send");
        return done(bar);
    }

    /** Answers the form's values with a screen that shows them and their sum. */
    private byte[] commandList(DataReader in)
    {
        int top = in.readInt();
        int link = in.readInt();
        in.readInt();
        in.readShort();
        int count = in.readShort();
        StringBuilder text = new StringBuilder();
        long sum = 0;
        for(int i = 0; i < count; i++)
        {
            int id = in.readByte();
            String value = in.readString();
            text.append(i == 0 ? "" : ", ").append(id).append('=').append(value);
            try
            {
                sum += Long.parseLong(value);
            } catch(NumberFormatException e)
            {
                // not a number: shown, not added
            }
        }
        note("command list " + top + " link " + link + ": " + text);
        return screen(link, text + " sum " + sum, 1);
    }

    private byte[] screen(int id, String label, int flags)
    {
        DataReader bar = barHeader(id, flags, 0, 1);
        widget(bar, 0, label, 0, 40);
        bar.writeShort((short)0);
        bar.writeByte((byte)0);
        return done(bar);
    }

    /** A bar's header; its width and height are 0, the client's screen size. */
    private static DataReader barHeader(int id, int flags, int layer, int widgets)
    {
        DataReader bar = header(3);
        bar.writeInt(id);
        bar.writeByte((byte)flags);
        bar.writeShort((short)id);
        bar.writeByte((byte)layer);
        bar.writeByte((byte)0);
        for(int i = 0; i < 4; i++)
            bar.writeShort((short)0);
        bar.writeByte((byte)3);
        bar.writeByte((byte)2);
        bar.writeShort((short)widgets);
        return bar;
    }

    private static void widget(DataReader bar, int kind, String label, int y, int height)
    {
        widget(bar, kind, label, y, height, -1, 0, 0);
    }

    /** A widget; acting on it, or pressing its button (-1 for none), runs the entries for key. */
    private static void widget(DataReader bar, int kind, String label, int y, int height, int button, int key, int style)
    {
        bar.writeByte((byte)kind);
        bar.writeString(label);
        bar.writeByte((byte)0);
        bar.writeShort((short)0);
        bar.writeShort((short)y);
        bar.writeShort((short)200);
        bar.writeShort((short)height);
        bar.writeByte((byte)style);
        bar.writeByte((byte)2);
        bar.writeByte((byte)4);
        bar.writeShort((short)button);
        bar.writeShort((short)key);
        bar.writeShort((short)0);
    }

    /** An entry: the key (a widget's or a softkey's) runs the opcode with the payload. */
    private static void entry(DataReader bar, int index, int opcode, int key, byte[] payload)
    {
        bar.writeByte((byte)index);
        bar.writeByte((byte)opcode);
        bar.writeShort((short)key);
        bar.writeShort((short)payload.length);
        for(byte b : payload)
            bar.writeByte(b);
    }

    private static DataReader header(int command)
    {
        DataReader frame = new DataReader(64);
        frame.writeShort((short)0);
        frame.writeByte((byte)command);
        return frame;
    }

    private static byte[] frame(int command)
    {
        return done(header(command));
    }

    private static byte[] done(DataReader frame)
    {
        return DataReader.toFrame(frame);
    }
}
