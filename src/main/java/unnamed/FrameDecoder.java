package unnamed;

/**
 * Decodes run-length frames: a short count of frames, then for each a short width, a short
 * height, a short count of runs and the runs, each a short length and an int ARGB colour.
 */
public final class FrameDecoder
{
    private final Environment reporter;

    public FrameDecoder(Environment reporter)
    {
        this.reporter = reporter;
    }

    /**
     * Draws frame frameId at x, y, cut to width and height where they are given; flags bit 1
     * leaves transparent pixels out. A slow reader skips padding bytes after each run.
     */
    public final boolean decode(byte[] data, int frameId, int x, int y, int width, int height, int flags, boolean slowReader, int slowReaderPadding, Graphics g)
    {
        DataReader in = new DataReader(data);
        int frames = in.readShort();
        if(frameId < 0 || frameId >= frames)
        {
            reporter.logErrorWithValue((short)3, (short)57, "frame", frameId);
            return false;
        }
        for(int f = 0; ; f++)
        {
            int w = in.readShort();
            int h = in.readShort();
            int runs = in.readShort();
            int[] pixels = f == frameId ? new int[w * h] : null;
            int at = 0;
            for(int r = 0; r < runs; r++)
            {
                int length = in.readShort();
                int color = in.readInt();
                if(slowReader)
                    in.readFully(new byte[slowReaderPadding]);
                for(int i = 0; pixels != null && i < length && at < pixels.length; i++)
                    pixels[at++] = color;
            }
            if(pixels != null)
            {
                g.setClip(x, y, width > 0 ? width : w, height > 0 ? height : h);
                g.blit(x, y, pixels, 0, w, h, (flags & 1) == 1);
                g.swap();
                return at == pixels.length;
            }
        }
    }
}
