package unnamed;

/** Helpers on dirty rectangles held as int[6]: x, y, width, height, right, bottom. */
public final class TextListener
{
    private TextListener()
    {
    }

    public static void setRect(int[] rect, int x, int y, int w, int h)
    {
        rect[0] = x;
        rect[1] = y;
        rect[2] = w;
        rect[3] = h;
        // Right and bottom are kept in step with x, y, w and h here, and union reads them, so
        // writing rect[0] to rect[3] directly would leave them stale.
        rect[4] = x + w;
        rect[5] = y + h;
    }

    /** Puts the union of a and b into out. */
    public static void union(int[] a, int[] b, int[] out)
    {
        // A rectangle with no width or height counts as empty, so the union is the other one
        // unchanged, even if it is empty too.
        if(a[2] <= 0 || a[3] <= 0)
        {
            copyRect(b, out);
            return;
        }
        if(b[2] <= 0 || b[3] <= 0)
        {
            copyRect(a, out);
            return;
        }
        int x = Math.min(a[0], b[0]);
        int y = Math.min(a[1], b[1]);
        setRect(out, x, y, Math.max(a[4], b[4]) - x, Math.max(a[5], b[5]) - y);
    }

    public static void copyRect(int[] from, int[] to)
    {
        System.arraycopy(from, 0, to, 0, 6);
    }
}
