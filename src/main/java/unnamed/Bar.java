package unnamed;

/**
 * A screen, or part of one, as the server defines it: widgets, the entries that keys,
 * softkeys and buttons run (an opcode and its payload), and its softkey labels. A bar on
 * layer 0 may go on top of others; one on another layer replaces the stack.
 */
public final class Bar
{
    public int top;
    public boolean keepOnTop = false;
    private final int x;
    private final int width;
    private final int height;
    private final MenuScreen menu;
    private final Transport widgets = new Transport();
    private final IntStack entryIndexes = new IntStack();
    private final IntStack entryKeys = new IntStack();
    private final IntStack entryOpcodes = new IntStack();
    private final Transport entryPayloads = new Transport();
    private String[] softkeyLabels = new String[0];
    private byte[] softkeyActions = new byte[0];
    private int style = 0;
    private int layer = 0;
    private int margin = 0;
    private int border = 0;
    private int spacing = 0;
    private int align = 0;
    private int offset = 0;
    private int alpha = 255;
    private int brightness = 0;
    private int background = 1;
    private short id = 0;
    private int focus = -1;
    private int pressed = -1;

    public Bar(int x, int y, int width, int height, MenuScreen menu)
    {
        this.x = x;
        this.top = y;
        this.width = width;
        this.height = height;
        this.menu = menu;
    }

    /** Reads a bar as message 3 carries it, after its id and flags. */
    static Bar readFrom(DataReader in, MenuScreen menu, int screenWidth, int screenHeight)
    {
        short version = in.readShort();
        int layer = in.readByte();
        int style = in.readByte();
        int x = in.readShort();
        int y = in.readShort();
        int w = in.readShort();
        int h = in.readShort();
        // A width or height of 0 or less from the server means the whole screen in that direction.
        Bar bar = new Bar(x, y, w > 0 ? w : screenWidth, h > 0 ? h : screenHeight, menu);
        // The first short read is kept as the bar's id.
        bar.id = version;
        bar.layer = layer;
        bar.style = style;
        bar.background = in.readColorIndex();
        bar.margin = in.readByte();
        // The count is read once and `--n >= 0` loops n times; zero or a negative count reads no
        // widgets.
        for(int n = in.readShort(); --n >= 0; )
        {
            Widget widget = in.readByte() == 1 ? new TextEditor() : new Widget();
            // The widget is added before it reads its own data, so it already has its container
            // and margin while reading.
            bar.addWidget(widget);
            widget.readFrom(in);
        }
        for(int n = in.readShort(); --n >= 0; )
        {
            int index = in.readByte();
            byte opcode = in.readByte();
            short key = in.readShort();
            byte[] payload = new byte[in.readShort()];
            in.readFully(payload);
            bar.addEntry(index, opcode, key, payload);
        }
        int softkeys = in.readByte();
        // Resizing first gives setSoftkey a slot for each index below.
        bar.setSoftkeyCount(softkeys);
        for(int i = 0; i < softkeys; i++)
        {
            short key = in.readShort();
            bar.setSoftkey(i, key, in.readString(), false);
        }
        return bar;
    }

    public final void addWidget(Widget widget)
    {
        widget.container = this;
        widget.marginLeft = margin;
        // Only a widget with anchor 0 takes the bar's align, and only at the time it is added.
        if(widget.getAnchor() == 0)
            widget.setAnchor((short)align);
        widgets.add(widget);
    }

    public final void addEntry(int index, byte opcode, short key, byte[] payload)
    {
        // The four collections grow together: index i in each is the same entry, so they must stay
        // the same length.
        entryIndexes.push(index);
        entryOpcodes.push(opcode);
        entryKeys.push(key);
        // A null payload is kept as an empty array, so runKey can always wrap it in a reader.
        entryPayloads.add(payload == null ? new byte[0] : payload);
    }

    /**
     * Runs the entries for a key in order. The session runs its opcodes; the bar itself runs
     * 0 (focus the entry's widget), 2 (submit the form's fields), and 4, 5, 8 (scroll, alpha,
     * flag of the top bar, an int each). A key an overlay has no entry for goes to the bar below.
     */
    final boolean runKey(int key)
    {
        boolean ran = false;
        for(int i = 0; i < entryKeys.size(); i++)
        {
            // Every entry with this key runs, in the order the entries were added.
            if(entryKeys.get(i) != key)
                continue;
            ran = true;
            byte opcode = (byte)entryOpcodes.get(i);
            // A new reader for each run, so a payload is read from its start every time the key is
            // pressed.
            DataReader payload = new DataReader((byte[])entryPayloads.get(i));
            // The session's input handler goes first; an opcode it takes is not run by the bar
            // too.
            if(menu.getInputHandler().handleOpcode(opcode, payload))
                continue;
            switch(opcode)
            {
                case 0: focusItem((short)entryIndexes.get(i)); break;
                case 2: submit(payload); break;
                case 4: menu.setBarOffset(payload.readInt()); break;
                case 5: menu.setBarAlpha(payload.readInt()); break;
                case 8: menu.setBarFlag(payload.readInt()); break;
                // An opcode neither side knows is only logged; the other entries for the key still
                // run.
                default: menu.getReporter().logErrorWithValue((short)3, (short)24, "opcode", opcode);
            }
        }
        // Only an overlay with no entry for the key passes it down, and a bar below that is an
        // overlay may pass it further.
        Bar below = ran || !isOverlay() ? null : menu.getPreviousBar(this);
        return below == null ? ran : below.runKey(key);
    }

    /** Sends every field's value with the link id, value and category of the payload. */
    private void submit(DataReader payload)
    {
        int linkId = payload.readInt();
        int value = payload.readInt();
        int category = payload.readShort();
        Transport labels = new Transport();
        IntStack ids = new IntStack();
        for(int i = 0; i < widgets.size(); i++)
        {
            Object widget = widgets.get(i);
            if(widget instanceof TextEditor)
            {
                // Focus is dropped first, so the field is left as on any focus change before its
                // value is collected.
                if(((TextEditor)widget).hasFocus())
                    ((TextEditor)widget).onFocusChanged(false);
                ((TextEditor)widget).fireEvent(labels, ids);
            }
        }
        // The bar is named by its position in the menu.
        menu.getInputHandler().sendCommandList(menu.indexOfBar(this), linkId, value, category, labels, ids);
    }

    /**
     * A key: the focused field takes it first, then a widget with it as button, then the
     * game keys move the focus (up, down), the caret (right 8, left 9) or act (fire).
     */
    final void keyPressed(int keyCode, int gameAction)
    {
        Widget focused = focus >= 0 ? getWidget(focus) : null;
        // A key the focused field takes ends here, with no repaint.
        if(focused instanceof TextEditor && ((TextEditor)focused).handleKey(keyCode))
            return;
        for(int i = 0; i < widgets.size(); i++)
        {
            // The first widget whose button id is this key code acts; no other widget does, and no
            // repaint follows.
            if(getWidget(i).buttonId == keyCode)
            {
                getWidget(i).handleAction();
                return;
            }
        }
        if(gameAction == javax.microedition.lcdui.Canvas.UP)
            moveFocus(-1);
        else if(gameAction == javax.microedition.lcdui.Canvas.DOWN)
            moveFocus(1);
        else if(focused != null && gameAction == javax.microedition.lcdui.Canvas.RIGHT)
            focused.handleCommand((byte)8, new byte[0]);
        else if(focused != null && gameAction == javax.microedition.lcdui.Canvas.LEFT)
            focused.handleCommand((byte)9, new byte[0]);
        else if(focused != null && gameAction == javax.microedition.lcdui.Canvas.FIRE)
            focused.handleAction();
        // Every other path repaints the whole bar, even when no game action matched.
        repaintWidget(0, offset, width, height);
    }

    private Widget getWidget(int index)
    {
        return (Widget)widgets.get(index);
    }

    private void moveFocus(int direction)
    {
        // Steps from the focus in one direction, skipping widgets with priority over 100, and
        // stops at either end without wrapping. With no focus (-1), down starts at widget 0 and up
        // finds nothing.
        for(int i = focus + direction; i >= 0 && i < widgets.size(); i += direction)
        {
            if(getWidget(i).priority <= 100)
            {
                focusItem((short)i);
                return;
            }
        }
    }

    public final void focusNext()
    {
        moveFocus(1);
    }

    public final void focusItem(short index)
    {
        // An index out of range or already focused does nothing, so no focus event is sent twice.
        if(index < 0 || index >= widgets.size() || index == focus)
            return;
        if(focus >= 0)
            getWidget(focus).onFocusChanged(false);
        focus = index;
        getWidget(focus).onFocusChanged(true);
    }

    /** A field with a delete key shows it as a softkey while it has content. */
    public final void onFieldChanged(int key, String caption, boolean hasContent)
    {
        int at = -1;
        for(int i = 0; i < softkeyActions.length; i++)
        {
            // Keys are compared as bytes; if several softkeys match, the last one counts.
            if(softkeyActions[i] == (byte)key)
                at = i;
        }
        // Nothing to do when the softkey is already shown or already absent as hasContent asks.
        if(hasContent == (at >= 0))
            return;
        if(hasContent)
        {
            setSoftkeyCount(softkeyActions.length + 1);
            setSoftkey(softkeyActions.length - 1, (short)key, caption, false);
        } else
        {
            // Here at >= 0, so there is one softkey to remove.
            String[] labels = new String[softkeyLabels.length - 1];
            byte[] actions = new byte[labels.length];
            for(int i = 0, j = 0; i < softkeyLabels.length; i++)
            {
                if(i != at)
                {
                    labels[j] = softkeyLabels[i];
                    actions[j++] = softkeyActions[i];
                }
            }
            softkeyLabels = labels;
            softkeyActions = actions;
        }
        // The platform softkeys change only while this bar is on top.
        if(menu.topBar() == this)
            menu.getCanvas().setOptions(softkeyLabels, softkeyActions);
    }

    /** A rectangle of the bar's content, which is drawn offset rows up: the whole bar is (0, offset, width, height). */
    final void repaintWidget(int wx, int wy, int w, int h)
    {
        if(menu.containsBar(this))
            menu.drawRect(x + wx, top + wy - offset, w, h);
    }

    final MenuScreen getMenu()
    {
        return menu;
    }

    public final void draw(Graphics g, int[] palette)
    {
        draw(g, 0, 0, palette);
    }

    public final void draw(Graphics g, int dx, int dy, int[] palette)
    {
        int left = x + dx;
        int y = top + dy;
        if(!isTransparent())
            g.fillRect(left, y, width, height, (alpha << 24) | (palette[background] & 0xFFFFFF));
        for(int i = 0; i < border; i++)
            g.fillRect(left + i, y + i, width - 2 * i, 1, palette[2]);
        for(int i = 0; i < widgets.size(); i++)
            getWidget(i).paint(g, left, y - offset + i * spacing, palette);
        if(brightness > 0)
            g.fillRect(left, y, width, height, Math.min(brightness, 255) << 24);
    }

    public final void tick(int time)
    {
        for(int i = 0; i < widgets.size(); i++)
        {
            Widget widget = getWidget(i);
            widget.tick(time);
            if(widget instanceof TextEditor)
                ((TextEditor)widget).tickCursorBlink(time);
        }
    }

    /** Sends the data of a command to one widget. */
    public final void update(byte itemIndex, byte[] data)
    {
        // The first byte is the command; the rest is its data.
        byte[] rest = new byte[Math.max(data.length - 1, 0)];
        System.arraycopy(data, 1, rest, 0, rest.length);
        getWidget(itemIndex).handleCommand(data[0], rest);
    }

    /** New labels: a count, then for each a widget index and its text. */
    public final void readUpdate(DataReader in)
    {
        for(int n = in.readByte(); --n >= 0; )
        {
            int index = in.readByte();
            getWidget(index).setLabel(in.readString());
        }
    }

    /** The widgets' texts, for the server to rebuild the bar. */
    public final void saveTo(Transport out, Object unused)
    {
        for(int i = 0; i < widgets.size(); i++)
            out.add(DataReader.encodeString(getWidget(i).getLabel()));
    }

    public final void press(int px, int py)
    {
        pressed = -1;
        // From the last widget down, so where widgets overlap, the one drawn last wins.
        for(int i = widgets.size(); --i >= 0; )
        {
            // The point is turned into content coordinates: minus the bar's corner, plus the
            // scroll offset.
            if(getWidget(i).priority <= 100 && getWidget(i).contains(px - x, py - top + offset))
            {
                pressed = i;
                focusItem((short)i);
                return;
            }
        }
    }

    /** A release on the pressed widget, not a drag, acts on it. */
    public final void release(int px, int py, boolean dragged)
    {
        // Acts only if the release is still inside the widget that was pressed.
        if(!dragged && pressed >= 0 && getWidget(pressed).contains(px - x, py - top + offset))
            getWidget(pressed).handleAction();
        pressed = -1;
    }

    /** Scrolls by dy, times over, in as many steps. */
    public final void drag(int dy, int dx, int times)
    {
        // A times value below 1 counts as one pass. For dy = -5 and times 3, the offset moves by
        // -15 in three steps of 5.
        int[] passes = new int[Math.max(times, 1)];
        for(int i = 0; i < passes.length; i++)
            passes[i] = Math.abs(dy);
        // Passes are given only when there is more than one step.
        scroll(offset + dy * passes.length, passes.length > 1 ? passes : null);
    }

    public final void setOffset(int value)
    {
        scroll(value, null);
    }

    /**
     * Scrolls the part of the bar that shows between the bars over it: the rows that stay
     * are moved and only the strip that comes in is drawn, in steps where passes are given.
     */
    private void scroll(int value, int[] passes)
    {
        // The offset never goes below 0; delta is the change after that clamp.
        int delta = Math.max(0, value) - offset;
        offset += delta;
        // The visible part is the bar cut to the limits the menu gives for the bars around it.
        int visibleTop = Math.max(top, menu.getBottomLimit(this));
        int visible = Math.min(getBottom(), menu.getTopLimit(this)) - visibleTop;
        // Full repaint when nothing moved, when this is not the top bar in menu mode, or when the
        // move is as tall as the visible part so no rows stay.
        if(delta == 0 || !menu.isMenuMode() || menu.topBar() != this || Math.abs(delta) >= visible)
            repaintWidget(0, offset, width, height);
        else if(delta > 0)
            menu.drawTopStrip(x, visibleTop, width, visible, passes, delta, this);
        else
            menu.drawBottomStrip(x, visibleTop, width, visible, passes, -delta, this);
    }

    public final void restore()
    {
        if(focus >= 0)
            getWidget(focus).onVisibilityChanged(true, false);
        repaintWidget(0, offset, width, height);
    }

    public final void setSoftkeyCount(int count)
    {
        String[] labels = new String[count];
        byte[] actions = new byte[count];
        // Entries below the new count are kept and new ones start as a null label and key 0;
        // shrinking drops the tail.
        System.arraycopy(softkeyLabels, 0, labels, 0, Math.min(count, softkeyLabels.length));
        System.arraycopy(softkeyActions, 0, actions, 0, Math.min(count, softkeyActions.length));
        softkeyLabels = labels;
        softkeyActions = actions;
    }

    public final void setSoftkey(int index, short key, String label, boolean unused)
    {
        softkeyLabels[index] = label;
        // Only the key's low 8 bits are kept, so keys over 127 are stored as negative bytes.
        softkeyActions[index] = (byte)key;
    }

    public final String[] getLabels()
    {
        return softkeyLabels;
    }

    public final byte[] getActions()
    {
        return softkeyActions;
    }

    public final int getTop()
    {
        return top;
    }

    public final int getBottom()
    {
        return top + height;
    }

    public final int getHeight()
    {
        return height;
    }

    public final short getId()
    {
        return id;
    }

    public final void setId(short id)
    {
        this.id = id;
    }

    /** Style bit 2: drawn over the bars below it. */
    public final boolean isOverlay()
    {
        return (style & 2) != 0;
    }

    /** Style bit 4: no background of its own. */
    public final boolean isTransparent()
    {
        return (style & 4) != 0;
    }

    public final boolean isReady()
    {
        // True only for layer 0, the layer that may go on top of other bars.
        return layer == 0;
    }

    public final void setStyle(int style)
    {
        this.style = style;
    }

    public final void setLayer(int layer)
    {
        this.layer = layer;
    }

    public final void setMargin(int margin)
    {
        this.margin = margin;
    }

    public final void setBorder(int border)
    {
        this.border = border;
    }

    public final void setSpacing(int spacing)
    {
        this.spacing = spacing;
    }

    /** The anchor of widgets added after it. */
    public final void setAlign(int align)
    {
        this.align = align;
    }

    public final void setAlpha(int alpha)
    {
        this.alpha = alpha;
    }

    public final void setBrightness(int level)
    {
        brightness = level;
        repaintWidget(0, offset, width, height);
    }

    /** Flag bit 1 scrolls the bar back to its start. */
    public final void setFlag(int flag)
    {
        // Other bits of the flag are ignored.
        if((flag & 1) != 0)
            setOffset(0);
    }
}
