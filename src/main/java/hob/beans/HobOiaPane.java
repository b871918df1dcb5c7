/*
 * Holds and paints the one-line status text of an emulator session on a HOBOia component.
 * updatePSinfo must succeed before anything is drawn: it binds the session, loads the color and
 * display schemes, and copies the status text into a fixed-length character buffer. repaint then
 * draws only once the session and both schemes are set. Drawing fills the background, adds a
 * one-pixel separator at the top and places each non-blank character in its own equal-width cell.
 */
package hob.beans;

import hob.emudhom.EmuSession;
import hob.te.FontMgr;
import hob.te.PS;
import hob.te.SchColor;
import hob.te.SchDisp;
import hob.tools.Member;
import hob.tools.PNode;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

public class HobOiaPane {

    private HOBOia hobOia;
    private FontMgr fntMgr;
    protected Dimension charSize;
    protected EmuSession emuSess;
    private SchColor schCol;		// Color scheme information.
    private SchDisp schDisp;		// Display scheme information.
    protected PS ps = null;
    protected char[] oiaChars = null;

    public HobOiaPane(HOBOia hobOia, FontMgr fntMgr) {
        this.hobOia = hobOia;
        this.fntMgr = fntMgr;
        // The buffer length taken from this PS never changes afterwards; updatePSinfo copies into
        // it and getCharSize divides the width by it.
        ps = new PS(80, 24);
        oiaChars = ps.getOIAtext();
    }

    protected boolean repaint(Graphics g) {
        // Returns false without drawing until updatePSinfo has succeeded, since it sets emuSess
        // and the cached schemes.
        if (g == null || emuSess == null || schCol == null || schDisp == null) {
            return false;
        }

        draw(g);

        return true;
    }

    protected void draw(Graphics g) {
        Color fgCol, bgCol, sepCol;	// text foreground, background and separator color.
        Dimension oiaSize;		// WxH in pixels.

        oiaSize = hobOia.getSize();
        charSize = getCharSize();
        fgCol = schCol.getOIATextColor();
        bgCol = schCol.getOIABgColor();
        sepCol = schCol.getOIASepColor();

        // Prepare the specified graphics context and paint the background color.
        g.setColor(bgCol);
        g.fillRect(0, 0, oiaSize.width, oiaSize.height);

        g.setColor(sepCol);
        g.fillRect(0, 0, oiaSize.width, 1);// The up line.

        // Prepare to paint text.
        g.setColor(fgCol);
        // The font is sized to the computed cell; when none is found, only the background and
        // separator are painted.
        Font fnt = fntMgr.getNormalFont(schDisp.fntName, schDisp.fntStyle, charSize, g);
        g.setFont(fnt);
        if (fnt == null) {
            return;
        }

        // Get the font metrics to calculate the y offset.
        FontMetrics fm = g.getFontMetrics(fnt);

        // Paint the OIA text.
        for (int i = 0; i != oiaChars.length; i++) {
            if (oiaChars[i] != ' ') {
                // Character i lands at x = i * cell width, with its baseline at the cell height
                // minus the font descent.
                g.drawChars(oiaChars, i, 1, i * charSize.width, charSize.height - fm.getDescent());
            }
        }

        return;
    }

    protected boolean updatePSinfo(HOBSession hobSess, String oiaText) {
        PNode pnOIAinfo;
        char[] newOiaChars;
        char[] tmp;

        if (hobSess == null || hobSess.emuSess == null) {
            // No (hob)session is active.
            System.out.println("No session available for getting oia information");
            this.emuSess = null;
            return false;
        }

        emuSess = hobSess.emuSess;

        // On any failure emuSess is cleared, so repaint stops drawing until a later call succeeds.
        if (!cacheSchemes()) {
            System.out.println("Error in oia resetting data");
            this.emuSess = null;
            return false;
        }

        // With no text from the caller, the "Txt" entry of the session's status node is used,
        // defaulting to empty.
        if (oiaText == null || oiaText.length() == 0) {
            pnOIAinfo = new PNode();
            if (!emuSess.readOIA(pnOIAinfo)) {
                System.out.println("Error in getting oia information");
                this.emuSess = null;
                return false;
            }
            oiaText = pnOIAinfo.readString("Txt", "");
        }

        newOiaChars = oiaText.toCharArray();
        // Shorter text is padded with blanks, e.g. 10 characters into an 80-slot buffer leaves 70
        // blanks. Longer text is cut off by the copy below, which takes only the buffer's length.
        if (newOiaChars.length < oiaChars.length) {
            tmp = new char[oiaChars.length];
            System.arraycopy(newOiaChars, 0, tmp, 0, newOiaChars.length);
            for (int i = newOiaChars.length; i < tmp.length; i++) {
                tmp[i] = ' ';
            }
            newOiaChars = tmp;
        }

        System.arraycopy(newOiaChars, 0, oiaChars, 0, oiaChars.length);
        charSize = getCharSize();

        return true;
    }

    private boolean cacheSchemes() {
        PNode pnRet;

        // Each scheme is fetched only while its field is null, so later calls reuse the first
        // schemes loaded, even for another session.
        if (schCol == null) {
            pnRet = new PNode();
            if (!emuSess.getScheme(11, pnRet, true)) {
                return false;
            }
            schCol = new SchColor(pnRet.readInt("ID", 0), pnRet.getNode("Data"), new Member(pnRet.readString("LO", ""), null, null));
        }

        if (schDisp == null) {
            pnRet = new PNode();
            if (!emuSess.getScheme(4, pnRet, true)) {
                return false;
            }
            schDisp = new SchDisp(pnRet.readInt("ID", 0), pnRet.getNode("Data"), new Member(pnRet.readString("LO", ""), null, null));
        }

        return true;
    }

    private Dimension getCharSize() {
        Dimension cSize;		// WxH in pixels.
        int cols, width, height, colWidth;

        // Compute the average column width and maximum height.
        cols = oiaChars.length;
        width = hobOia.getSize().width;
        height = hobOia.getSize().height;
        // Integer division drops the remainder, e.g. 645 pixels over 80 columns gives 8 pixels per
        // column, leaving 5 pixels unused.
        colWidth = width / cols;

        // The maximum height applies to all columns.
        cSize = new Dimension(colWidth, height);

        return cSize;
    }
}
