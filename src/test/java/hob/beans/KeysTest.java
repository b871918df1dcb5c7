package hob.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Frame;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
* Keys typed on the screen reach the host through the key tables /hob/tab/key2001.gif ...
* key2008.gif and the function names of hob.te.res.RcHA.
*/
public class KeysTest
{
    private HOBTerminal term;
    private Frame frame;
    private volatile boolean connected;

    @Before
    public void connect() throws Exception
    {
        TestSupport.useSettings();
        term = new HOBTerminal();
        // The flag is OR-ed, so once a connected event is seen, later events cannot clear it. It
        // is volatile because it is set in the listener and polled by waitFor.
        term.addCommListener(e -> connected |= e.isSessConnected());
        frame = new Frame();
        frame.add(term);
        frame.setSize(700, 500);
        frame.setVisible(true);
        term.setConnect(true);
        term.setSessName("DEMO");
        TestSupport.waitFor("connect", () -> connected);
    }

    @After
    public void close()
    {
        frame.dispose();
    }

    private void press(int code, int mods, char ch)
    {
        // Only KEY_PRESSED is sent, with the character filled in. This is the event that
        // convertCodeKey turns into host input.
        term.hobScr.dispatchEvent(new KeyEvent(term.hobScr, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), mods, code, ch));
    }

    private void type(String text)
    {
        for (char c : text.toCharArray())
            press(KeyEvent.getExtendedKeyCodeForChar(c), 0, c);
    }

    private String row(int row, int col, int len)
    {
        // The screen is 80 columns wide, so row 8, column 21 is 661. The end passed to readPS is
        // inclusive, which is why len - 1 is added.
        int pos = row * 80 + col;
        return term.readPS(pos, pos + len - 1);
    }

    @Test
    public void typingFillsTheLogonFieldsAndEnterShowsTheMenu()
    {
        type("joe");
        press(KeyEvent.VK_TAB, 0, '\t');
        type("pw7");
        // The field is 8 wide, and the rest of the field reads as blanks.
        assertEquals("joe     ", row(8, 21, 8));
        assertEquals("pw7     ", row(10, 21, 8));

        press(KeyEvent.VK_ENTER, 0, '\n');
        assertEquals("PF3=Return", row(23, 2, 10));
    }

    @Test
    public void keysInNoTableGoAsTextOrNotAtAll()
    {
        // Shift counts only for the keys of the tables (Shift+Tab, Shift+F1-F12): a letter stays text.
        assertEquals("'B", term.hobSess.convertCodeKey(new KeyEvent(term.hobScr, KeyEvent.KEY_PRESSED, 0, InputEvent.SHIFT_DOWN_MASK, KeyEvent.VK_B, 'B')));

        // F3 is pf3 (LOGON -> BYE); Ctrl+F3 is in no table and has no character: nothing is sent.
        KeyEvent ctrlF3 = new KeyEvent(term.hobScr, KeyEvent.KEY_PRESSED, 0, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_F3, KeyEvent.CHAR_UNDEFINED);
        // Null means convertCodeKey produced nothing to send.
        assertNull(term.hobSess.convertCodeKey(ctrlF3));
        // 0 to 1919 is all 24 x 80 cells, inclusive. The screen and cursor are kept so the test
        // can show the key changed neither.
        String ps = term.readPS(0, 1919);
        int cursor = term.hobScr.getCursorPos();
        press(KeyEvent.VK_F3, InputEvent.CTRL_DOWN_MASK, KeyEvent.CHAR_UNDEFINED);
        assertEquals(ps, term.readPS(0, 1919));
        assertEquals(cursor, term.hobScr.getCursorPos());
    }
}
