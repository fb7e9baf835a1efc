/*
 * A big-endian byte buffer used both to build messages and to parse them: writes append at length,
 * growing the array through ensure, while reads advance a separate position and throw
 * ArrayIndexOutOfBoundsException once they would pass length. The static helpers turn a built
 * message into a length-prefixed frame and read shorts and ints at fixed offsets of raw arrays.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

/** A growable big-endian byte buffer, written at its end and read from its position. */
public final class DataReader
{
    /**
     * May be longer than length; the bytes past length are spare capacity and are never read or
     * copied out.
     */
    private byte[] data;
    private int length = 0;
    private int position = 0;

    public DataReader()
    {
        this(32);
    }

    public DataReader(int capacity)
    {
        // A zero or negative capacity still yields a one-byte array.
        data = new byte[Math.max(capacity, 1)];
    }

    /** Reads a received frame. */
    public DataReader(byte[] bytes)
    {
        // The array is kept, not copied, and reading starts at its first byte.
        data = bytes;
        length = bytes.length;
    }

    private void ensure(int more)
    {
        if(length + more > data.length)
        {
            // Grows to the larger of double the capacity and the exact need: capacity 32, length
            // 30, more 8 gives 64.
            byte[] grown = new byte[Math.max(data.length * 2, length + more)];
            System.arraycopy(data, 0, grown, 0, length);
            data = grown;
        }
    }

    public final void writeByte(byte value)
    {
        ensure(1);
        data[length++] = value;
    }

    public final void writeBoolean(boolean value)
    {
        writeByte((byte)(value ? 1 : 0));
    }

    public final void writeShort(short value)
    {
        // High byte first; 0x1234 is written as 0x12 then 0x34.
        writeByte((byte)(value >> 8));
        writeByte((byte)value);
    }

    public final void writeInt(int value)
    {
        writeShort((short)(value >> 16));
        writeShort((short)value);
    }

    public final void writeLong(long value)
    {
        writeInt((int)(value >> 32));
        writeInt((int)value);
    }

    /** A string as its UTF-8 length in a short, then the bytes. */
    public final void writeString(String value)
    {
        byte[] bytes = utf8(value);
        // The prefix counts UTF-8 bytes, not characters; readString reads it unsigned, so lengths
        // up to 65535 come back intact.
        writeShort((short)bytes.length);
        ensure(bytes.length);
        System.arraycopy(bytes, 0, data, length, bytes.length);
        length += bytes.length;
    }

    /** Appends what the other buffer has left to read. */
    public final void append(DataReader other)
    {
        int n = other.remaining();
        ensure(n);
        System.arraycopy(other.data, other.position, data, length, n);
        length += n;
        // The other buffer is consumed, so its bytes cannot be appended a second time.
        other.position += n;
    }

    public final byte readByte()
    {
        // Bounded by length rather than the array size, so spare capacity is never read.
        if(position >= length)
            throw new ArrayIndexOutOfBoundsException("end of data");
        return data[position++];
    }

    public final boolean readBoolean()
    {
        return readByte() != 0;
    }

    /** A palette index: one unsigned byte. */
    public final int readColorIndex()
    {
        return readByte() & 0xFF;
    }

    public final short readShort()
    {
        // Java evaluates the two reads left to right, so the first byte becomes the high one; the
        // masks stop sign extension.
        return (short)(((readByte() & 0xFF) << 8) | (readByte() & 0xFF));
    }

    public final int readUnsignedShort()
    {
        return readShort() & 0xFFFF;
    }

    public final int readInt()
    {
        // The high short keeps its sign for the upper half, and the low half is unsigned so it
        // cannot fill those bits: FF FF FF FE reads as -2.
        return (readShort() << 16) | readUnsignedShort();
    }

    public final long readLong()
    {
        // The low int is masked so its sign does not spread into the upper 32 bits.
        return ((long)readInt() << 32) | (readInt() & 0xFFFFFFFFL);
    }

    public final String readString()
    {
        // readFully throws before any decoding when fewer bytes remain than the prefix claims.
        byte[] bytes = new byte[readUnsignedShort()];
        readFully(bytes);
        try
        {
            return new String(bytes, "UTF-8");
        } catch(UnsupportedEncodingException e)
        {
            return new String(bytes);
        }
    }

    public final void readFully(byte[] out)
    {
        // The whole length is checked first, so a short buffer leaves position unmoved.
        if(out.length > remaining())
            throw new ArrayIndexOutOfBoundsException("end of data");
        System.arraycopy(data, position, out, 0, out.length);
        position += out.length;
    }

    public final int position()
    {
        return position;
    }

    public final int remaining()
    {
        return length - position;
    }

    public final void rewind()
    {
        // Only the read cursor moves back; the written bytes stay, so a message just built can be
        // read from its start.
        position = 0;
    }

    public final byte[] toByteArray()
    {
        byte[] out = new byte[length];
        System.arraycopy(data, 0, out, 0, length);
        return out;
    }

    /**
     * A message as it goes on the wire: written after a short 0, which becomes the length of
     * what follows (the command byte and its body).
     */
    public static byte[] toFrame(DataReader msg)
    {
        byte[] frame = msg.toByteArray();
        // The prefix excludes its own two bytes: a message of a placeholder short, a command byte
        // and 3 body bytes is 6 bytes and gets 4. The message must begin with those two
        // placeholder bytes, which are overwritten.
        int length = frame.length - 2;
        frame[0] = (byte)(length >> 8);
        frame[1] = (byte)length;
        return frame;
    }

    public static short readShortAt(byte[] bytes, int offset)
    {
        // Decodes like readShort but at a fixed offset, moving no position.
        return (short)(((bytes[offset] & 0xFF) << 8) | (bytes[offset + 1] & 0xFF));
    }

    public static int readIntAt(byte[] bytes, int offset)
    {
        // The low short is masked so its sign cannot reach the upper half.
        return (readShortAt(bytes, offset) << 16) | (readShortAt(bytes, offset + 2) & 0xFFFF);
    }

    /** The text as it is sent: a missing text goes as an empty one. */
    public static String encodeString(String text)
    {
        // Gives writeString a string it can encode when the text is null.
        return text == null ? "" : text;
    }

    private static byte[] utf8(String value)
    {
        try
        {
            return value.getBytes("UTF-8");
        } catch(UnsupportedEncodingException e)
        {
            return value.getBytes();
        }
    }
}
