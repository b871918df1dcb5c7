/*
 * Tests a HOBSession on the DEMO session from the settings that TestSupport writes. Before each
 * test, fresh settings and a new session object are created. start() sets the connect property
 * first and the session name second, then joins the thread named HOBSession-1, so the session is
 * running before anything is asserted. Events are collected in CopyOnWriteArrayLists, and last()
 * returns the newest one. Screen positions are linear: row * 80 + column.
 */
package hob.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
* HOBSession on the demo session of the engine stand-in: start, connect, keys,
* screen recognition, the intercepts, PS update type 1, and a HOBTerminal's
* mouse click and macro hotspot.
*/
public class SessionTest
{
    /** Positions in the demo's 80x24 screens: row 1, the User ID field, row 23.
    */
    private static final int TITLE = 80, USER = 8 * 80 + 21, BOTTOM = 23 * 80;

    /**
     * Created again for each test in setUp.
     */
    private HOBSession sess;
    /**
     * Only showTerminal sets the frame, which is why tearDown checks it for null.
     */
    private Frame frame;

    @Before
    public void setUp() throws Exception
    {
        // useSettings also sets HOBSession.emuSys to null, so no state left by an earlier test
        // carries over.
        TestSupport.useSettings();
        sess = new HOBSession();
    }

    @After
    public void tearDown()
    {
        if (frame != null)
            frame.dispose();
    }

    @Test
    public void startsTheNamedSessionOnly() throws Exception
    {
        List<PSEvent> ps = new CopyOnWriteArrayList<>();
        sess.addPSListener(ps::add);
        // An unknown name starts nothing: it raises no PS event, readPS returns null and send
        // returns false.
        sess.setSessName("NOSUCH");
        awaitStart();
        assertTrue(ps.isEmpty());
        assertNull(sess.readPS());
        assertFalse(sess.send("#conn"));

        // The same object then starts DEMO, which shows the failed name left it reusable.
        start(sess, false);
        assertFalse(ps.isEmpty());
        assertEquals("HOB DEMO SYSTEM", sess.readPS(TITLE, TITLE + 79).trim());
        // BOTTOM + 2 to BOTTOM + 9 is positions 1842 to 1849, eight characters.
        assertEquals("PF3=Exit", sess.readPS(BOTTOM + 2, BOTTOM + 9));
    }

    /** By the connect property, and by keys: then only the session's OIA tells.
    */
    @Test
    public void connectsAndDisconnects() throws Exception
    {
        List<Boolean> conn = new CopyOnWriteArrayList<>();
        sess.addCommListener(e -> conn.add(e.isSessConnected()));
        start(sess, false);
        // Starting without a connection still reports a comm event, and that event says
        // disconnected.
        assertEquals(Boolean.FALSE, last(conn));
        sess.setConnect(true);
        TestSupport.waitFor("connected", () -> Boolean.TRUE.equals(last(conn)));
        sess.setConnect(false);
        TestSupport.waitFor("disconnected", () -> Boolean.FALSE.equals(last(conn)));
        // The keys "#conn" and "#disconnect" switch the connection the same way the property does.
        sess.send("#conn");
        TestSupport.waitFor("connected by key", () -> Boolean.TRUE.equals(last(conn)));
        sess.send("#disconnect");
        TestSupport.waitFor("disconnected by key", () -> Boolean.FALSE.equals(last(conn)));
    }

    @Test
    public void typesIntoTheFieldAndEnterShowsTheMenu() throws Exception
    {
        start(sess, true);
        // The leading quote marks literal text, so "alice" fills positions 661 to 665.
        assertTrue(sess.send("'alice"));
        assertEquals("alice", sess.readPS(USER, USER + 4));
        assertTrue(sess.sendFunction("enter"));
        assertTrue(sess.readPS(TITLE, TITLE + 79).contains("MAIN MENU"));
    }

    /** Entry 0 needs both of its texts, which LOGON has only the first of;
    * BYE has none; only full screens are recognised, and "" ends it.
    */
    @Test
    public void recognisesScreens() throws Exception
    {
        // LOGON has "PF3=Exit" at 1842 but no "PF7=Up" at 1854, so it fails entry 0 and matches
        // entry 1. MENU matches entry 0.
        String rec = recognitionFile("SSName=DemoProject", "Screens.Count=2",
            "Screens.0.Name=MENU", "Screens.0.Count=2",
            "Screens.0.0.Pos=" + (BOTTOM + 2), "Screens.0.0.Text=PF3=",
            "Screens.0.1.Pos=" + (BOTTOM + 14), "Screens.0.1.Text=PF7=Up",
            "Screens.1.Name=LOGON", "Screens.1.Count=1",
            "Screens.1.0.Pos=" + (BOTTOM + 2), "Screens.1.0.Text=PF3=Exit");
        List<String> names = new CopyOnWriteArrayList<>();
        List<String> projects = new CopyOnWriteArrayList<>();
        sess.addSCRListener(e ->
        {
            names.add(e.getScreenName());
            projects.add(e.getProjectName());
        });
        start(sess, true);
        sess.setScrRecognitionName(rec);
        // Typing a character is no full-screen update, so it adds no name.
        sess.send("'a");
        sess.sendFunction("enter");
        // The second pf3 leads to the BYE screen, which matches no entry and is reported as "".
        sess.sendFunction("pf3");
        sess.sendFunction("pf3");
        assertEquals(Arrays.asList("LOGON", "MENU", "LOGON", ""), names);
        assertEquals("DemoProject", projects.get(0));

        // An empty name ends recognition, so the later enter leaves the list at four names.
        sess.setScrRecognitionName("");
        sess.sendFunction("enter");
        assertEquals(4, names.size());
    }

    /** Set before the start; type 0 takes the AID keys, type 1 every function key.
    */
    @Test
    public void interceptsKeys() throws Exception
    {
        List<KeysInterceptEvent> keys = new CopyOnWriteArrayList<>();
        sess.addKeysInterceptListener(keys::add);
        // The intercept is set before the start.
        sess.setKeysIntercept(true);
        start(sess, true);
        // send still returns true, but the key goes to the listener and not to the host, so the
        // screen stays on LOGON.
        assertTrue(sess.send("#enter"));
        assertEquals(1, keys.size());
        assertEquals("#enter", keys.get(0).getKey());
        assertTrue(keys.get(0).isAid());
        assertEquals("PF3=Exit", sess.readPS(BOTTOM + 2, BOTTOM + 9));

        // Type 1 also catches the non-AID key "#tab".
        sess.setKeysInterceptType(1);
        sess.send("#tab");
        assertEquals(2, keys.size());
        assertFalse(keys.get(1).isAid());

        // With the intercept off, enter reaches the host again and no further event is recorded.
        sess.setKeysIntercept(false);
        sess.send("#enter");
        assertEquals(2, keys.size());
        assertTrue(sess.readPS(TITLE, TITLE + 79).contains("MAIN MENU"));
    }

    /** With the intercept dispose() only asks; without it, it ends the session.
    */
    @Test
    public void closeInterceptHoldsDispose() throws Exception
    {
        List<CloseInterceptEvent> closes = new CopyOnWriteArrayList<>();
        List<Boolean> conn = new CopyOnWriteArrayList<>();
        sess.addCloseInterceptListener(closes::add);
        sess.addCommListener(e -> conn.add(e.isSessConnected()));
        start(sess, true);
        sess.setCloseIntercept(true);
        // With the close intercept on, dispose only raises the event, and the session still
        // accepts keys afterwards.
        sess.dispose();
        assertEquals(1, closes.size());
        assertTrue(sess.send("#enter"));

        sess.setCloseIntercept(false);
        // Without the intercept, dispose raises no event, reports a disconnect, clears the static
        // emuSys and makes send fail.
        sess.dispose();
        assertEquals(1, closes.size());
        assertEquals(Boolean.FALSE, last(conn));
        assertNull(HOBSession.emuSys);
        assertFalse(sess.send("#enter"));
    }

    @Test
    public void psUpdateType1PassesOnlyFullScreens() throws Exception
    {
        List<PSEvent> ps = new CopyOnWriteArrayList<>();
        sess.addPSListener(ps::add);
        // Type 1 holds back the PS events for partial updates. Typing still changes the screen
        // without an event, and enter raises one full-screen event.
        sess.setPSUpdateType(1);
        start(sess, true);
        // Drops the events raised during the start.
        ps.clear();
        sess.send("'a");
        assertEquals("a", sess.readPS(USER, USER));
        assertTrue(ps.isEmpty());
        sess.sendFunction("enter");
        assertEquals(1, ps.size());
        assertTrue(ps.get(0).isFullScrUpdt());
    }

    @Test
    public void clickMovesTheHostCursor() throws Exception
    {
        HOBTerminal term = showTerminal();
        List<Integer> carets = new CopyOnWriteArrayList<>();
        term.addCARETListener(e -> carets.add(e.getCaret()));
        // Clicking row 10, column 25 should put the caret at 10 * 80 + 25 = 825.
        click(term.hobScr, 10, 25, 1);
        assertEquals(Integer.valueOf(10 * 80 + 25), last(carets));
    }

    /** The menu's "3  Logoff" line holds the name of the demo macro Logoff (pf3: back to LOGON).
    */
    @Test
    public void macroNameIsAHotspotPlayingTheMacro() throws Exception
    {
        // These settings replace the ones from setUp and take effect because the session is
        // created after this call.
        TestSupport.useSettings("Sessions.0.Schemes.8.macro=true");
        HOBTerminal term = showTerminal();
        term.send("#enter");
        assertTrue(term.readPS(TITLE, TITLE + 79).contains("MAIN MENU"));
        // A double click on the macro name at row 6, column 7 plays Logoff, which goes back to
        // LOGON.
        click(term.hobScr, 6, 7, 2);
        assertEquals("PF3=Exit", term.readPS(BOTTOM + 2, BOTTOM + 9));
    }

    /** Writes a recognition file; its path.
    */
    private static String recognitionFile(String... lines) throws Exception
    {
        // The file is deleted when the JVM exits. Its lines are joined with newlines and written
        // as ISO-8859-1.
        File file = File.createTempFile("recog", ".ini");
        file.deleteOnExit();
        Files.write(file.toPath(), String.join("\n", lines).getBytes("ISO-8859-1"));
        return file.getPath();
    }

    /** Starts DEMO, connected or not, and waits until the start is over.
    */
    private static void start(HOBSession s, boolean connect) throws Exception
    {
        s.setConnect(connect);
        s.setSessName("DEMO");
        awaitStart();
    }

    /** Waits for the threads that setSessName started.
    */
    private static void awaitStart() throws Exception
    {
        // Finds the start thread by name and waits up to 15 s for it; if no thread has that name,
        // it returns at once.
        for (Thread t : Thread.getAllStackTraces().keySet())
        {
            if (t.getName().equals("HOBSession-1"))
                t.join(15000);
        }
    }

    /** A HOBTerminal in a Frame, connected to DEMO and painted.
    */
    private HOBTerminal showTerminal() throws Exception
    {
        HOBTerminal term = new HOBTerminal();
        frame = new Frame();
        frame.add(term);
        frame.setSize(900, 700);
        frame.setVisible(true);
        term.setConnect(true);
        term.setSessName("DEMO");
        awaitStart();
        HobScreenPane pane = term.hobScr.hobScrPane;
        // click() needs offsetPos and charSize, so wait until the pane has a session and an
        // offset.
        TestSupport.waitFor("the screen painted", () -> (pane.emuSess != null) && (pane.offsetPos != null));
        return term;
    }

    /** Clicks button 1 count times on the middle of a character cell of the screen.
    */
    private static void click(HOBScreen scr, int row, int col, int count)
    {
        HobScreenPane pane = scr.hobScrPane;
        // The centre of the cell, measured from the pane's painted offset.
        Point pt = new Point(pane.offsetPos.x + col * pane.charSize.width + pane.charSize.width / 2,
            pane.offsetPos.y + row * pane.charSize.height + pane.charSize.height / 2);
        scr.dispatchEvent(new MouseEvent(scr, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, pt.x, pt.y, count, false, MouseEvent.BUTTON1));
    }

    private static <T> T last(List<T> list)
    {
        // Returns null for an empty list, which lets the waits poll before any event has arrived.
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }
}
