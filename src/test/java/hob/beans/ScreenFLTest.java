/*
 * Checks that a HOBScreenFL joined by hand to a HOBSession names each recognised screen, records a
 * dragged piece of screen text as a recognition and deletes it again, and shows a lost connection
 * in its OIA once recording is off. The setup links the session's presentation space, caret and
 * connection events to the screen, and the screen's keys back to the session, then connects to
 * DEMO. The tests drive the component with KeyEvents and MouseEvents built by hand. The screen
 * events they raise collect in a list, and the last entry in that list is the current screen name.
 */
package hob.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import hob.te.SchSurfers;

import java.awt.Color;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Vector;
import java.util.function.IntSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
* HOBScreenFL records screen recognitions once a SchSurfers is set.
*/
public class ScreenFLTest
{
    private HOBSession sess;
    private HOBScreenFL fl;
    private Frame frame;
    /**
     * A Vector, whose methods are synchronized, keeps the SCREvents in the order they arrive;
     * lastName reads its newest entry.
     */
    private List<SCREvent> scr = new Vector<>();

    @Before
    public void start() throws Exception
    {
        // Not centred, the screen is painted at the top left: a mouse position is column * width.
        TestSupport.useSettings("Sessions.0.Schemes.4.centerView=false", "Sessions.0.Schemes.11.oiaText=0xFF8000");
        sess = new HOBSession();
        fl = new HOBScreenFL();
        // Without these links in both directions, no host screen would reach the component and no
        // key typed on it would reach the host.
        sess.addPSListener(fl);
        sess.addCARETListener(fl);
        sess.addCommListener(fl);
        fl.addSendKeyListener(sess);
        // Setting a SchSurfers turns recording on; notRecordingShowsTheLostConnection sets it to
        // null to turn it off again.
        fl.setSchSurfers(new SchSurfers());
        fl.setProjName("DEMOPRJ");
        fl.addSCRListener(scr::add);
        frame = new Frame();
        // A null layout with bounds at 0,0 lets mouse() derive pixel positions from the cell size
        // alone, together with centerView=false.
        frame.setLayout(null);
        frame.add(fl);
        fl.setBounds(0, 0, 808, 508);
        frame.setSize(900, 600);
        frame.setVisible(true);
        sess.setConnect(true);
        sess.setSessName("DEMO");
    }

    @After
    public void close()
    {
        frame.dispose();
    }

    private String lastName()
    {
        // Null until the first screen is reported, which lets waitFor poll on it.
        return scr.isEmpty() ? null : scr.get(scr.size() - 1).getScreenName();
    }

    private void key(int code)
    {
        // Only the key code matters here, so no character is given.
        fl.dispatchEvent(new KeyEvent(fl, KeyEvent.KEY_PRESSED, 0, 0, code, KeyEvent.CHAR_UNDEFINED));
    }

    private void mouse(int id, int mods, int button, int row, int col)
    {
        // Aims at the centre of a cell: with cells 10 pixels wide, column 5 gives x = 50 + 5 = 55.
        int x = col * fl.hobScrPane.charSize.width + fl.hobScrPane.charSize.width / 2;
        int y = row * fl.hobScrPane.charSize.height + fl.hobScrPane.charSize.height / 2;
        fl.dispatchEvent(new MouseEvent(fl, id, 0, mods, x, y, 1, false, button));
    }

    @Test
    public void eachNewScreenGetsAName()
    {
        // The session starts asynchronously, so the first name has to be waited for; the later
        // keys are asserted at once, with no wait.
        TestSupport.waitFor("the first screen's name", () -> lastName() != null);
        String logon = lastName();
        assertEquals("DEMOPRJ", scr.get(scr.size() - 1).getProjectName());

        key(KeyEvent.VK_ENTER);
        String menu = lastName();
        assertNotNull(menu);
        assertNotEquals(logon, menu);
        key(KeyEvent.VK_F3);
        assertEquals(logon, lastName());
    }

    @Test
    public void dragAddsARecognitionAndDeleteRemovesIt()
    {
        TestSupport.waitFor("connect", () -> fl.isSessConnected());
        key(KeyEvent.VK_ENTER);

        // Drag across "Browse" (row 4, columns 5-10) on MENU.
        int recogs = fl.currentSurfScr.getNoOfRecog();
        // Press on column 5, drag with button 1 held to column 10, and release: this covers the
        // six cells that hold "Browse".
        mouse(MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1, 4, 5);
        mouse(MouseEvent.MOUSE_DRAGGED, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.NOBUTTON, 4, 10);
        mouse(MouseEvent.MOUSE_RELEASED, 0, MouseEvent.BUTTON1, 4, 10);
        assertEquals(recogs + 1, fl.currentSurfScr.getNoOfRecog());
        assertEquals("Browse", fl.currentSurfScr.getRecogText(recogs));
        // The recognition stores a linear screen position: 4 * 80 + 5 = 325.
        assertEquals(4 * 80 + 5, fl.currentSurfScr.getRecogTextPos(recogs));

        // A right click on it, then the popup menu's "delete".
        mouse(MouseEvent.MOUSE_RELEASED, 0, MouseEvent.BUTTON3, 4, 7);
        // Calls the popup's handler directly, with the first delete item as the source, instead of
        // opening the popup menu.
        fl.actionPerformed(new ActionEvent(fl.delMItems[0], ActionEvent.ACTION_PERFORMED, "delete"));
        assertEquals(recogs, fl.currentSurfScr.getNoOfRecog());
    }

    /** Not recording, it shows a lost connection in its OIA as a HOBScreen does.
    */
    @Test
    public void notRecordingShowsTheLostConnection()
    {
        TestSupport.waitFor("connect", () -> fl.isSessConnected());
        fl.setSchSurfers(null);
        // The OIA is 80 columns wide, so letters counts orange pixels from 3 * w up to 8 * w, that
        // is, in columns 3 to 7.
        int w = fl.hobOia.getWidth() / 80;
        IntSupplier letters = () -> ScreenTest.count(ScreenTest.paint(fl.hobOia), 3 * w, 0, 8 * w, fl.hobOia.getHeight(),
            new Color(0xFF8000));

        // Columns 3-7 are blank in the host's OIA, and hold letters of "Not connected"
        key(KeyEvent.VK_TAB);
        // Wait first until those columns are blank, so that any letters seen after the disconnect
        // come from the connection message.
        TestSupport.waitFor("the host's OIA", () -> letters.getAsInt() == 0);
        sess.setConnect(false);
        TestSupport.waitFor("the OIA to say so", () -> letters.getAsInt() > 0);
    }
}
