package hob.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;

/**
* HOBScreen and HOBOia in a HOBTerminal on the engine stand-in's demo session:
* painting, hotspots, GUI mode and the fixed font.
*/
public class ScreenTest
{
    private Frame frame;
    private HOBTerminal term;

    /** Shows a HOBTerminal (GUI mode or not) on the demo session with the extra settings, connected.
    */
    private HobScreenPane start(boolean gui, String... settings) throws Exception
    {
        TestSupport.useSettings(settings);
        term = new HOBTerminal();
        term.setGuiShown(gui);
        final boolean[] conn = new boolean[1];
        term.addCommListener(e -> conn[0] |= e.isSessConnected());
        frame = new Frame();
        frame.add(term);
        frame.setSize(800, 500);
        frame.setVisible(true);
        term.setConnect(true);
        term.setSessName("DEMO");
        TestSupport.waitFor("the session to connect", () -> conn[0]);
        return term.hobScr.hobScrPane;
    }

    @After
    public void tearDown()
    {
        if (frame != null)
        {
            frame.dispose();
        }
        if (term != null)
        {
            term.dispose();
        }
    }

    /** Paints the component into an image of its size.
    */
    static BufferedImage paint(Component c)
    {
        // TYPE_INT_RGB has no alpha, and getRGB reports it as 0xFF, so colour checks mask it off.
        BufferedImage img = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics g = img.getGraphics();
        // The image's Graphics has no clip, and getClipBounds would return null. Setting one gives
        // clip-based painting the whole component.
        g.setClip(0, 0, c.getWidth(), c.getHeight());
        c.paint(g);
        g.dispose();
        return img;
    }

    /** Number of pixels of that colour in the rectangle.
    */
    static int count(BufferedImage img, int x0, int y0, int x1, int y1, Color c)
    {
        int n = 0;
        // x1 and y1 are exclusive. An empty or inverted rectangle counts 0.
        for (int y = y0; y < y1; y++)
        {
            for (int x = x0; x < x1; x++)
            {
                // Only the RGB bits are compared, so the alpha of neither side matters.
                if ((img.getRGB(x, y) & 0xFFFFFF) == (c.getRGB() & 0xFFFFFF))
                    n++;
            }
        }
        return n;
    }

    /** Number of pixels of that colour in the screen cells of a row from column col0 up to col1.
    */
    private static int count(BufferedImage img, HobScreenPane pane, int row, int col0, int col1, Color c)
    {
        int w = pane.charSize.width;
        int h = pane.charSize.height;
        // The cells of columns col0 to col1 - 1. For row 3, columns 2 to 9, this is 7 cells, from
        // offset + 2 * width to offset + 9 * width.
        return count(img, pane.offsetPos.x + col0 * w, pane.offsetPos.y + row * h, pane.offsetPos.x + col1 * w,
            pane.offsetPos.y + (row + 1) * h, c);
    }

    /** Colour of the middle of a screen cell.
    */
    private static int cell(BufferedImage img, HobScreenPane pane, int row, int col)
    {
        // The middle of the cell, away from cell borders. For a blank cell this is the background
        // colour.
        return img.getRGB(pane.offsetPos.x + col * pane.charSize.width + pane.charSize.width / 2,
            pane.offsetPos.y + row * pane.charSize.height + pane.charSize.height / 2) & 0xFFFFFF;
    }

    /** The hotspot buttons on the screen (painted once, which places them) by their screen text.
    */
    private Map<String, HSButton> hotspots(HobScreenPane pane)
    {
        // The buttons are placed only when painted, so paint before reading the components.
        paint(term.hobScr);
        Map<String, HSButton> map = new TreeMap<>();
        for (Component c : term.hobScr.getComponents())
        {
            if (c instanceof HSButton)
            {
                HSButton hb = (HSButton) c;
                // The key is the screen text under the button. TreeMap.put keeps the last button
                // when two show the same text.
                map.put(new String(pane.chars, hb.nPos, hb.nLen), hb);
            }
        }
        return map;
    }

    /** Clicks a button with the mouse.
    */
    private static void click(HSButton hb)
    {
        // The events a real click delivers, in order: enter, press, release, at a point inside the
        // button.
        for (int id : new int[] {MouseEvent.MOUSE_ENTERED, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED})
        {
            hb.dispatchEvent(new MouseEvent(hb, id, System.currentTimeMillis(), 0, 2, 2, 1, false, MouseEvent.BUTTON1));
        }
    }

    @Test
    public void screenShowsSessionTextInSchemeColours() throws Exception
    {
        // color0 is the background and color5 is protected data. Both are set to values no other
        // scheme colour is expected to take.
        HobScreenPane pane = start(false, "Sessions.0.Schemes.11.color0=0x000040", "Sessions.0.Schemes.11.color5=0x12C456");
        BufferedImage img = paint(term.hobScr);

        // "Welcome" on row 3 is protected data (turquoise, index 5) on the background of index 0
        assertTrue(count(img, pane, 3, 2, 9, new Color(0x12C456)) > 0);
        // Row 2 holds no protected text, and its middle cell shows the color0 background.
        assertEquals(0, count(img, pane, 2, 0, 80, new Color(0x12C456)));
        assertEquals(0x000040, cell(img, pane, 2, 40));
    }

    @Test
    public void pfKeyHotspotSendsThePfKey() throws Exception
    {
        HobScreenPane pane = start(false);
        click(hotspots(pane).get("PF3"));
        TestSupport.waitFor("the BYE screen", () -> term.hobSess.readPS().contains("You are logged off"));
    }

    @Test
    public void guiModeFillsInputFields() throws Exception
    {
        HobScreenPane pane = start(true, "Sessions.0.Schemes.11.guiInputFld=0xABCDEF");
        BufferedImage img = paint(term.hobScr);

        // The password field (row 10, columns 21-28) does not hold the cursor
        assertEquals(0xABCDEF, cell(img, pane, 10, 24));
        // Row 12 is protected, and takes the GUI protected field colour.
        assertEquals(pane.schCol.getGUIProtectedFldColor().getRGB() & 0xFFFFFF, cell(img, pane, 12, 24));
    }

    @Test
    public void fixedFontShowsInCustomFontPanel() throws Exception
    {
        HobScreenPane pane = start(false, "Sessions.0.Schemes.4.autoFntSize=false", "Sessions.0.Schemes.4.fntSize=20",
            "Sessions.0.Schemes.11.color5=0x12C456");
        CustomFontPnl pnl = pane.dsg_custfont_pnl;
        assertTrue(pnl != null && pnl.isShowing());
        BufferedImage img = paint(pnl);

        // With autoFntSize off, the cell width is exactly the width of a 20-point Monospaced
        // character.
        assertEquals(pnl.getFontMetrics(new Font("Monospaced", Font.PLAIN, 20)).charWidth('A'), pane.charSize.width);
        assertTrue(count(img, pane, 3, 2, 9, new Color(0x12C456)) > 0);
    }

    @Test
    public void oiaShowsSessionOiaText() throws Exception
    {
        start(false, "Sessions.0.Schemes.11.oiaText=0xFF8000");
        BufferedImage img = paint(term.hobOia);
        // One OIA column, taking 80 columns across the width.
        int w = term.hobOia.getWidth() / 80;
        Color text = new Color(0xFF8000);

        // "4A" (connected) in columns 0-1, blanks in the middle
        assertTrue(count(img, 0, 0, 2 * w, img.getHeight(), text) > 0);
        // Columns 20 to 59.
        assertEquals(0, count(img, 20 * w, 0, 60 * w, img.getHeight(), text));
    }

    /** A HOBScreen on its own, joined to the session as HOBTerminal joins its screen, keeps its OIA.
    */
    @Test
    public void screenOnItsOwnKeepsItsOia() throws Exception
    {
        TestSupport.useSettings("Sessions.0.Schemes.11.oiaText=0xFF8000");
        HOBSession sess = new HOBSession();
        HOBScreen scr = new HOBScreen();
        final boolean[] conn = new boolean[1];
        sess.addCommListener(e -> conn[0] |= e.isSessConnected());
        // The same listeners a HOBTerminal wires between its session and its screen.
        sess.addPSListener(scr);
        sess.addOIAListener(scr);
        sess.addCARETListener(scr);
        sess.addCommListener(scr);
        scr.addSendKeyListener(sess);
        frame = new Frame();
        frame.add(scr);
        frame.setSize(800, 500);
        frame.setVisible(true);
        sess.setConnect(true);
        sess.setSessName("DEMO");
        TestSupport.waitFor("the session to connect", () -> conn[0]);
        // The paint call is there for its side effect: it places the hotspot buttons. Its result
        // is never null.
        TestSupport.waitFor("the PF3 hotspot", () -> paint(scr) != null
            && Arrays.stream(scr.getComponents()).anyMatch(c -> c instanceof HSButton));

        assertTrue(Arrays.asList(scr.getComponents()).contains(scr.hobOia));
        BufferedImage img = paint(scr.hobOia);
        // Width / 40 spans the first two of 80 columns, where "4A" is shown.
        assertTrue(count(img, 0, 0, img.getWidth() / 40, img.getHeight(), new Color(0xFF8000)) > 0);
        sess.dispose();
    }

    @Test
    public void pfKeyFormats() throws Exception
    {
        // "PF#fn#" takes a function number 1-24 and types it; "###nn#" a literal # and any number, typed with Enter
        HobScreenPane pane = start(false, "Screens.LOGON.Rows.22=\\  PF25=None  #30=Thirty",
            "Sessions.0.Schemes.8.pfFormats.1.Cnt=2",
            "Sessions.0.Schemes.8.pfFormats.1.0.Format=PF#fn#", "Sessions.0.Schemes.8.pfFormats.1.0.Action=1",
            "Sessions.0.Schemes.8.pfFormats.1.1.Format=###nn#", "Sessions.0.Schemes.8.pfFormats.1.1.Action=2");
        Map<String, HSButton> hs = hotspots(pane);

        // PF25 is outside 1-24, so it gives no hotspot.
        assertEquals(new HashSet<>(Arrays.asList("#30", "PF3")), hs.keySet());
        // Action 1 keeps only the number.
        assertEquals("3", hs.get("PF3").actionData);
        // Action 2 adds Enter as "\n".
        assertEquals("30\n", hs.get("#30").actionData);

        // Each click types it with Enter
        List<KeysInterceptEvent> keys = new CopyOnWriteArrayList<>();
        term.addKeysInterceptListener(keys::add);
        term.setKeysIntercept(true);
        click(hs.get("#30"));
        click(hs.get("#30"));
        // With the intercept on, each click is one intercepted event, not a send to the host.
        assertEquals(2, keys.size());
    }

    /** Adjacent protected fields merge into one that ends where the last one ends.
    */
    @Test
    public void mergesAdjacentProtectedFields()
    {
        int prot = 0x80000000 | 0x20000000;
        // The first int is the field count: two fields in, one field out.
        int[] merged = new HOBScreen().hobScrPane.mergeFlds(new int[] {2, prot, 0, 1, 9, prot, 10, 11, 19});
        assertEquals(1, merged[0]);
        assertEquals(1, merged[3]);
        assertEquals(29, merged[4]);
    }

    @Test
    public void userDefinedHotspotActions() throws Exception
    {
        // A doubled quote inside the quotes stands for one quote. For type 2, the text after the
        // name is dropped, as the assertion below shows.
        HobScreenPane pane = start(false, "Sessions.0.Schemes.8.userDefined=true", "Sessions.0.Schemes.8.hotspots.Cnt=4",
            "Sessions.0.Schemes.8.hotspots.0.Name=Welcome", "Sessions.0.Schemes.8.hotspots.0.Action=1,\"A\"\"B\"",
            "Sessions.0.Schemes.8.hotspots.1.Name=SYSTEM", "Sessions.0.Schemes.8.hotspots.1.Action=2,enter <Enter key>",
            "Sessions.0.Schemes.8.hotspots.2.Name=User", "Sessions.0.Schemes.8.hotspots.2.Action=enter",
            "Sessions.0.Schemes.8.hotspots.3.Name=Password", "Sessions.0.Schemes.8.hotspots.3.Action=7,x");
        Map<String, HSButton> hs = hotspots(pane);

        // No comma and an unknown type give no hotspot
        assertEquals(new HashSet<>(Arrays.asList("Welcome", "SYSTEM", "PF3")), hs.keySet());
        assertEquals(2, hs.get("SYSTEM").nAction);
        assertEquals("enter", hs.get("SYSTEM").actionData);

        // Type 1 types the unquoted text at the cursor (the user ID field, row 8 column 21)
        click(hs.get("Welcome"));
        // Row 8, column 21 is 661. The doubled quote was typed as one.
        TestSupport.waitFor("the typed text", () -> term.hobSess.readPS().startsWith("A\"B", 8 * 80 + 21));
    }
}
