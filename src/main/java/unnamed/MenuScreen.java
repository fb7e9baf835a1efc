/*
 * Keeps a stack of menu bars with a parallel stack of their ids, and turns stack changes into
 * dirty rectangles that render later draws with an optional slide or fade. Callers push, pop and
 * replace bars through pushBar, popCurrentBar, offerBar and requestBar, and each of these keeps
 * barStack and indexStack aligned index by index. repaint and drawLayer only record dirty areas in
 * layers, clipRect and layerCount; render and the strip methods consume them and present frames
 * through applyTransition. Server messages change the palette, sprite cache, quality and special
 * bar ids, and updateDisplay reports the current stack and screen size back after a resize. Press,
 * drag and release events go to the bar under the touch point.
 */
package unnamed;

public final class MenuScreen implements Renderable, Tickable, CommandHandler, TimeoutListener
{
    /**
     * Holds 256 sprite slots filled by command 0x32; each entry is four bounds followed by one
     * colour per pixel, and the same array goes to every Graphics this class creates.
     */
    private final int[][] spriteCache;
    static final int TRANSITION_NONE = 0;
    static final int TRANSITION_FADE = 3;
    private static final int MAX_LAYERS = 3;
    /**
     * Colour table passed to every bar draw; entries 1 and 2 come from settings in the
     * constructor, and command 0x10 overwrites any entry by index.
     */
    private final int[] palette;
    /**
     * Bytes reserved before each dirty layer is drawn: 40000 in low quality, or four bytes per
     * screen pixel plus 10000 in high quality.
     */
    private int bufferLimit = 40000;
    private boolean transitioning = false;
    private int brightness = 0;
    /**
     * The screen size last reported to the server; updateDisplay compares it with the current size
     * to decide whether to resend the stack.
     */
    private int savedHeight, savedWidth;
    /**
     * The frame most recently handed to canvas.present(), with its start offset; clearPixels and
     * resize set it back to null and 0.
     */
    private int[] pixels = null;
    private int pixelOffset;
    private MenuListener listener;
    private final Environment reporter;
    private Graphics renderer = null;
    private boolean highQuality = false;
    private final int[] clipRect = new int[6]; // Bounds of all dirty layers
    /**
     * Up to MAX_LAYERS dirty rectangles, each laid out as x, y, width and height in slots 0 to 3;
     * only the first layerCount entries are live.
     */
    private final int[][] layers;
    private int layerCount = 0;
    private int transitionType = TRANSITION_NONE;
    /**
     * Set when an overlay is popped, so the next render redraws from the bottom of the stack and
     * clears behind opaque bars.
     */
    private boolean slidePending = false;
    private final GameSession inputHandler;
    private int dragCount;
    private boolean dragging = false;
    private int dragStartX;
    private int dragStartY;
    private int scrollY;
    private Bar activeBar;
    private long pressTime;
    private final Scene assets;
    /**
     * Parallel lists of bar ids and bars captured by updateDisplay; while savedBarList is
     * non-null, hasPending reports true and later updateDisplay calls resend this capture.
     */
    private IntStack savedOrder = null;
    private Transport savedBarList = null;
    /**
     * Becomes true on the first push of a bar with a non-zero id; updateDisplay does nothing until
     * then.
     */
    private boolean interacted = false;
    private boolean sizeKnown = false;
    private int screenHeight;
    /**
     * indexStack and barStack always change together, so the id at position x belongs to the bar
     * at position x.
     */
    private final IntStack indexStack = new IntStack();
    private final Transport barStack = new Transport();
    private int screenWidth;
    private final long startTime = System.currentTimeMillis();
    /**
     * Allocated lazily by getBuffer with bufferLength ints and dropped whenever command 0x26
     * changes that length.
     */
    private int[] bufferInts;
    private int bufferLength = 0;
    private final int[] tmpRect = new int[6];
    private final Callback timer;
    private final GameSession session;
    private final Surface canvas;
    private boolean menuMode = false;
    /**
     * A bar id asked for by requestBar but not yet loaded, with its transition and the timer id;
     * offerBar shows the bar when it arrives.
     */
    private Integer pendingId = null;
    private int pendingTransition = TRANSITION_NONE;
    private Integer timeoutId = null;
    private int fadeSteps = 0;
    /**
     * Default ids for the main, reconnecting, lost and exit bars; command 0x34 replaces all four.
     */
    private int mainBarId = 0x65;
    private int reconnectingBarId = 0x10009;
    private int lostBarId = 0x10008;
    private int exitBarId = 0x1000b;
    /**
     * Set when updateDisplay captured the stack but could not send it yet; the next non-client
     * pushBar adds its bar to the capture and sends it.
     */
    private boolean pendingMenu = false;
    /**
     * Builds three empty dirty rectangles, sets up the palette from settings with fixed fallbacks,
     * and creates the first renderer. resize(false) always builds a Graphics here because renderer
     * is still null, and the updateDisplay it calls returns at once because interacted is still
     * false.
     */
    public MenuScreen(Environment reporter, Scene assets,
                      Surface canvas, GameSession inputHandler,
                      Callback timer, GameSession session, Resources settings)
    {
        this.layers = new int[MAX_LAYERS][];
        int i = layers.length;
        while (--i >= 0) {
            layers[i] = new int[6];
        }
        this.reporter = reporter;
        this.canvas = canvas;
        this.assets = assets;
        this.inputHandler = inputHandler;
        this.timer = timer;
        this.session = session;
        // Load palette colors from settings
        Integer cursorRegColor = settings.getNumber(27);
        Integer cursorHighColor = settings.getNumber(28);
        palette = new int[256];
        palette[0] = 2;
        palette[1] = cursorRegColor == null ? 0xFF000000 : cursorRegColor.intValue();
        palette[2] = cursorHighColor == null ? 0xFFFFFFFF : cursorHighColor.intValue();
        palette[255] = 0x9D000000;
        this.spriteCache = new int[256][];
        this.screenHeight = canvas.getHeight();
        this.screenWidth = canvas.getWidth();
        savedHeight = screenHeight;
        savedWidth = screenWidth;
        resize(false);
    }
    /**
     * Clears the pending bar request.
     */
    public final void resetPending()
    {
        pendingId = null;
        timeoutId = null;
        pendingTransition = TRANSITION_NONE;
    }
    /**
     * Clears the pending bar request.
     */
    public final void clearAllPending()
    {
        pendingId = null;
        pendingTransition = TRANSITION_NONE;
        timeoutId = null;
    }
    /**
     * Marks the whole screen for repainting.
     */
    public final void refreshView()
    {
        repaint(TRANSITION_NONE);
    }
    /**
     * Updates the first bar with the given id that lies above the target bar.
     */
    public final void updateBarAt(Bar targetBar, int barId, byte itemIndex, byte[] data)
    {
        // indexOfStackBar returns the stack size for a bar not on the stack, so the loop then runs
        // zero times. Example: with the target at index 1 of four bars, only indices 2 and 3 are
        // checked, and only the lowest match is updated.
        int headIndex = indexOfStackBar(targetBar);
        for(int x = headIndex + 1; x < barStack.size(); ++x)
        {
            if(barId == indexStack.get(x))
            {
                getBar(x).update(itemIndex, data);
                break;
            }
        }
    }

    /**
     * Only queues a dirty rectangle with no transition; the pixels change on the next render.
     */
    final void drawRect(int x, int y, int w, int h)
    {
        drawLayer(x, y, w, h, TRANSITION_NONE);
    }

    /**
     * Sets the brightness level and passes it to the top bar.
     */
    public final void setBrightness(int level)
    {
        // The level is stored even with an empty stack so getBrightness returns it; a failure in
        // the bar is logged with code 14 and not rethrown.
        this.brightness = level;
        Bar topBar;
        if((topBar = topBar()) != null)
        {
            try {
                topBar.setBrightness(level);
            } catch(Exception exception)
            {
                reporter.logError((short)1, (short)14, exception.getMessage());
            }
        }
    }
    /**
     * Offsets the top bar.
     */
    public final void setBarOffset(int offset)
    {
        // Does nothing on an empty stack; exceptions from the bar are logged with code 111 and not
        // rethrown.
        Bar bar;
        if((bar = topBar()) != null)
        {

            try {
                bar.setOffset(offset);
            } catch(Exception exception)
            {
                reporter.logError((short)1, (short)111, exception.getMessage());
            }

        }
    }
    /**
     * A non-overlay bar replaces the current top bar, which popBar removes only if it is ready; an
     * overlay is stacked above the current top bar.
     */
    private void showBarChecked(int barId, Bar bar, int transition)
    {
        if(!bar.isOverlay())
        {
            popBar(false);
        }
        pushBar(barId, bar, transition);
    }
    /**
     * Check if high quality graphics mode is enabled.
     */
    final boolean isHighQuality()
    {
        return highQuality;
    }
    /**
     * Checks whether a bar request or saved menu state is pending.
     */
    public final boolean hasPending()
    {
        if(pendingId == null && savedBarList == null)
        {
            return false;
        }
        return true;
    }
    /**
     * Adds a dirty rectangle, keeping clipRect as the union of all of them. When all three slots
     * are full, the new rectangle and clipRect are merged into a single layer 0. Otherwise the new
     * rectangle is written to the next free slot and joined with the first existing layer whose
     * union with it is less than 1.2 times their summed areas. Example: two 10x10 rectangles side
     * by side give a 20x10 union of 200 < 240, so they merge; two at opposite corners of a 20x20
     * area give 400, so they stay separate.
     */
    private void drawLayer(int dirtyX, int dirtyY, int dirtyWidth, int dirtyHeight, int transition)
    {
        if(layerCount == layers.length)
        {
            // Layer 1 is used as scratch for the new rectangle before everything collapses into
            // layer 0.
            TextListener.setRect(layers[1], dirtyX, dirtyY, dirtyWidth, dirtyHeight);
            TextListener.union(clipRect, layers[1], layers[0]);
            TextListener.copyRect(layers[0], clipRect);
            layerCount = 1;
        } else
        {
            TextListener.setRect(layers[layerCount], dirtyX, dirtyY, dirtyWidth, dirtyHeight);
            boolean flag = false;
            if(layerCount == 0)
            {
                TextListener.copyRect(layers[0], clipRect);
            } else
            {
                TextListener.copyRect(clipRect, tmpRect);
                TextListener.union(tmpRect, layers[layerCount], clipRect);
                // Merge with an existing layer when the union is not much larger than both
                for(int i = 0; i < layerCount && !flag; ++i)
                {
                    TextListener.union(layers[i], layers[layerCount], tmpRect);
                    // Widths are in slot 2 and heights in slot 3, so each product is an area; the
                    // *6/5 allows 20 percent of wasted area before a merge is refused.
                    if(tmpRect[3] * tmpRect[2] < (layers[i][3] * layers[i][2] + layers[layerCount][3] * layers[layerCount][2]) * 6 / 5)
                    {
                        TextListener.copyRect(tmpRect, layers[i]);
                        flag = true;
                    }
                }
            }
            // After a merge, the slot at layerCount holds only scratch data and is overwritten by
            // the next call.
            if(!flag)
            {
                layerCount++;
            }
        }
        // Only the transition of the latest call is kept, and render applies it once to all
        // layers.
        transitionType = transition;
    }

    /**
     * Draws a bar into the bottom strip of an area, shifting the rest of the area up.
     */
    protected final void drawTopStrip(int x, int y, int width, int totalHeight, int[] passes, int stripHeight, Bar bar)
    {
        // Without passes, the rows are shifted once and the bar is drawn straight into the
        // renderer, clipped to the last stripHeight rows of the area.
        if(passes == null)
        {
            renderer.copyRows(x, y + stripHeight, width, totalHeight - stripHeight, stripHeight);
            renderer.swap();
            renderer.setClip(x, y + totalHeight - stripHeight, width, stripHeight);
            bar.draw(renderer, 0, 0, palette);
            flush();
            return;
        }
        // Reserves four bytes per strip pixel plus a 15000 byte margin before allocating the
        // offscreen strip.
        int bufferSize = (width * stripHeight) << 2;
        bufferSize += 15000;
        assets.reserve(bufferSize);
        Graphics strip = new Graphics(width, stripHeight, spriteCache, reporter);
        // The offsets make the strip's row 0 match the first row of the bottom strip of the area.
        bar.draw(strip, -x, -y - totalHeight + stripHeight, palette);
        int passY = 0;
        // Each pass shifts the area by passHeight rows and blits the next passHeight strip rows
        // from offset passY. Example: width 100 and passes {4, 4} blit from offsets 0 and 400;
        // when the passes add up to stripHeight, every strip row is shown exactly once.
        for(int i = 0; i < passes.length; i++)
        {
            int passHeight = passes[i];
            renderer.copyRows(x, y + passHeight, width, totalHeight - passHeight, passHeight);
            renderer.swap();
            renderer.blit(x, y + totalHeight - passHeight, strip.getPixels(), passY, width, passHeight, false);
            passY += width * passHeight;
            flush();
        }
    }
    /**
     * Mirror of drawTopStrip for the top of the area: the bar fills the first stripHeight rows,
     * and passes are applied from the last entry back to the first.
     */
    protected final void drawBottomStrip(int x, int y, int width, int totalHeight, int[] passes, int stripHeight, Bar bar)
    {
        if(passes == null)
        {
            renderer.fillRows(x, y, width, totalHeight - stripHeight, stripHeight);
            renderer.swap();
            renderer.setClip(x, y, width, stripHeight);
            bar.draw(renderer, 0, 0, palette);
            flush();
            return;
        }
        int bufferSize = (width * stripHeight) << 2;
        bufferSize += 15000;
        assets.reserve(bufferSize);
        Graphics strip = new Graphics(width, stripHeight, spriteCache, reporter);
        bar.draw(strip, -x, -y, palette);
        // passY starts past the end of the strip and moves back. Example: width 100, stripHeight
        // 8, passes {3, 5}: the first blit reads from offset 300 (rows 3 to 7) and the second from
        // offset 0 (rows 0 to 2).
        int passY = width * stripHeight;
        for(int i = passes.length; --i >= 0; )
        {
            int passHeight = passes[i];
            renderer.fillRows(x, y, width, totalHeight - passHeight, passHeight);
            passY -= width * passHeight;
            renderer.swap();
            renderer.blit(x, y, strip.getPixels(), passY, width, passHeight, false);
            flush();
        }
    }
    /**
     * Milliseconds since construction; the int cast wraps once the difference passes
     * Integer.MAX_VALUE, about 24.8 days.
     */
    final int elapsedMillis()
    {
        return (int)(System.currentTimeMillis() - startTime);
    }
    final int[] getBuffer()
    {
        // Reserves four bytes per int before allocating, then returns the same array until command
        // 0x26 sets a new length.
        if(bufferInts == null)
        {
            int bytesNeeded = bufferLength << 2;
            assets.reserve(bytesNeeded);
            bufferInts = new int[bufferLength];
        }
        return bufferInts;
    }
    /**
     * Creates a full-width widget whose height is the font's line height, placed on the last rows
     * of the canvas.
     */
    private Widget buildButton(String label, int metricsId, short buttonKey, short key, byte anchor)
    {
        CharWidths metrics = assets.metrics(metricsId);
        short buttonHeight = metrics.height;
        int buttonY = canvas.getHeight() - buttonHeight;

        Widget button = new Widget(label, metricsId, 0, buttonY,
                canvas.getWidth(), buttonHeight);
        button.setStyle(2);
        button.setAnchor(anchor);
        button.buttonId = buttonKey;
        button.setKey(key);
        return button;
    }

    /**
     * Rebuilds the renderer when the canvas size differs from the last known one and returns true,
     * or returns false when nothing changed. updateDisplay passes true so that it is not called
     * back from here.
     */
    private boolean resize(boolean skipUpdate)
    {
        int newHeight = canvas.getHeight();
        int newWidth = canvas.getWidth();

        // First-time initialization
        if(interacted && !sizeKnown)
        {
            // Records the size at the first resize after interaction as the last reported size, so
            // later comparisons start from it.
            sizeKnown = true;
            savedWidth = newWidth;
            savedHeight = newHeight;
        }

        // Skip if dimensions haven't changed
        if(renderer != null && screenHeight == newHeight && screenWidth == newWidth)
        {
            return false;
        }

        int pixelCount = newHeight * newWidth;
        screenHeight = newHeight;
        screenWidth = newWidth;
        // A renderer whose pixel array is too small is released before the reserve, so its memory
        // is not counted on top of the new screen.
        if(renderer != null && renderer.getPixels().length < pixelCount)
        {
            renderer = null;
            assets.reserve(pixelCount << 2);
        }
        pixels = null;
        pixelOffset = 0;
        renderer = new Graphics(screenWidth, screenHeight, spriteCache, reporter, renderer);
        if(!skipUpdate)
        {
            updateDisplay(false);
        }
        if(highQuality)
        {
            // Example: a 240x320 screen gives 76800 * 4 + 10000 = 317200 bytes per layer.
            bufferLimit = pixelCount << 2;
            bufferLimit += 10000;
        }
        return true;
    }
    /**
     * Builds, but does not push, a full-screen bar: an empty top-half panel and, when font 1
     * exists, a four-line title area with the given labels as options, plus two default entries
     * with keys 1 and 2.
     */
    private Bar buildDialog(String title, String[] labels)
    {
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        Bar dialog = new Bar(0, 0, width, height, this);
        dialog.setStyle(2);
        dialog.setMargin(1);
        dialog.setBorder(1);
        dialog.setSpacing(1);
        dialog.setAlign(1);
        Widget panel = new Widget(null, 0, 0, 0, width, height / 2);
        panel.priority = 101;
        dialog.addWidget(panel);
        CharWidths metrics = assets.metrics(1);
        if(metrics != null)
        {
            short textHeight = metrics.height;
            Widget titleWidget = new Widget(title, 1, 0, height / 2, width, textHeight << 2);
            titleWidget.setStyle(2);
            titleWidget.options = labels;
            titleWidget.setAnchor((short)2);
            dialog.addWidget(titleWidget);
        }
        for(int i = 0; i < 2; i++)
        {
            dialog.addEntry(i, (byte)0, (short)(i + 1), null);
        }
        return dialog;
    }

    /**
     * Shows a full-screen message with a softkey to exit or, given help data, to open help.
     */
    public final void showDialog(String text, String helpData)
    {
        // The text area leaves three lines of font height free at the bottom for the softkey
        // button.
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        Bar bar = new Bar(0, 0, width, height, this);
        bar.setStyle(1);
        bar.setMargin(1);
        bar.setBorder(1);
        bar.setSpacing(1);
        bar.setAlign(1);
        // pushBar lifts a keepOnTop bar off and puts it back above any bar pushed later, so this
        // message stays visible.
        bar.keepOnTop = true;
        CharWidths metrics = assets.metrics(1);
        if(metrics != null)
        {
            short textHeight = metrics.height;
            Widget textWidget = new Widget(text, 1, 0, 0, width, height - textHeight * 3);
            textWidget.setStyle(2);
            textWidget.setAnchor((short)0);
            bar.addWidget(textWidget);
        }
        bar.addEntry(0, (byte)0, (short)1, null);
        byte softkeyFont;
        // Without a softkey font only entry 0 is added and no button is shown.
        if((softkeyFont = assets.getSoftkeyFont()) != -1)
        {
            Widget button;
            if(helpData == null)
            {
                button = buildButton("Press * to exit", softkeyFont, (short)42, (short)1, (byte)2);
                bar.addEntry(0, (byte)1, (short)1, null);
            } else
            {
                button = buildButton("Press * for help", softkeyFont, (short)42, (short)1, (byte)2);
                // The help entry carries the help data as a string followed by a true flag.
                DataReader payload = new DataReader();
                payload.writeString(helpData);
                payload.writeBoolean(true);
                bar.addEntry(0, (byte)6, (short)1, payload.toByteArray());
            }
            bar.addWidget(button);
        }
        // Id 98 is one of the ids isClientBar excludes, so updateDisplay never reports this bar.
        pushBar(98, bar, TRANSITION_NONE);
    }

    /**
     * Shows the upgrade prompt with download and exit choices.
     */
    public final void showUpgradeDialog(String downloadUrl, short downloadKey, short exitKey)
    {
        Bar bar = buildDialog("A new version\nis available,\nclick to upgrade", null);
        byte softkeyFont;
        if((softkeyFont = assets.getSoftkeyFont()) != -1)
        {
            DataReader payload = new DataReader();
            payload.writeString(downloadUrl);
            payload.writeBoolean(true);
            bar.addEntry(0, (byte)6, (short)1, payload.toByteArray());
            bar.addEntry(1, (byte)1, (short)2, null);
            // A zero downloadKey puts "Download" on a single softkey instead of adding an
            // on-screen button; the exit button appears only for a non-zero exitKey.
            if(downloadKey == 0)
            {
                bar.setSoftkeyCount(1);
                bar.setSoftkey(0, (short)1, "Download", false);
            } else
            {
                bar.addWidget(buildButton("Download", softkeyFont, downloadKey, (short)1, (byte)0));
            }
            if(exitKey != 0)
            {
                bar.addWidget(buildButton("Exit", softkeyFont, exitKey, (short)2, (byte)1));
            }
        }
        // Pushed as id 102, another id that isClientBar excludes from reports to the server.
        pushBar(102, bar, TRANSITION_NONE);
    }

    /**
     * Removes the top entry from both stacks and hands control to the bar below. The previous
     * bar's bottom is read before and after removal, and restore runs only when popping an overlay
     * changed it and a redraw was asked for. Softkeys and the connection notice then go to the bar
     * that is now on top. Returns the removed bar, or null when the stack was empty; a redraw is
     * still queued in that case.
     */
    private Bar popCurrentBar(boolean redraw)
    {
        Bar top = topBar();
        int stackSize = barStack.size();
        Bar previous = stackSize >= 2 ? getBar(stackSize - 2) : null;
        int prevBottom = previous == null ? -1 : previous.getBottom();
        if(top != null)
        {
            barStack.removeAt(stackSize - 1);
            indexStack.removeAt(stackSize - 1);
            if(previous != null && top.isOverlay())
            {
                if(redraw && previous.getBottom() != prevBottom)
                {
                    previous.restore();
                }
                // Covered areas of lower bars must be redrawn, so the next render starts from
                // index 0.
                slidePending = true;
            }
        }
        if(redraw)
        {
            repaint(TRANSITION_NONE);
        }
        if(previous != null)
        {
            showSoftkeys(previous);
        }
        if(previous != null && session.getConnection() != null)
        {
            session.getConnection().notifyChanged(previous.getId());
        }
        return top;
    }

    /**
     * Pops the top bar if it is ready.
     */
    public final void popBar(boolean redraw)
    {
        // A bar that is not ready stays on the stack.
        if(topBar() != null && topBar().isReady())
        {
            popCurrentBar(redraw);
        }
    }

    /**
     * Pops the top bar if it has the given id and is ready.
     */
    public final boolean popIfCurrent(int barId)
    {
        // Succeeds only when the top id matches; otherwise returns false and leaves the stack
        // unchanged.
        if(topCommand() == barId && topBar().isReady())
        {
            popCurrentBar(true);
            return true;
        }
        return false;
    }

    /**
     * Reports the bar stack to the server after the screen size changes. Without force, it waits
     * for the size to settle and gives up while it keeps changing. It captures the ids and bars to
     * report, or reuses an earlier capture, drops back toward a waiting bar, shows a connection
     * bar again if one was on top, and then either sends message 51 or defers the send.
     */
    public final void updateDisplay(boolean force)
    {
        // Before the first interaction or before a size is recorded, there is nothing meaningful
        // to report.
        if(!interacted || !sizeKnown)
        {
            return;
        }
        if(!force)
        {
            if(!waitForResize())
            {
                return;
            }
        }
        resize(true);
        // Sending is deferred while the waiting screen shows without saved state
        boolean defer = isMainOrWaitingBar() && savedOrder == null;
        if(savedWidth != screenWidth || screenHeight != savedHeight || savedBarList != null)
        {
            // Use saved state if available, otherwise collect from current
            IntStack dataOut;
            Transport barOut;
            if(savedBarList == null)
            {
                // The main bar and client-side bars (ids 0, 98, 99, 100 and 102) are left out of
                // the capture.
                int headIndex = indexStack.size();
                barOut = new Transport(headIndex);
                dataOut = new IntStack(headIndex);
                for(int x = 0; x < headIndex; ++x)
                {
                    int k;
                    if((k = indexStack.get(x)) == mainBarId)
                    {
                        continue;
                    }
                    if(isClientBar(k))
                    {
                        continue;
                    }
                    barOut.add(barStack.get(x));
                    dataOut.push(k);
                }
            } else
            {
                barOut = savedBarList;
                dataOut = savedOrder;
            }
            int currentTop = topCommand();
            int replayBarId = -1;
            // Remember the connection bars to show again after re-creating the stack
            if(currentTop == lostBarId || currentTop == reconnectingBarId || currentTop == exitBarId)
            {
                replayBarId = currentTop;
            }
            Bar waitingBar = session.buildBar(25);
            // If the built bar is not on the stack, indexOfStackBar returns the size, so popTo
            // pops only the current top bar and repaints.
            popTo(waitingBar);
            repaint(TRANSITION_NONE);
            if(replayBarId != -1)
            {
                showBarById(replayBarId);
            }
            // The capture stays stored after sending, and only pushBar of a bar that is not ready
            // clears it, so a later call sends the same list again.
            this.savedOrder = dataOut;
            savedBarList = barOut;
            // Send menu state to server now, or defer if view is invalid
            if(defer || pendingMenu)
            {
                pendingMenu = true;
                return;
            }
            // Layout: header 51, width, height and item count as shorts, then for each item an int
            // id and a short line count followed by that many encoded strings; a null bar is sent
            // with a count of 0.
            int itemCount = savedOrder.size();
            DataReader msg = new DataReader(40);
            session.writeHeader((byte)51, msg);
            msg.writeShort((short)screenWidth);
            msg.writeShort((short)screenHeight);
            msg.writeShort((short)itemCount);
            for(int x = 0; x < itemCount; ++x)
            {
                msg.writeInt(savedOrder.get(x));
                Bar barToSend = (Bar)savedBarList.get(x);
                if(barToSend == null)
                {
                    msg.writeShort((short)0);
                    continue;
                }
                Transport labels = new Transport();
                barToSend.saveTo(labels, null);
                int lineCount = labels.size();
                msg.writeShort((short)lineCount);
                for(int i = 0; i < lineCount; ++i)
                {
                    String line = (String)labels.get(i);
                    msg.writeString(DataReader.encodeString(line));
                }
            }
            if(session.getConnection() != null)
            {
                session.getConnection().send(msg, (byte)51);
            }
            // The saved size is updated even when no connection exists and nothing was sent.
            savedWidth = screenWidth;
            savedHeight = screenHeight;
        }
    }
    /**
     * Lists ids that are excluded from the reported stack and that pushBar treats specially while
     * pendingMenu is set: 0, and the ids this class uses for its own dialogs, including 98, 100
     * and 102.
     */
    private static boolean isClientBar(int command)
    {
        if(command == 0)
            return true;
        if(command == 98)
            return true;
        if(command == 99)
            return true;
        if(command == 100)
            return true;
        if(command == 102)
            return true;
        return false;
    }

    public final void readBarUpdate(int barId, DataReader msg)
    {
        // Searches from the top down, so when several bars share the id, only the highest one
        // reads the update.
        for(int x = barStack.size(); --x >= 0; )
        {
            if(indexStack.get(x) == barId)
            {
                getBar(x).readUpdate(msg);
                break;
            }
        }
    }

    /**
     * Processes a command byte from the server.
     *
     * @param command Command code
     * @param data Additional data
     */
    public final void handleCommand(int command, DataReader data)
    {
        switch (command)
        {
            case 0x10: // SET_PALETTE - Update color palette
            {
                // Each pair's type is a palette index, so it must lie in 0 to 255 or the array
                // store throws.
                int count = data.readShort();
                for(int y = 0; y < count; y++)
                {
                    int type = data.readShort();
                    int color = data.readInt();
                    palette[type] = color;
                }
                return;
            }
            case 0x26: // SET_QUALITY - Update graphics quality
                // Only the low bit of the byte is the quality flag; bufferLimit is recomputed only
                // when the flag changes.
                boolean quality = (data.readByte() & 1) != 0;
                int bufferSize = data.readInt();
                if(this.highQuality != quality)
                {
                    this.highQuality = quality;
                    if(this.highQuality)
                    {
                        this.bufferLimit = this.screenHeight * this.screenWidth << 2;
                        this.bufferLimit += 10000;
                    } else
                    {
                        this.bufferLimit = 40000;
                    }
                }
                // An unchanged length keeps the existing buffer; a new length drops it so that the
                // next getBuffer allocates at the new size.
                if(bufferLength == bufferSize)
                {
                    return;
                }

                bufferLength = bufferSize;
                bufferInts = null;
                break;
            case 0x32: // REGISTER_SPRITES - Store sprite data in cache
                int remaining = data.readUnsignedShort();
                while(--remaining >= 0)
                {
                    int spriteId = data.readShort();
                    int colorCount = data.readShort();
                    int[] colors = new int[colorCount];
                    for(int i = 0; i < colorCount; ++i)
                    {
                        colors[i] = data.readInt();
                    }
                    int left = data.readShort();
                    int top = data.readShort();
                    int right = data.readShort();
                    int bottom = data.readShort();
                    // Example: left = right = 2 and top = bottom = 1 give 5 * 3 = 15 pixels,
                    // stored after the four bounds in 19 ints.
                    int size = (left + right + 1) * (top + bottom + 1);
                    if(size <= data.remaining())
                    {
                        int[] cached = new int[size + 4];
                        int idx = 0;
                        cached[idx++] = left;
                        cached[idx++] = top;
                        cached[idx++] = right;
                        cached[idx++] = bottom;
                        while(--size >= 0)
                        {
                            // Each pixel is a short index into this sprite's own colour list.
                            cached[idx++] = colors[data.readShort()];
                        }
                        spriteCache[spriteId] = cached;
                        continue;
                    }
                    // A sprite whose pixel count exceeds data.remaining() is not stored; an error
                    // with code 20 is reported and the loop moves on to the next entry.
                    reporter.reportError((short)2, (short)20);
                }
                break;
            case 0x34: // SET_BAR_IDS - The main, reconnecting, lost and exit bars
                // The four ids arrive in a fixed order: main, reconnecting, lost, exit.
                mainBarId = data.readInt();
                reconnectingBarId = data.readInt();
                lostBarId = data.readInt();
                exitBarId = data.readInt();
                break;

            default:
                reporter.reportError((short)2, (short)110);
                break;
        }
    }
    /**
     * Adds the message codes this screen handles.
     */
    public final void registerCommands(IntStack out)
    {
        // 16, 50, 38 and 52 are 0x10, 0x32, 0x26 and 0x34, the cases handleCommand accepts.
        out.push(16);
        out.push(50);
        out.push(38);
        out.push(52);
    }

    /**
     * Shows a bar that has arrived if it was requested, or replaces it where it is on the stack.
     */
    public final void offerBar(int id, Bar bar, boolean showNow, boolean replace)
    {
        boolean show = false;
        // A bar is shown when forced or when it is the one requestBar is waiting for.
        if(showNow || pendingId != null && pendingId.intValue() == id)
        {
            // The transition is read before resetPending clears it.
            int transition = pendingTransition;
            if(isMainOrWaitingBar())
            {
                resetPending();
                // The main bar is popped without repaint so the requested bar takes its place; a
                // waiting bar with id 100 is left under it.
                if(topCommand() == mainBarId)
                {
                    popCurrentBar(false);
                }
            }
            showBarChecked(id, bar, transition);
            show = true;
        }
        int at;
        // Otherwise an arriving bar replaces the first stack entry with the same id in place and
        // queues a full repaint.
        if(replace && !show && (at = indexStack.indexOf(id)) >= 0)
        {
            show = true;
            barStack.set(at, bar);
            repaint(TRANSITION_NONE);
        }
        if(show)
        {
            assets.findBar(id, false);
        }
    }
    public final void setListener(MenuListener listener)
    {
        this.listener = listener;
    }
    /**
     * Sets whether menu mode is active.
     */
    public final void setMenuMode(boolean enable)
    {
        // render and tick do nothing while menu mode is off; turning it on queues a full repaint
        // so the first frame is complete.
        this.menuMode = enable;
        if(enable)
        {
            repaint(TRANSITION_NONE);
        }
    }
    /**
     * Time-based callback for pending request timeouts.
     */
    public final void onTimeout(int timerId)
    {
        // Only the timer scheduled by requestBar is handled, and only by logging; the pending
        // request stays in place so a late offerBar can still show it. requestBar sets pendingId
        // and timeoutId together, and resetPending clears them together.
        if(timeoutId != null && timerId == timeoutId.intValue())
        {
            reporter.logError((short)3, (short)107, pendingId.toString());
            return;
        }

    }

    /**
     * Handles a release/click input event.
     */
    public final void handleRelease(int clickX, int clickY)
    {
        // Input counts only when the release lands on the same bar that took the press.
        if(activeBar != null && activeBar == findBarAt(clickY))
        {
            boolean dragged = dragging;
            // Drags released within 100 ms of the press get no final movement.
            if(dragging && System.currentTimeMillis() - pressTime >= 100L)
            {
                activeBar.drag(scrollY - clickY, 0, 1);
                // A quick swipe keeps scrolling
                if(System.currentTimeMillis() - pressTime < 500L)
                {
                    dragCount++;
                    // Example: dragStartY 300, release at 100 and dragCount 3 make dragCount 4 and
                    // velocity 200 / 4 = 50, giving drag(50, 0, 2) and then drag(25, 0, 4).
                    int velocity = (dragStartY - clickY) / dragCount;
                    activeBar.drag(velocity, 0, dragCount >> 1);
                    activeBar.drag(velocity >> 1, 0, dragCount);
                }
                scrollY = clickY;
            }
            activeBar.release(clickX, clickY, dragged);
        }
        dragging = false;
        activeBar = null;
    }
    /**
     * Returns the index of the topmost non-overlay bar.
     */
    private int findFirstNonOverlay()
    {
        // Walks down from the top while bars are overlays and stops at index 0. Example: [A,
        // overlay B, overlay C] returns 0, and a non-overlay top returns size - 1. It needs a
        // non-empty stack, which tick and render check before calling.
        Bar topBar = topBar();
        int x = barStack.size() - 1;
        for(; topBar.isOverlay() && x > 0; topBar = (Bar)barStack.get(--x));
        return x;
    }

    /**
     * Gets a Bar from the stack by index.
     */
    private Bar getBar(int index)
    {
        return (Bar)barStack.get(index);
    }

    /**
     * Walks the bars above the given one from the bottom up, and each bar that spans the current
     * limit (top < limit <= bottom) lowers the limit to its top, never below 0. Example: on a
     * 320-pixel screen, a bar at top 280 with height 40 gives 280. For a bar not on the stack, x
     * starts past the end and the result is screenHeight.
     */
    public final int getTopLimit(Bar bar)
    {
        int limit = screenHeight;
        int x = indexOfStackBar(bar) + 1;
        while(x > 0 && x < barStack.size() && limit > 0)
        {
            Bar b;
            int barBottom = (b = getBar(x++)).top + b.getHeight();
            if(barBottom >= limit && b.top < limit)
            {
                limit = Math.max(b.top, 0);
            }
        }
        return limit;
    }

    /**
     * Mirror of getTopLimit: each bar above that spans the current bottom raises it to that bar's
     * bottom, capped at screenHeight. Example: a bar at top 0 with height 30 gives 30; with none,
     * the result is 0.
     */
    public final int getBottomLimit(Bar bar)
    {
        int bottom = 0;
        int x = indexOfStackBar(bar) + 1;
        while(x > 0 && x < barStack.size() && bottom < screenHeight)
        {
            Bar b;

            int barBottom = (b = getBar(x++)).top + b.getHeight();
            if(b.top <= bottom && barBottom > bottom)
            {
                bottom = Math.min(screenHeight, barBottom);
            }
        }
        return bottom;
    }

    /**
     * Finds which bar contains a Y coordinate.
     */
    private Bar findBarAt(int yPos)
    {
        // Hit-tests from the top down through overlays and stops at the first non-overlay bar, so
        // bars hidden beneath it never take input; rows from top up to, but not including, bottom
        // count as inside.
        for(int x = barStack.size() - 1; x >= 0; x--)
        {
            Bar bar;
            if(yPos < (bar = getBar(x)).getBottom() && yPos >= bar.getTop())
            {
                return bar;
            }
            if(!bar.isOverlay())
            {
                break;
            }
        }
        return null;
    }

    /**
     * Gets the stack index of a bar, or the stack size if it is not there.
     */
    private int indexOfStackBar(Bar bar)
    {
        // Compares by identity; returning the size instead of -1 makes callers' loops that start
        // at the result plus one run zero times.
        for(int x = 0; x < barStack.size(); x++)
        {
            if(getBar(x) == bar)
            {
                return x;
            }
        }
        return barStack.size();
    }

    /**
     * Returns the id under which a bar is on the stack, or -1.
     */
    public final int indexOfBar(Bar targetBar)
    {
        // Searches from the top, so a bar stacked twice reports its highest id.
        for(int x = barStack.size() - 1; x >= 0; x--)
        {
            if(getBar(x) == targetBar)
            {
                return indexStack.get(x);
            }
        }
        return -1;
    }

    /**
     * Ticks all visible bars.
     */
    public final void tick()
    {
        if(!menuMode || barStack.isEmpty())
        {
            return;
        }

        int topIndex;
        // Only the topmost non-overlay bar and the overlays above it are ticked, each with the
        // same clock.
        for(topIndex = findFirstNonOverlay(); topIndex < barStack.size(); topIndex++)
        {
            getBar(topIndex).tick(elapsedMillis());
        }
    }

    private void repaint(int transition)
    {
        // Before the constructor creates the renderer, there is no screen size to mark.
        if(renderer == null)
            return;
        drawLayer(0, 0, renderer.getWidth(), renderer.getHeight(), transition);
    }

    /**
     * Shows the softkey labels of a bar.
     */
    private void showSoftkeys(Bar bar)
    {
        // Replaces the canvas softkeys with this bar's labels and actions.
        canvas.setOptions(bar.getLabels(), bar.getActions());
    }

    /**
     * Pushes a bar onto the stack and notes a change of the top bar.
     */
    private void moveBarToTop(Bar bar, int barId)
    {
        // Skips the push when the top id already equals barId, even if the bar object differs.
        if(topCommand() == barId)
        {
            return;
        }
        Bar previous = topBar();
        // The previous bar's bottom is recorded before the push, so restore runs only when
        // stacking an overlay changed it.
        int bottom = previous == null ? 0 : previous.getBottom();
        barStack.add(bar);
        indexStack.push(barId);
        if(bar.isOverlay() && previous != null && previous.getBottom() != bottom)
        {
            previous.restore();
        }
    }

    /**
     * Pushes a bar onto the menu stack and displays it.
     *
     * @param barId The menu identifier
     * @param bar The menu object to push
     * @param transition Visual transition effect
     */
    public final void pushBar(int barId, Bar bar, int transition)
    {
        // Pushes a bar and shows it. A ready bar is stacked on top, while any other bar replaces
        // the whole stack. A keepOnTop bar found on top is lifted off and put back above the new
        // bar, in which case no repaint or softkey change happens here. The connection is then
        // told the id of the top bar.
        Bar top;
        boolean clearSaved = true;
        if(pendingMenu)
        {
            // While a stack report is deferred, the main bar is ignored and client bars are shown
            // without dropping the capture.
            if(barId == mainBarId)
            {
                return;
            }
            if(isClientBar(barId))
            {
                clearSaved = false;
            } else
            {
                // Any other bar is appended to the capture and sent at once with
                // updateDisplay(true); the bar itself is not pushed here.
                savedOrder.push(barId);
                savedBarList.add(bar);
                pendingMenu = false;
                updateDisplay(true);
                return;
            }
        }
        if(barId != 0)
        {
            interacted = true;
        }
        if(bar.isReady())
        {
            top = topBar();
            int topId = topCommand();
            // A bar kept on top is taken off and put back above the new bar
            if(top != null && top.keepOnTop)
            {
                barStack.removeAt(barStack.size() - 1);
                indexStack.removeAt(indexStack.size() - 1);
            } else
            {
                top = null;
            }
            moveBarToTop(bar, barId);
            if(top == null)
            {
                if(!bar.isTransparent())
                {
                    // An opaque bar clears the rendered layer so nothing from the bars below shows
                    // through.
                    renderer.clearLayer();
                }
                repaint(TRANSITION_NONE);
                showSoftkeys(bar);
            } else
            {
                moveBarToTop(top, topId);
            }
        } else
        {
            if(clearSaved)
            {
                // Replacing the stack makes the captured state obsolete.
                this.savedOrder = null;
                savedBarList = null;
            }
            top = topBar();
            int topId = topCommand();
            if(top != null && !top.keepOnTop)
            {
                top = null;
            }
            barStack.clear();
            indexStack.clear();
            barStack.add(bar);
            indexStack.push(barId);
            if(top == null)
            {
                // The caller's transition is used only on this path, where the stack was replaced
                // and no keepOnTop bar was carried over.
                repaint(transition);
                showSoftkeys(bar);
            } else
            {
                moveBarToTop(top, topId);
            }
        }
        if(session.getConnection() != null)
        {
            top = topBar();
            session.getConnection().notifyChanged(top.getId());
        }
    }

    public final void showText(String text)
    {
        // Refreshes the text only while the waiting bar, id 100, is on top.
        if(topCommand() == 100)
        {
            showWaiting(text);
        }
    }

    public final void showWaiting(String text)
    {
        // The three labels show one, two and three dots, padded with spaces to the same length.
        String first = text + ".  ";
        String second = text + ".. ";
        String last = text + "...";
        Bar bar = buildDialog(last, new String[] {
                first, second, last
        });
        pushBar(100, bar, TRANSITION_NONE);
    }

    public final void showBarById(int command)
    {
        Bar bar;
        int barId;
        // Logs with code 21 and the hex id when the bar cannot be found, and does nothing when
        // that id is already on top.
        if((bar = assets.findBar(command, true)) == null)
        {
            reporter.logError((short)5, (short)21, Integer.toHexString(command));
            return;
        }

        if(topCommand() == (barId = command))
        {
            return;
        }

        // Bars that are not ready are not pushed here, only logged with code 130; requestBar and
        // offerBar handle bars that arrive later.
        if(bar.isReady())
        {
            pushBar(barId, bar, TRANSITION_NONE);
            return;
        }
        reporter.logError((short)3, (short)130, String.valueOf(command));
    }

    /**
     * Removes all bars from the stack until the specified bar is at the top, then pops it.
     */
    public final void popTo(Bar targetBar)
    {
        // Bars above the target are popped without repaint, then the target itself is popped with
        // one repaint. Example: with five bars and the target at index 2, two pops and then the
        // target leave two bars. For a target not on the stack, only the top bar is popped.
        int limit = indexOfStackBar(targetBar);
        for(int i = barStack.size() - 1; i > limit; i--)
        {
            popCurrentBar(false);
        }

        popCurrentBar(true);
    }

    /**
     * Returns the command ID at the top of the stack.
     *
     * @return The top command code, or -1 if stack is empty
     */
    public final int topCommand()
    {
        return indexStack.size() == 0?-1:indexStack.get(indexStack.size() - 1);
    }
    /**
     * Returns the top Bar object from the stack.
     *
     * @return The top Bar, or null if stack is empty
     */
    public final Bar topBar()
    {
        int size;
        return (size = barStack.size()) == 0?null:(Bar)barStack.get(size - 1);
    }

    public final void clearPixels()
    {
        // getPixels returns null until the next present.
        pixels = null;
        pixelOffset = 0;
    }

    public final Surface getCanvas()
    {
        return canvas;
    }

    public final void setBarFlag(int updateType)
    {
        Bar bar;
        // Does nothing on an empty stack.
        if((bar = topBar()) != null)
        {
            bar.setFlag(updateType);
        }
    }

    public final void setBarAlpha(int alpha)
    {
        // Every bar below the top gets the alpha after a buffer swap, then the topmost non-overlay
        // bar and the overlays above it get it after one more swap.
        if(menuMode)
        {
            int size = barStack.size();
            for(int i = 0; i < size - 1; ++i)
            {
                Bar bar = getBar(i);
                renderer.swap();
                bar.setAlpha(alpha);
            }

            renderer.swap();
            for(int topIndex = findFirstNonOverlay(); topIndex < barStack.size(); ++topIndex)
            {
                getBar(topIndex).setAlpha(alpha);
            }

        }
    }

    public final Scene getAssets()
    {
        return assets;
    }

    public final GameSession getInputHandler()
    {
        return inputHandler;
    }

    public final Bar getPreviousBar(Bar bar)
    {
        int indexPrevious;
        // Returns null for the bottom bar and for a bar not on the stack.
        if((indexPrevious = indexOfStackBar(bar)) <= 0 || indexPrevious >= barStack.size())
        {
            return null;
        }

        return getBar(indexPrevious - 1);
    }

    /**
     * Render all visible bars to the screen buffer.
     */
    public final void render()
    {
        // Nothing is drawn while menu mode is off, when no area is dirty, or when the stack is
        // empty.
        if(!menuMode || layerCount <= 0 || barStack.isEmpty())
            return;
        // Determine rendering order based on overlay status
        boolean allowClear;
        int startIndex;
        if(slidePending)
        {
            startIndex = 0;
            allowClear = true;
            slidePending = false;
        } else
        {
            allowClear = false;
            startIndex = findFirstNonOverlay();
        }
        // Initialize or re-initialize clip region to full screen
        if(resize(false))
        {
            TextListener.setRect(layers[0], 0, 0, screenWidth, screenHeight);
            TextListener.copyRect(layers[0], clipRect);
            layerCount = 1;
        }
        // Slides move by one eighth of the width per frame. Example: width 240 gives a step of 30,
        // and fadeSteps starts at 210, so the frames use 210, 180, down to 0.
        int step = screenWidth >> 3;
        if(transitionType != TRANSITION_NONE)
        {
            renderer.pushState();
            if(transitionType == TRANSITION_FADE)
            {
                // A fade runs through steps 3, 2, 1 and 0, one present each.
                fadeSteps = 3;
            } else
            {
                fadeSteps = renderer.getWidth() - step;
            }
            transitioning = true;
            renderer.reset();
        }
        // Draws each dirty layer clipped to its rectangle and counts layerCount down to 0, so the
        // next render skips until something is marked dirty again.
        for(int i = layerCount; --i >= 0; layerCount--)
        {
            renderer.swap();
            int[] rect = layers[i];
            renderer.setClip(rect[0], rect[1], rect[2], rect[3]);
            // Memory for bufferLimit bytes is reserved before each layer's bars are drawn.
            assets.reserve(bufferLimit);
            for(int b = startIndex; b < barStack.size(); ++b)
            {
                Bar bar = getBar(b);
                if(allowClear && !bar.isTransparent())
                {
                    renderer.clearLayer();
                }
                bar.draw(renderer, palette);
            }

        }

        // The reserve drops back to the low-quality amount after drawing.
        assets.reserve(40000);
        applyTransition(transitionType, step);

    }

    private void flush()
    {
        // Presents the frame without a transition; the full-width step makes a running slide
        // finish in one more frame.
        applyTransition(TRANSITION_NONE, screenWidth);
    }

    /**
     * Presents the frame, repeating until a running transition has finished.
     */
    private void applyTransition(int transition, int step)
    {
        // Presents frames until the transition finishes; when no transition is running, the loop
        // presents once.
        renderer.reset();
        do
        {
            if(fadeSteps == 0)
            {
                renderer.reset();
            } else
            {
                switch (transition)
                {
                    case 1:
                        renderer.slideLeft(step, fadeSteps);
                        break;

                    case 2:
                        renderer.slideRight(step, fadeSteps);
                        break;

                    case TRANSITION_FADE:
                    {
                        // Example: fadeSteps 3 gives 256 / 4 = 64 for both values; step 2 gives a
                        // fade of 85 and a level of 256 - 85 - 85 = 86; step 1 gives 128 for both.
                        int level = 256 / (fadeSteps + 1);
                        renderer.setFade(level);
                        if(fadeSteps != 3)
                        {
                            level = 256 - 85 * (fadeSteps - 1) - level;
                        }
                        renderer.setLevel(level);
                        break;
                    }

                    default:
                        break;
                }
            }
            // The pixel array and offset are captured before present, so getPixels refers to the
            // frame being shown.
            pixels = renderer.getPixels();
            pixelOffset = renderer.getPixelOffset();
            canvas.present();
            if(transitioning)
            {
                // The frame drawn with fadeSteps at 0 is the last one; slides clamp at 0, so they
                // always reach that frame.
                if(fadeSteps <= 0)
                {
                    transitioning = false;
                } else if(transition == TRANSITION_FADE)
                {
                    fadeSteps--;
                } else
                {
                    fadeSteps -= step;
                    if(fadeSteps <= 0)
                    {
                        fadeSteps = 0;
                    }
                }
            }
        } while(transitioning);
    }

    public final boolean isMenuMode()
    {
        return menuMode;
    }

    public final boolean containsBar(Bar bar)
    {
        return barStack.contains(bar);
    }

    public final int getReconnectingBarId()
    {
        return reconnectingBarId;
    }

    public final int getLostBarId()
    {
        return lostBarId;
    }

    public final int getBrightness()
    {
        return brightness;
    }

    public final Graphics getRenderer()
    {
        return renderer;
    }

    public final int[] getPixels()
    {
        return pixels;
    }

    public final int getPixelOffset()
    {
        return pixelOffset;
    }

    public final int getExitBarId()
    {
        return exitBarId;
    }

    public final Environment getReporter()
    {
        return reporter;
    }

    /**
     * Checks whether the top bar is the main bar or the waiting bar.
     */
    public final boolean isMainOrWaitingBar()
    {
        // Id 100 is the waiting bar that showWaiting pushes; any RuntimeException while reading
        // the top id counts as false.
        try
        {
            int cmd;
            if((cmd = topCommand()) == mainBarId || cmd == 100)
                return true;
        } catch(RuntimeException ex)
        {
            return false;
        }
        return false;
    }
    /**
     * Shows a bar, or requests it and waits with a timeout if it is not loaded.
     */
    public final boolean requestBar(int barId, int transition)
    {
        Bar bar;
        if((bar = assets.findBar(barId, true)) == null)
        {
            // The bar is not loaded: the request is kept, the main bar is shown, and a 20-second
            // timer is started; offerBar shows the bar if it arrives.
            pendingId = new Integer(barId);
            pendingTransition = transition;

            returnToMain();
            timeoutId = new Integer(timer.schedule(this, 20000L));
            return false;
        }
        showBarChecked(barId, bar, transition);
        return true;
    }

    /**
     * Shows the main bar and repaints.
     */
    public final void returnToMain()
    {
        // render runs at once only when a listener is set, and the listener is notified after the
        // frame.
        showBarById(mainBarId);
        if(listener != null)
        {
            render();
            listener.onMenuChanged();
        }
    }
    /**
     * Samples the canvas size up to 7 times, 150 ms apart, about one second in total, and returns
     * true as soon as two consecutive samples agree; the first sample is compared with the stored
     * screen size. An interrupted sleep skips that sample but still uses up one of the 7 tries.
     */
    private boolean waitForResize()
    {
        short loopCount = 7;
        short suspendTimeMillis = 150;
        int newWidth = screenWidth;
        int newHeight = screenHeight;

        for(int i = 0; i < loopCount; ++i)
        {
            try
            {
                Thread.sleep(suspendTimeMillis);
            } catch(InterruptedException e)
            {
                continue;
            }
            int checkHeight = canvas.getHeight();
            int checkWidth = canvas.getWidth();
            if(newHeight == checkHeight && newWidth == checkWidth)
            {
                return true;
            }
            newHeight = checkHeight;
            newWidth = checkWidth;
        }

        return false;
    }
    /**
     * Handles a drag (swipe) motion event.
     */
    public final void onDrag(int dragX, int dragY)
    {
        // Threshold check for tap vs. drag
        if(!dragging && Math.abs(dragY - scrollY) <= screenHeight / 60 && System.currentTimeMillis() - pressTime <= 500L)
        {
            return;
        }
        // Dragging is set even when the touch has left the pressed bar, so the later release adds
        // no fling.
        dragging = true;
        if(activeBar == null || activeBar != findBarAt(dragY))
            return;
        // Vertical movement is the change since the last event, while horizontal movement is
        // measured from the press point.
        activeBar.drag(scrollY - dragY, dragStartX - dragX, 1);
        scrollY = dragY;
        dragCount++;
    }
    /**
     * Handles a press (touch) input event.
     */
    public final void onPress(int pressX, int pressY)
    {
        // Resets all drag state, so each gesture starts from the press point and drag counting
        // starts from zero.
        pressTime = System.currentTimeMillis();
        scrollY = pressY;
        dragStartY = pressY;
        dragStartX = pressX;
        dragging = false;
        dragCount = 0;
        // Remembers the bar under the press; drag and release act only while the touch stays over
        // this same bar.
        activeBar = findBarAt(pressY);
        if(activeBar != null)
        {
            activeBar.press(pressX, pressY);
        }
    }
}
