package unnamed;

/** Helpers on dirty rectangles held as int[6]: x, y, width, height, right, bottom. */
public final class TextListener
{
    private TextListener()
    {
    }

    public static void fillRect(int[] rect, int x, int y, int w, int h)
    {
        rect[0] = x;
        rect[1] = y;
        rect[2] = w;
        rect[3] = h;
        rect[4] = x + w;
        rect[5] = y + h;
    }

    /** Puts the union of a and b into out. */
    public static void blend(int[] a, int[] b, int[] out)
    {
        if(a[2] <= 0 || a[3] <= 0)
        {
            copyPixels(b, out);
            return;
        }
        if(b[2] <= 0 || b[3] <= 0)
        {
            copyPixels(a, out);
            return;
        }
        int x = Math.min(a[0], b[0]);
        int y = Math.min(a[1], b[1]);
        fillRect(out, x, y, Math.max(a[4], b[4]) - x, Math.max(a[5], b[5]) - y);
    }

    public static void copyPixels(int[] from, int[] to)
    {
        System.arraycopy(from, 0, to, 0, 6);
    }
}
