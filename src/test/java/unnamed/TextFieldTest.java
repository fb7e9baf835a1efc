package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class TextFieldTest extends StandInTest
{
    @Test
    public void aFormsValuesGoToTheServerAndItsAnswerShowsThem() throws Exception
    {
        final MenuScreen screen = Phone.firstScreen(server);
        Surface surface = screen.getCanvas();
        int down = surface.getKeyCode(Canvas.DOWN);
        surface.keyPressed(down);
        surface.keyPressed(down);
        surface.keyPressed('7');
        surface.keyPressed('0');
        surface.keyPressed('0');
        // Leaving the field clamps 700 to its maximum, which is why the logged value is 500. FIRE
        // then opens text input on the text field, where Ann is set and confirmed, and '#' sends
        // the form.
        surface.keyPressed(down);
        surface.keyPressed(surface.getKeyCode(Canvas.FIRE));
        TextInput input = surface.getTextInput();
        ((TextBox)Phone.field(input, "box")).setString("Ann");
        input.commandAction((Command)Phone.field(input, "ok"), null);
        surface.keyPressed('#');
        assertNotNull(server.await("command list 1 link 9: 1=500, 2=Ann", 5000));
        assertTrue(Phone.waitFor(new Phone.Condition()
        {
            public boolean holds()
            {
                return screen.topCommand() == 9;
            }
        }));
        Transport labels = new Transport();
        screen.topBar().saveTo(labels, null);
        // The sum is 500 because Ann is not a number and adds nothing.
        assertEquals("1=500, 2=Ann sum 500", labels.get(0));
    }

    /** A field as the server sends it, on a bar of the started program's screen. */
    private static TextEditor field(int flags, int max, int min, int length) throws Exception
    {
        // Each call resets the phone and starts a new client, so every editor sits on a fresh
        // screen.
        Phone.reset();
        MenuScreen screen = (MenuScreen)Phone.field(Phone.field(Phone.start(), "session"), "mainPanel");
        // Bytes in the order readFrom reads them: fixed widget fields, then the flags, then only
        // the parts the flags call for. 0x200 adds a hint string, 8 adds an int and a label, the
        // length follows, and 0x40 adds the maximum and then the minimum.
        DataReader in = new DataReader();
        in.writeString("");
        in.writeByte((byte)0);
        for(int i = 0; i < 4; i++)
            in.writeShort((short)100);
        in.writeByte((byte)0);
        in.writeByte((byte)2);
        in.writeByte((byte)4);
        in.writeShort((short)-1);
        in.writeShort((short)0);
        in.writeShort((short)0);
        in.writeInt(7);
        in.writeShort((short)flags);
        if((flags & 0x200) != 0)
            in.writeString("Your name");
        if((flags & 8) != 0)
        {
            in.writeInt(-8);
            in.writeString("Clear");
        }
        in.writeShort((short)length);
        if((flags & 0x40) != 0)
        {
            in.writeShort((short)max);
            in.writeShort((short)min);
        }
        // A 176 by 176 bar on that screen holds the editor alone. focusItem(0) focuses it, so
        // tests begin with the editor focused.
        Bar bar = new Bar(0, 0, 176, 176, screen);
        TextEditor editor = new TextEditor();
        bar.addWidget(editor);
        editor.readFrom(new DataReader(in.toByteArray()));
        bar.focusItem((short)0);
        return editor;
    }

    private static void type(TextEditor editor, String keys)
    {
        // Each char goes in as its key code, so "12" sends '1' and then '2'.
        for(int i = 0; i < keys.length(); i++)
            editor.handleKey(keys.charAt(i));
    }

    @Test
    public void aNumberIsClampedAndPaddedOnLeavingItsField() throws Exception
    {
        // Flags with 0x80, maximum 500, minimum 10, length 3: typing 5 and leaving the field
        // raises it to 10 and pads it to "010". Without 0x80, 999 is cut to "500" and an empty
        // field becomes "10" with no padding.
        TextEditor editor = field(0x8 | 0x40 | 0x80 | 0x1000, 500, 10, 3);
        type(editor, "5");
        editor.onFocusChanged(false);
        assertEquals("010", editor.getLabel());
        editor = field(0x8 | 0x40 | 0x1000, 500, 10, 3);
        type(editor, "999");
        editor.onFocusChanged(false);
        assertEquals("500", editor.getLabel());
        editor = field(0x8 | 0x40 | 0x1000, 500, 10, 3);
        editor.onFocusChanged(false);
        assertEquals("10", editor.getLabel());
    }

    @Test
    public void digitsGoInAtTheCaretWhichMovesAndDeletes() throws Exception
    {
        TextEditor editor = field(0x8 | 0x1000, 0, 0, 5);
        // After 123, command 9 makes the next digit land before the 3, giving 1243. Command 13
        // then removes that 4, giving 123.
        type(editor, "123");
        assertTrue(editor.handleCommand((byte)9, new byte[0]));
        type(editor, "4");
        assertEquals("1243", editor.getLabel());
        assertTrue(editor.handleCommand((byte)13, new byte[0]));
        assertEquals("123", editor.getLabel());
        // Command 8 followed by key -8 leaves 12. Typing 345 then fills all five places.
        assertTrue(editor.handleCommand((byte)8, new byte[0]));
        assertTrue(editor.handleKey(-8));
        assertEquals("12", editor.getLabel());
        type(editor, "345");
        assertEquals("12345", editor.getLabel());
        // a full field is selected: the next digit replaces it
        type(editor, "6");
        assertEquals("6", editor.getLabel());
    }

    @Test
    public void withoutTheLockTheFirstDigitReplacesTheText() throws Exception
    {
        // Flag 0x1000 is left out here. After focus leaves and returns, key -8 empties the whole
        // field instead of removing one character as it did with 0x1000 set.
        TextEditor editor = field(0x8, 0, 0, 5);
        type(editor, "12");
        editor.onFocusChanged(false);
        editor.onFocusChanged(true);
        editor.handleKey(-8);
        assertEquals("", editor.getLabel());
    }

    @Test
    public void aCheckboxTogglesAndAMaskedFieldShowsStars() throws Exception
    {
        // With these flags the box first reports "y"; handleAction flips it, and the second
        // fireEvent gives "n".
        TextEditor box = field(0x2 | 0x4, 0, 0, 0);
        Transport values = new Transport();
        box.fireEvent(values, new IntStack());
        assertTrue(box.handleAction());
        box.fireEvent(values, new IntStack());
        assertEquals("y", values.get(0));
        assertEquals("n", values.get(1));
        // The label shows only stars, while fireEvent sends the real text, found at values.get(2).
        TextEditor masked = field(0x1, 0, 0, 10);
        masked.setText("secret");
        assertEquals("*******", masked.getLabel());
        masked.fireEvent(values, null);
        assertEquals("secret", values.get(2));
    }

    @Test
    public void aMaskedFieldIsEditedOnItsTextNotItsStars() throws Exception
    {
        Transport values = new Transport();
        // Typing 12 is above the minimum 10, so leaving the field only pads it to the length 5,
        // and the unmasked text sent is "00012".
        TextEditor masked = field(0x1 | 0x8 | 0x40 | 0x80 | 0x1000, 500, 10, 5);
        type(masked, "12");
        masked.onFocusChanged(false);
        masked.fireEvent(values, null);
        assertEquals("00012", values.get(0));
        // the caret stops at the end of the text, which is shorter than the stars
        masked = field(0x1 | 0x8 | 0x1000, 0, 0, 10);
        type(masked, "12");
        // Command 8 leaves the caret after the 2, so the 3 is appended and the text sent is "123".
        masked.handleCommand((byte)8, new byte[0]);
        type(masked, "3");
        masked.fireEvent(values, null);
        assertEquals("123", values.get(1));
    }

    @Test
    public void anEmptyFieldShowsItsHintWhileFocused() throws Exception
    {
        TextEditor editor = field(0x200, 0, 0, 10);
        // field() focuses the editor, so the hint shows at once; after focus leaves, the label is
        // empty.
        assertEquals("Your name", editor.getLabel());
        editor.onFocusChanged(false);
        assertEquals("", editor.getLabel());
    }

    @Test
    public void theCaretBlinksAndHebrewTextSitsOnTheRight() throws Exception
    {
        TextEditor editor = field(0x8 | 0x1000, 0, 0, 5);
        // The cursor is hidden after the ticks at 1000 and 1300 and shown again after the tick at
        // 1700.
        editor.tickCursorBlink(1000);
        assertEquals(Boolean.FALSE, Phone.field(editor, "cursorVisible"));
        editor.tickCursorBlink(1300);
        assertEquals(Boolean.FALSE, Phone.field(editor, "cursorVisible"));
        editor.tickCursorBlink(1700);
        assertEquals(Boolean.TRUE, Phone.field(editor, "cursorVisible"));
        // An empty field aligns to 100. With the text set, the same call gives 190.
        assertEquals(100, editor.alignX(0, 10));
        editor.setText("\u05e9\u05dc\u05d5\u05dd");
        assertEquals(190, editor.alignX(0, 10));
    }
}
