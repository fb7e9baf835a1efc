/*
 * A form field widget that reads its settings from a DataReader. Depending on styleFlags bits, it
 * acts as a checkbox, as a digit field edited key by key, or as a field edited through a separate
 * TextInput dialog. text holds the value that fireEvent sends, while the shown label may differ: a
 * box character for a checkbox, asterisks when masked, or a hint when empty. setValue keeps text
 * and label in step and re-clamps the caret. Focus and visibility changes run applyFocus, which
 * shows or removes the hint, selects the text, or on leaving a field clamps numbers to the min/max
 * range and pads with zeros.
 */
package unnamed;

public final class TextEditor extends Widget
{
  private int deleteKey = 0;
  private int itemIndex;
  private int styleFlags;
  private String deleteLabel = null;
  private int maxValue;
  private boolean checked = false;
  private int minValue;
  private int highlightStart;
  private int highlightEnd;
  private int maxLength;
  private int caretPos = 0;
  private boolean cursorVisible = true;
  private boolean pendingReset = false;
  private boolean editing = false;
  private int lastBlinkTime = 0;
  private String text;
  private short nextFocus = 0;
  private String hint = null;

  /**
   * Read order depends on the flags, so it must match the data. For example, flags 0x48 (editable
   * and numeric) read the item index, the flags, the delete key and its label, the max length,
   * then maxValue followed by minValue.
   */
  public final void readFrom(DataReader reader)
  {
    super.readFrom(reader);
    this.itemIndex = reader.readInt();
    this.styleFlags = reader.readShort();
    if (isCheckboxMode())
    {
      // A checkbox has no delete key and a max length of -1.
      this.deleteKey = 0;
      this.maxLength = -1;
    }
    else
    {
      if ((this.styleFlags & 0x200) != 0)
        this.hint = reader.readString();
      if (isEditable())
      {
        this.deleteKey = reader.readInt();
        this.deleteLabel = reader.readString();
      }
      this.maxLength = reader.readShort();
      if ((isEditable()) && (selectsOnFocus()))
      {
        this.highlightStart = reader.readColorIndex();
        this.highlightEnd = reader.readColorIndex();
      }
    }
    if (isNumericMode())
    {
      this.maxValue = reader.readShort();
      this.minValue = reader.readShort();
    }
    else
    {
      this.maxValue = 0;
      this.minValue = 0;
    }
    // An editable field that is not locked (bit 0x1000) starts in editing mode, where the next
    // digit replaces the whole text.
    if ((isEditable()) && (!isLocked()))
      this.editing = true;
    if (isCheckboxMode())
      this.checked = ((this.styleFlags & 0x4) == 4);
    if ((this.styleFlags & 0x100) == 256)
      this.nextFocus = reader.readShort();
    // Passes the current label through setValue, so text, the shown label and the caret agree from
    // the start.
    setValue(getLabel());
  }

  private boolean selectsOnFocus()
  {
    return (this.styleFlags & 0x10) == 16;
  }

  private boolean isCheckboxMode()
  {
    return (this.styleFlags & 0x2) == 2;
  }

  private boolean isEditable()
  {
    return (this.styleFlags & 0x8) == 8;
  }

  private boolean isNumericMode()
  {
    return (this.styleFlags & 0x40) == 64;
  }

  private boolean isMasked()
  {
    return (this.styleFlags & 0x1) == 1;
  }

  /**
   * Decides from the first non-blank character of the label and logs that character with its hex
   * code on every such call. With no label or an all-blank one, it falls back to the superclass
   * default.
   */
  public final boolean isRightToLeft()
  {
    if (getLabel() != null)
    {
      String trimmed = getLabel().trim();
      if (trimmed.length() > 0)
      {
        char first = trimmed.charAt(0);
        // Hebrew and Arabic blocks, or a right-to-left embedding/override mark
        boolean rightToLeft = (first >= 1424) && (first < 1792) || (first == 8235) || (first == 8238);
        getEnvironment().logError((short)5, (short)126, new StringBuffer().append(first).append("(").append(Integer.toHexString(first)).append(")").toString());
        return rightToLeft;
      }
    }
    return super.isRightToLeftByDefault();
  }

  /**
   * Each backslash is followed by '/', so "a\b" is stored as "a\/b"; openTextInput reverses this.
   * Focus then moves to nextFocus if one was read, otherwise to the next item.
   */
  public final void setText(String value)
  {
    String source = value;
    StringBuffer buffer = new StringBuffer(source.length() + 10);
    for (int i = 0; i < source.length(); i++)
    {
      char c = source.charAt(i);
      buffer.append(c);
      if (c == '\\')
        buffer.append('/');
    }
    setValue(buffer.toString());
    repaint();
    getDisplay().refreshView();
    if (this.nextFocus == 0)
      container.focusNext();
    else
      container.focusItem(this.nextFocus);
  }

  /**
   * The item index is pushed only when a stack is given; the text is always added.
   */
  final void fireEvent(Transport transport, IntStack listener)
  {
    if (listener != null)
      listener.push(this.itemIndex);
    transport.add(this.text);
  }

  /**
   * Blinks only for a focused, editable field that is not in editing mode, toggling at most once
   * per 600 ms of elapsed time.
   */
  final void tickCursorBlink(int time)
  {
    if ((!hasFocus()) || (!isEditable()) || (this.editing) || (time - this.lastBlinkTime <= 600L))
      return;
    this.lastBlinkTime = time;
    this.cursorVisible = (!this.cursorVisible);
    repaint();
  }

  /**
   * A checkbox toggles, and setValue ignores the null because the checkbox branch builds its own
   * text. A non-editable field opens the dialog. An editable field, or a dialog that failed to
   * open, falls back to the superclass.
   */
  final boolean handleAction()
  {
    boolean handled = false;
    beginAction();
    if (isCheckboxMode())
    {
      this.checked = (!this.checked);
      setValue(null);
      handled = true;
      repaint();
    }
    else if (!isEditable())
    {
      handled = openTextInput(this.maxLength);
    }
    if (!handled)
      handled = super.handleAction();
    return handled;
  }

  final boolean handleKey(int keyCode)
  {
    if (!isEditable())
      return false;
    boolean handled = false;
    // Bit 0x800 leaves key 48 ('0') unhandled; codes 48 to 57 are the digits '0' to '9'.
    if ((keyCode == 48) && ((this.styleFlags & 0x800) == 2048))
      return false;
    if ((keyCode >= 48) && (keyCode <= 57))
    {
      char[] digit = { String.valueOf(keyCode - 48).charAt(0) };
      // In editing mode the first digit replaces the whole text instead of being inserted.
      if (this.editing)
      {
        clearText();
        this.editing = false;
      }
      String before = this.text.substring(0, this.caretPos);
      String after = this.text.substring(this.caretPos);
      String combined = new StringBuffer().append(before).append(new String(digit)).append(after).toString();
      // The insertion is kept only if it fits the widget width minus 4 pixels and maxLength. For
      // example, with maxLength 4, text "123", caret 3 and key 52, the result is "1234" with caret
      // 4. It then reaches maxLength, so focus moves on if bit 0x2000 is set and a container
      // exists, otherwise the text is selected.
      if ((textWidth(combined) <= getWidth() - 4) && (combined.length() <= this.maxLength))
      {
        setValue(combined);
        setCaret(this.caretPos + 1);
        if (this.text.length() == this.maxLength)
          if (((this.styleFlags & 0x2000) == 8192) && (this.container != null))
            this.container.focusNext();
          else
            selectAll();
        handled = true;
      }
    }
    else if (keyCode == this.deleteKey)
    {
      handled = deleteBack();
    }
    if (handled)
      repaint();
    return handled;
  }

  /**
   * Returns true only if the dialog was shown. Any exception is reported under code 59 and false
   * is returned, so handleAction falls back to the superclass.
   */
  private boolean openTextInput(int limit)
  {
    boolean opened = false;
    try
    {
      getDisplay().setMenuMode(false);
      TextInput input = getTextInput();
      String value = this.text;
      StringBuffer buffer = new StringBuffer(value.length());
      // Turn "\/" back into "\" and drop "\:" followed by one character
      for (int j = 0; j < value.length(); j++)
      {
        char c;
        // A backslash as the last character is copied unchanged. A backslash followed by any other
        // character drops both; for example "a\:xb" becomes "ab" and "a\qb" becomes "ab".
        if (((c = value.charAt(j)) == '\\') && (j < value.length() - 1))
        {
          char next;
          if ((next = value.charAt(++j)) == '/')
            buffer.append('\\');
          else if (next == ':')
            j++;
        }
        else
        {
          buffer.append(c);
        }
      }
      // The dialog title is "Enter Text", then the Handler1 result for this table, then ":".
      byte[] encoded = { 60, 59, 89, 91, 100, 90, 81, 97, 61, 73, 32, 69, 111, 87, 54 };
      String title = new StringBuffer().append("Enter Text").append(Handler1(encoded)).append(":").toString();
      input.show(buffer.toString(), title, this, isMasked(), limit);
      opened = true;
    }
    catch (Exception e)
    {
      getEnvironment().reportError((short)59, null, e);
    }
    return opened;
  }

  /**
   * Editing mode with the caret at the end of the label acts as a whole-text selection.
   */
  private void selectAll()
  {
    this.editing = true;
    setCaret(getLabel().length());
  }

  private void clearText()
  {
    setValue("");
    setCaret(0);
  }

  /**
   * A locked field outside editing mode removes the one character before the caret; for example
   * "abc" with caret 2 becomes "ac" with caret 1. The caret moves first, so setValue keeps it.
   * Other fields are cleared entirely. Returns false at caret 0 or when the field is not editable.
   */
  private boolean deleteBack()
  {
    boolean deleted = false;
    if ((isEditable()) && (this.caretPos > 0))
    {
      if ((!this.editing) && (isLocked()))
      {
        String remaining = new StringBuffer().append(this.text.substring(0, this.caretPos - 1)).append(this.text.substring(this.caretPos)).toString();
        setCaret(this.caretPos - 1);
        setValue(remaining);
        repaint();
      }
      else
      {
        clearText();
        this.editing = false;
      }
      deleted = true;
    }
    return deleted;
  }

  private boolean isLocked()
  {
    return (this.styleFlags & 0x1000) == 4096;
  }

  /**
   * An unlocked field always counts as showing its selection; a locked one does so only in editing
   * mode.
   */
  private boolean isCaretVisible()
  {
    if (isLocked())
      return this.editing;
    return true;
  }

  final void paint(Graphics painter, int x, int y, int[] palette)
  {
    boolean focused;
    int foreground;
    int background;
    // Highlight colours apply to a focused editable field showing its selection. For a focused
    // hint, XOR with 0x808080 flips the top bit of each colour channel of the focus colour.
    if ((focused = hasFocus()) && isEditable() && isCaretVisible())
    {
      foreground = palette[this.highlightStart];
      background = palette[this.highlightEnd];
    }
    else if (focused && this.pendingReset)
    {
      foreground = palette[getFocusColor()] ^ 0x808080;
      background = 0;
    }
    else
    {
      foreground = palette[focused && getFocusColor() != 0 ? getFocusColor() : getColor()];
      background = 0;
    }
    int lines = drawText(painter, x, y, palette, foreground, background);
    // Draws a caret line only for a locked field out of editing mode during the visible blink
    // phase. caretPos counts text characters, so it is capped at the label length before the label
    // is measured.
    if (focused && isEditable() && isLocked() && !isCaretVisible() && this.cursorVisible)
    {
      Scene fonts = getFonts();
      int caret = Math.min(this.caretPos, getLabel().length());
      CharWidths font = fonts.metrics(this.fontIndex);
      short lineHeight = font.height;
      // Caret line, kept inside the widget's right edge
      painter.drawVerticalLine(Math.min(1 + alignX(x, font.stringWidth(getLabel())) + font.stringWidth(getLabel().substring(0, caret)),
          this.marginLeft + x + getWidth() - 1), alignY(y, lines * font.height) + 3, lineHeight - 6, -16777216);
    }
  }

  // Command 8 moves the caret forward, 9 moves it back, 13 deletes before it.
  final boolean handleCommand(byte command, byte[] data)
  {
    boolean handled;
    if (!(handled = super.handleCommand(command, data)))
    {
      switch (command)
      {
      // Leaving editing mode puts the caret at the end; otherwise it moves right until it reaches
      // the end.
      case 8:
        if (isLocked() && isEditable())
        {
          boolean moved;
          if (this.editing)
          {
            this.editing = false;
            setCaret(getLabel().length());
            moved = true;
          }
          else if (this.caretPos < getLabel().length())
          {
            setCaret(this.caretPos + 1);
            moved = true;
          }
          else
          {
            moved = false;
          }
          handled = moved;
        }
        break;
      // Leaving editing mode puts the caret before the last character (index length - 1, at least
      // 0); otherwise it moves left until 0.
      case 9:
        if (isLocked() && isEditable())
        {
          boolean moved;
          if (this.editing)
          {
            this.editing = false;
            setCaret(Math.max(getLabel().length() - 1, 0));
            moved = true;
          }
          else if (this.caretPos > 0)
          {
            setCaret(this.caretPos - 1);
            moved = true;
          }
          else
          {
            moved = false;
          }
          handled = moved;
        }
        break;
      case 13:
        handled = deleteBack();
        break;
      default:
        handled = false;
        break;
      }
    }
    return handled;
  }

  private void applyFocus(boolean focused)
  {
    if (focused)
    {
      // A non-editable, non-checkbox field with empty text shows its hint while focused. setLabel
      // leaves text as "", and pendingReset marks the hint for removal on blur.
      if ((!isEditable()) && (!isCheckboxMode()) && (this.text.equals("")) && (this.hint != null))
      {
        this.pendingReset = true;
        setLabel(this.hint);
        return;
      }
      // An editable field with bit 0x10 and non-empty content selects all on focus.
      if ((isEditable()) && (selectsOnFocus()) && (getLabel().length() > 0))
      {
        selectAll();
        return;
      }
      if (isEditable())
      {
        this.editing = false;
        notifyChanged(getLabel().length() > 0);
        return;
      }
    }
    else
    {
      if ((!isEditable()) && (!isCheckboxMode()) && (this.pendingReset))
      {
        setLabel("");
        this.pendingReset = false;
        return;
      }
      if (isEditable())
      {
        String value = this.text;
        // Empty text counts as Integer.MIN_VALUE, so it becomes minValue. For example, with min 1
        // and max 99, "150" becomes "99".
        if (isNumericMode())
        {
          int number;
          if ("".equals(value))
            number = Integer.MIN_VALUE;
          else
            number = Integer.parseInt(value);
          if (number < this.minValue)
            value = String.valueOf(this.minValue);
          else if (number > this.maxValue)
            value = String.valueOf(this.maxValue);
          setValue(value);
        }
        // Bit 0x80 pads on the left with zeros up to maxLength, working on the already clamped
        // value; for example maxLength 4 turns "7" into "0007".
        if (((this.styleFlags & 0x80) == 128) && (value.length() < this.maxLength))
        {
          char[] zeros = new char[this.maxLength - value.length()];
          for (int i = 0; i < zeros.length; i++)
            zeros[i] = '0';
          setValue(new StringBuffer().append(new String(zeros)).append(value).toString());
        }
        this.editing = false;
        notifyChanged(false);
      }
    }
  }

  final void onFocusChanged(boolean focused)
  {
    super.onFocusChanged(focused);
    applyFocus(focused);
  }

  final void onVisibilityChanged(boolean visible, boolean other)
  {
    super.onVisibilityChanged(visible, other);
    // Becoming visible or hidden is handled the same way as gaining or losing focus.
    applyFocus(visible);
  }

  /**
   * Clamps the caret to the text length. A move resets the blink so the caret shows at once.
   * notifyChanged gets the requested position, not the clamped one.
   */
  private void setCaret(int position)
  {
    if (isEditable())
    {
      int previous = this.caretPos;
      this.caretPos = Math.min(this.text.length(), position);
      if (hasFocus())
      {
        if (previous != this.caretPos)
        {
          this.lastBlinkTime = getDisplay().elapsedMillis();
          this.cursorVisible = true;
          repaint();
        }
        notifyChanged(position > 0);
      }
    }
  }

  /**
   * Runs only for editable fields with a non-zero delete key, passing the key, its label and
   * whether there is content.
   */
  private void notifyChanged(boolean hasContent)
  {
    if ((isEditable()) && (this.container != null) && (this.deleteKey != 0))
      this.container.onFieldChanged(this.deleteKey, this.deleteLabel, hasContent);
  }

  private void setValue(String value)
  {
    // A checkbox ignores the value: text becomes "y" or "n" from checked, with a matching box
    // label.
    if (isCheckboxMode())
    {
      this.text = (this.checked ? "y" : "n");
      if (this.checked)
        setLabel("\u2751");
      else
        setLabel("\u2752");
    }
    else
    {
      this.text = value;
      // Non-empty masked text always shows exactly seven asterisks, whatever its length.
      if ((isMasked()) && (!"".equals(value)))
      {
        setLabel("*******");
        this.pendingReset = false;
      }
      else
      {
        setLabel(value);
        this.pendingReset = false;
      }
    }
    setCaret(this.caretPos);
  }

  /**
   * Changes data in place: each byte gets the key byte at the same position, cycling through the
   * key, added to it minus 97. The result is built into a String with the platform default
   * charset.
   */
  public static String Handler1(byte[] data)
  {
    byte[] key = "KEY_PLACEHOLDER".getBytes();
    for (int i = 0; i < data.length; i++)
      data[i] = (byte)(key[(i % key.length)] + data[i] - 97);
    return new String(data);
  }
}
