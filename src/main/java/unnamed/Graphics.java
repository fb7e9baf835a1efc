package unnamed;

import javax.microedition.lcdui.Image;

/**
 * The client's own renderer: draws into an int[] of ARGB pixels, with a clip, sprites
 * from the cache, and the slide and fade transitions that blend the saved frame with the new one.
 */
public final class Graphics
{
    private final int width;
    private final int height;
    private final int[] pixels;
    private final int[][] sprites;
    private final Environment reporter;
    private int[] saved;
    private int[] output;
    private int clipX, clipY, clipRight, clipBottom;
    private int fade = 256;

    public Graphics(int width, int height, int[][] sprites, Environment reporter)
    {
        this(width, height, sprites, reporter, null);
    }

    /** Reuses the previous renderer's pixels when they are large enough. */
    public Graphics(int width, int height, int[][] sprites, Environment reporter, Graphics previous)
    {
        this.width = width;
        this.height = height;
        this.sprites = sprites;
        this.reporter = reporter;
        if(previous != null && previous.pixels.length >= width * height)
            pixels = previous.pixels;
        else
            pixels = new int[Math.max(width * height, 1)];
        output = pixels;
        swap();
    }

    public final int getWidth()
    {
        return width;
    }

    public final int getHeight()
    {
        return height;
    }

    /** The frame to show: the drawing itself, or the blend of a running transition. */
    public final int[] getPixels()
    {
        return output;
    }

    public final int getPixelOffset()
    {
        return 0;
    }

    /** Back to drawing on the whole surface. */
    public final void swap()
    {
        setClip(0, 0, width, height);
    }

    public final void setClip(int x, int y, int w, int h)
    {
        clipX = Math.max(x, 0);
        clipY = Math.max(y, 0);
        clipRight = Math.min(x + w, width);
        clipBottom = Math.min(y + h, height);
    }

    /** Keeps the current frame as the one a transition starts from. */
    public final void pushState()
    {
        if(saved == null || saved.length != pixels.length)
            saved = new int[pixels.length];
        System.arraycopy(pixels, 0, saved, 0, pixels.length);
    }

    /** Ends a transition: the drawing is shown as it is. */
    public final void reset()
    {
        output = pixels;
        fade = 256;
    }

    private int[] blendBuffer()
    {
        if(output == pixels)
            output = new int[pixels.length];
        return output;
    }

    /** The new frame comes in from the right, pos pixels of the old one still showing. */
    public final void slideLeft(int step, int pos)
    {
        slide(pos, true);
    }

    public final void slideRight(int step, int pos)
    {
        slide(pos, false);
    }

    private void slide(int pos, boolean left)
    {
        if(saved == null)
            return;
        int[] out = blendBuffer();
        pos = Math.max(0, Math.min(pos, width));
        for(int y = 0; y < height; y++)
        {
            int row = y * width;
            for(int x = 0; x < width; x++)
            {
                int fromOld = left ? x + width - pos : x - (width - pos);
                if(left ? x < pos : x >= width - pos)
                    out[row + x] = saved[row + fromOld];
                else
                    out[row + x] = pixels[row + (left ? x - pos : x + pos)];
            }
        }
    }

    /** The weight of the old frame in the next blend, out of 256. */
    public final void setFade(int level)
    {
        fade = level;
    }

    /** Blends the old frame (fade) and the new one (level) into the shown frame. */
    public final void setLevel(int level)
    {
        if(saved == null)
            return;
        int[] out = blendBuffer();
        for(int i = 0; i < pixels.length; i++)
            out[i] = mix(saved[i], fade, pixels[i], level);
    }

    private static int mix(int a, int wa, int b, int wb)
    {
        int r = (((a >> 16) & 0xFF) * wa + ((b >> 16) & 0xFF) * wb) >> 8;
        int g = (((a >> 8) & 0xFF) * wa + ((b >> 8) & 0xFF) * wb) >> 8;
        int bl = ((a & 0xFF) * wa + (b & 0xFF) * wb) >> 8;
        return 0xFF000000 | (Math.min(r, 255) << 16) | (Math.min(g, 255) << 8) | Math.min(bl, 255);
    }

    public final void clearLayer()
    {
        fillRect(0, 0, width, height, 0xFF000000);
    }

    /** Moves the rows of a block up by dy. */
    public final void copyRows(int x, int y, int w, int h, int dy)
    {
        for(int row = 0; row < h; row++)
            moveRow(x, y + row, y + row - dy, w);
    }

    /** Moves the rows of a block down by dy. */
    public final void fillRows(int x, int y, int w, int h, int dy)
    {
        for(int row = h; --row >= 0; )
            moveRow(x, y + row, y + row + dy, w);
    }

    private void moveRow(int x, int from, int to, int w)
    {
        if(from < 0 || to < 0 || from >= height || to >= height)
            return;
        int x0 = Math.max(x, 0);
        int n = Math.min(x + w, width) - x0;
        if(n > 0)
            System.arraycopy(pixels, from * width + x0, pixels, to * width + x0, n);
    }

    /** Fills a rectangle in the clip; a colour with alpha below 255 is blended. */
    public final void fillRect(int x, int y, int w, int h, int color)
    {
        int x0 = Math.max(x, clipX), y0 = Math.max(y, clipY);
        int x1 = Math.min(x + w, clipRight), y1 = Math.min(y + h, clipBottom);
        int alpha = (color >>> 24) + 1;
        for(int py = y0; py < y1; py++)
        {
            for(int px = x0; px < x1; px++)
            {
                int i = py * width + px;
                pixels[i] = alpha >= 256 ? color : mix(pixels[i], 256 - alpha, color, alpha);
            }
        }
    }

    public final void drawVerticalLine(int x, int y, int h, int color)
    {
        fillRect(x, y, 1, h, color);
    }

    /** Copies rows of w pixels from src into the clip; with alpha, transparent ones are skipped. */
    public final void blit(int x, int y, int[] src, int offset, int w, int h, boolean alpha)
    {
        for(int row = 0; row < h; row++)
        {
            int py = y + row;
            if(py < clipY || py >= clipBottom)
                continue;
            for(int col = 0; col < w; col++)
            {
                int px = x + col;
                int c = src[offset + row * w + col];
                if(px >= clipX && px < clipRight && (!alpha || (c >>> 24) != 0))
                    pixels[py * width + px] = c;
            }
        }
    }

    /** Draws a cached sprite with its anchor at x, y. */
    public final void drawSprite(int id, int x, int y)
    {
        int[] sprite = id >= 0 && id < sprites.length ? sprites[id] : null;
        if(sprite == null)
        {
            reporter.logError((short)4, (short)22, String.valueOf(id));
            return;
        }
        int left = sprite[0], top = sprite[1];
        blit(x - left, y - top, sprite, 4, left + sprite[2] + 1, top + sprite[3] + 1, true);
    }

    /**
     * Draws one line of text in the platform's font, in the given colour; smooth edges in high
     * quality. The scratch buffer is used for the glyphs where it is large enough.
     */
    public final void drawText(String text, int x, int y, int color, CharWidths font, boolean smooth, int[] scratch)
    {
        int w = font.stringWidth(text);
        int h = font.height;
        if(w <= 0 || h <= 0)
            return;
        Image image = Image.createImage(w, h);
        javax.microedition.lcdui.Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        g.setColor(0xFFFFFF);
        g.setFont(font.font);
        g.drawString(text, 0, 0, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
        int[] mask = scratch.length >= w * h ? scratch : new int[w * h];
        image.getRGB(mask, 0, w, 0, 0, w, h);
        for(int i = 0; i < w * h; i++)
        {
            int level = mask[i] & 0xFF;
            if(!smooth)
                level = level < 128 ? 0 : 255;
            mask[i] = level == 0 ? 0 : (level << 24) | (color & 0xFFFFFF);
        }
        for(int row = 0; row < h; row++)
        {
            for(int col = 0; col < w; col++)
            {
                int c = mask[row * w + col];
                if(c != 0)
                    fillRect(x + col, y + row, 1, 1, c);
            }
        }
    }
}
