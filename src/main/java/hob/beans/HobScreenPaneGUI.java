package hob.beans;

import hob.te.FontMgr;
import hob.te.PS;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Polygon;
import java.awt.Rectangle;

/**
*
* Class is responsible for drawing of the screen in the GUI  mode.
*/
public class HobScreenPaneGUI extends HobScreenPane {

    // Last selectedField
    private Rectangle selectedField = null;

    // Constants used for drawing of the GUI field in the drawGUIField routine.
    private static int BORDER_ONLY = 0; //field border without field fill
    /**
     * Drawing modes for drawGUIField, which compares them by value: fill only, border only, or
     * both.
     */
    private static int NO_BORDER = 1;   //field fill without field border
    private static int WITH_BORDER = 2; //field border and field fill


    /* Constructor
     */
    public HobScreenPaneGUI(HOBScreen hobScr, boolean bPrint, FontMgr fntMgr) {
        super(hobScr, bPrint, fntMgr);
    }

/*********************************************************** DRAW TEXT ***********************************************************/

    /*
     * Draw text in GUI screen mode
     */
    @Override
    protected void drawText(Graphics g, int offset, int length, int width) {
        // Attributes are fetched again on each paint, so every attrs[] lookup below sees the
        // current screen.
        attrs = getAttrs();

        if (fntMgr == null)
            return;

        // OK, now the font and parameters
        FontMetrics fm = null;

        // Without a font nothing is painted, not even the background.
        Font fnt = fntMgr.getNormalFont(fontName, nFntStyle, charSize, g);
        if (fnt == null)
            return;
        g.setFont(fnt);
        fm = g.getFontMetrics(fnt);

        // fill the background
        Rectangle clipBounds = g.getClipBounds();
        Color backGrnd = schCol.getGUIProtectedFldColor();
        setBackground(backGrnd);
        g.setColor(backGrnd);
        g.fillRect(clipBounds.x, clipBounds.y, clipBounds.width, clipBounds.height);
        // Skipped in print mode so that printing never changes the colors of the live component.
        if (!isPrintMode() && !hobScr.getBackground().equals(backGrnd))
            hobScr.setBackground(backGrnd);

        // Draw the fields' background first.
        int[] fldArray = fieldsEx;
        // Cleared before every paint; drawGUIField sets it again only when it draws a field that
        // holds the caret, and getDamagedAreas relies on that.
        selectedField = null;
        int fieldAttr = 0;
        // Actual field's start and end position.
        int fieldPos = 0;
        int fieldEnd = 0;
        // fieldsEx holds a count in [0], then four ints per field: attribute at +1, start at +3,
        // length at +4. With five or more entries the first field's attribute is the starting
        // default.
        if (fldArray.length >= 5)
            fieldAttr = fldArray[1];

        for (int i=0; i<fldArray[0]; i++) {
            int attr = fldArray[i*4+1];
            int start = fldArray[i*4+3];
            // End is inclusive, and for a field that wraps it lies past the screen. Example: start
            // 100, length 10 gives end 109.
            int end = fldArray[i*4+4] + start - 1;

            // Unprotected field found: fill its area.
            if ((attr & 0x80000000) == 0x80000000 && (attr & 0x20000000) == 0) {
                // The current field wraps past the end of the screen, so it is
                // drawn in two parts.
                if (end >= ps.getLength()) {

                    // calculate the rectangle from the start field position to the end of the screen
                    int x = ps.colOf(start); int y = ps.rowOf(start);
                    // First part of a wrapped field, from its start to the last screen position.
                    int w = ps.colOf(ps.getLength()) - x + 1; int h = ps.rowOf(ps.getLength()) - y + 1;
                    if (isCaretInWrappedField(start, end))
                        drawGUIField(g, new Rectangle(x, y, w, h), true, NO_BORDER);
                    else
                        drawGUIField(g, new Rectangle(x, y, w, h), false, NO_BORDER);

                    // calculate the rectangle from the start of the screen to the field end
                    x = 0; y = 0;
                    // Second part, at the top of the screen. Example: screen length 1920 and end
                    // 1930 give position 10, so row 0, width 11, height 1.
                    w = ps.colOf(end-ps.getLength())+1; h = ps.rowOf(end-ps.getLength())+1;
                    if (isCaretInWrappedField(start, end))
                        drawGUIField(g, new Rectangle(x, y, w, h), true, NO_BORDER);
                    else
                        drawGUIField(g, new Rectangle(x, y, w, h), false, NO_BORDER);

                }
                else {
                    // calculate the rect of the whole field
                    int x = ps.colOf(start); int y = ps.rowOf(start);
                    // For a field spanning rows the width may be zero or negative; drawGUIField
                    // then uses full-width rows and ignores it.
                    int w = ps.colOf(end)-x + 1; int h = ps.rowOf(end)-y + 1;

                    // Calculate the applied look and feel and draw the field into the given rect.
                    if (ps.getCaret() >= start && ps.getCaret()<=end)
                        drawGUIField(g, new Rectangle(x, y, w, h), true, NO_BORDER);
                    else
                        drawGUIField(g, new Rectangle(x, y, w, h), false, NO_BORDER);
                }
            }

            // Remember the offset's current field attributes.
            // Later, the field colors are drawn in the right colors.
            if (offset >= start && offset <= end) {
                fieldAttr = attr;
                // Widened by one position on each side, so the caret on the attribute byte or just
                // past the field still counts as inside.
                fieldPos = start - 1;
                fieldEnd = end + 1;
            }
        }

        // Draw the individual chars and field borders.
        for (int next=offset; next < offset + length; next++) {
            // Each run of equal attributes is drawn at once, and next is moved to its last
            // position at the bottom of the loop.
            int row = ps.rowOf(next);
            int col = ps.colOf(next);

            // Find a range of characters with the same attributes.
            int curAttr = attrs[next];

            // On a field attribute position, clear the low display bits.
            if ((curAttr & 0x80000000) == 0x80000000)
                curAttr &= ~0x77;

            // Find the range of characters in the same row with same attributes.
            // Not done in printing mode.
            int sameAttr = next;
            // In print mode every character is drawn on its own.
            if (!isPrintMode()) {
                // A run ends at the row end, the drawn range end or the screen end. It compares
                // raw attrs[], not the masked curAttr.
                while (sameAttr + 1 < ps.getLength() &&
                        sameAttr + 1 < offset + length &&
                        ps.rowOf(sameAttr+1) == row &&
                        attrs[sameAttr] == attrs[sameAttr + 1])
                    sameAttr++;
            }

            Color background = mapColor(PS.getBackground(curAttr), false);
            Color foreground = mapColor(PS.getForeground(curAttr), true);
            // Find the field borders.
            if ((curAttr & 0x80000000) == 0x80000000) {
                // The background selection is handled in the following if.
                fieldAttr = curAttr;

                // Remember the position. We use the field position to draw the correct color.
                fieldPos = next;
                // With no further attribute position in the drawn range, the field is taken to
                // reach the range end.
                fieldEnd = offset + length;

                // Run a loop to find the field end.
                for (int i=fieldPos+1; i<offset + length; i++)
                    if ((attrs[i] & 0x80000000) == 0x80000000) {
                        fieldEnd = i;
                        break;
                    }
            }

            // If current attribute is protected, set the background of all fonts to be GUI_PROT_FLD_COLOR.
            if ((fieldAttr & 0x20000000) != 0) {
                // Background comes from the field, not the character: protected, caret inside, or
                // plain input field.
                background = schCol.getGUIProtectedFldColor();
            }
            else if (ps.getCaret() >= fieldPos && ps.getCaret() <= fieldEnd){
                background = schCol.getGUISelectedFldColor();
            }
            else {
                background = schCol.getGUIInputFldColor();
            }

            if ((curAttr & 0x100) != 0)
                foreground = foreground.brighter();
            // This swap happens after brightening, so a brightened foreground ends up as the
            // background.
            if ((curAttr & 0x10) != 0) {
                Color temp = foreground;
                foreground = background;
                background = temp;
            }
            g.setColor(foreground);
            // Default underline position when no text is drawn (bit 0x400000 set).
            int vOffset = charSize.height - 2;
            if ((curAttr & 0x400000) == 0) {
                // fill the whole row with background color if needed
                if ((curAttr & 0x200050) != 0) {
                    g.setColor(background);
                    g.fillRect(col * charSize.width, row * charSize.height, charSize.width * (sameAttr - next + 1), charSize.height);
                    // Set the foreground color for the characters.
                    g.setColor(foreground);
                }

                // Centers the baseline in the cell. Example: height 16, ascent 12 gives
                // (16+12)/2-3 = 11.
                vOffset = (charSize.height + fm.getAscent()) / 2 - 3;
                //fill the whole row with characters
                for (int i = next, xCol = col; i <= sameAttr; i++, xCol++) {
                    // Spaces are skipped and blink-flagged characters are hidden in the blink
                    // phase. Masked characters (0x1000) show as '*' only in unprotected fields and
                    // never on an attribute position.
                    if ((curAttr & 0x1000) == 0) {
                        if (chars[i] != ' ' && (!isBlinkPhase() || (curAttr & 0x40) == 0))
                            g.drawChars(chars, i, 1, xCol * charSize.width, row * charSize.height + vOffset);
                    }
                    else if ((curAttr & 0x1000) != 0 && (fieldAttr & 0x20000000) == 0 && (curAttr & 0x80000000) != 0x80000000)
                        g.drawString("*", xCol * charSize.width, row * charSize.height + vOffset);
                }
                // The underline then goes on the last pixel row of the cell.
                vOffset = charSize.height - 1;
            }

            // draw UNDERLINE attribute
            if ((curAttr & 0x20) != 0 && (curAttr & 0x80000000) != 0x80000000)
                g.fillRect(col * charSize.width, row * charSize.height + vOffset, charSize.width * (sameAttr - next + 1), 1);

            // draw VECTOR attribute
            if ((curAttr & 0x80) != 0) {
                // Stops at sameAttr; the outer loop's increment then moves past the run.
                for(; next<sameAttr; next++) {
                    row = ps.rowOf(next); col = ps.colOf(next);
                    g.drawLine(col * charSize.width, row * charSize.height + vOffset, (col-1) * charSize.width, row * charSize.height + vOffset);
                }
            }
            else
                next = sameAttr; // adjust position after last same attr or vector
        }

        // draw the unprotected field's border
        for (int i=0; i<fldArray[0]; i++) {
            // Borders are drawn in a second pass, after the text, so character backgrounds cannot
            // paint over them.
            int attr = fldArray[i*4+1];
            int start = fldArray[i*4+3];
            int end = fldArray[i*4+4] + start - 1;

            // Unprotected field found: draw its border.
            if ((attr & 0x80000000) == 0x80000000 && (attr & 0x20000000) == 0) {
                // The current field wraps past the end of the screen, so it is
                // drawn in two parts.
                if (end >= ps.getLength()) {

                    // calculate the rectangle from the start field position to the end of the screen
                    int x = ps.colOf(start); int y = ps.rowOf(start);
                    int w = ps.colOf(ps.getLength()) - x + 1; int h = ps.rowOf(ps.getLength()) - y + 1;
                    if (isCaretInWrappedField(start, end))
                        drawGUIField(g, new Rectangle(x, y, w, h), true, BORDER_ONLY);
                    else
                        drawGUIField(g, new Rectangle(x, y, w, h), false, BORDER_ONLY);

                    // calculate the rectangle from the start of the screen to the field end
                    x = 0; y = 0;
                    w = ps.colOf(end-ps.getLength())+1; h = ps.rowOf(end-ps.getLength())+1;
                    if (isCaretInWrappedField(start, end))
                        drawGUIField(g, new Rectangle(x, y, w, h), true, BORDER_ONLY);
                    else
                        drawGUIField(g, new Rectangle(x, y, w, h), false, BORDER_ONLY);

                }
                else {
                    // calculate the rect of the whole field
                    int x = ps.colOf(start); int y = ps.rowOf(start);
                    int w = ps.colOf(end)-x + 1; int h = ps.rowOf(end)-y + 1;

                    // Calculate the applied look and feel and draw the field into the given rect.
                    if (ps.getCaret() >= start && ps.getCaret()<=end)
                        drawGUIField(g, new Rectangle(x, y, w, h), true, BORDER_ONLY);
                    else
                        drawGUIField(g, new Rectangle(x, y, w, h), false, BORDER_ONLY);
                }
            }
        }

        // size the pane to the whole screen
        setSize(new Dimension(charSize.width * ps.getWidth(), charSize.height * ps.getHeight()));
    }

    /*
     * Whether the caret is in a field that wraps past the end of the screen,
     * in either of its two parts.
     */
    private boolean isCaretInWrappedField(int start, int end) {
        // The caret is inside if it lies from start up to the screen length, or from 0 up to one
        // past the wrapped end.
        return (ps.getCaret() >= start && ps.getCaret()<=ps.getLength()) ||
            (ps.getCaret() >= 0 && ps.getCaret() <= end - ps.getLength()+1);
    }

    /**
     * In GUI mode the ruler, trim and cursor colors come from the GUI entries of the color scheme.
     */
    @Override
    protected Color getRulerColor() { return schCol.getGUIRulerColor(); }

    @Override
    protected Color getTrimRectColor() { return schCol.getGUITrimRectColor(); }

    @Override
    protected Color getCursorColor() { return schCol.getGUIGraphCursorColor(); }


    /*
     * Draws field into given rect.
     *
     * For each case (protected/unprotected) and selected/unselected fields
     * the color are different.
     */
    private void drawGUIField(Graphics g, Rectangle rect, boolean bSelected, int mode) {
        // convert the rect from rows and columns to pixels
        Rectangle realRect = new Rectangle(rect.x * charSize.width - 1, rect.y * charSize.height, rect.width * charSize.width - 1, rect.height * charSize.height - 1);

        // keep the rect non-empty and not negative
        if (realRect.width == 0) realRect.width++;
        // Converts cells to pixels, one pixel left of the cell and one pixel short. Example: cell
        // (5,2,10,1) at 8x16 gives (39,32,79,15).
        if (realRect.height == 0) realRect.height++;
        // Only a one-pixel nudge, enough to bring x = -1 from column 0 back to 0.
        if (realRect.x < 0) realRect.x++;
        if (realRect.y < 0) realRect.y++;
        
        // create mask for filling the field; its points are kept within the pane
        Polygon poly = new Polygon();
        // w and h are the last pixel column and row of the pane.
        int w = ps.getWidth() * charSize.width  - 1;
        int h = ps.getHeight() * charSize.height  - 1;
        
        // pull the rect back inside the pane
        if (realRect.x > w) realRect.x--;
        if (realRect.y > h) realRect.y--;

        if (rect.height == 1) {
            // For a single row, every corner is clamped into 0..w and 0..h.
            int a = Math.max(realRect.x,0), b = Math.max(realRect.y,0);
            int c = Math.max(realRect.x + realRect.width,0), d = Math.max(realRect.y + realRect.height,0);
            a = Math.min(a,w);
            b = Math.min(b,h);
            c = Math.min(c,w);
            d = Math.min(d,h);
            
            poly.addPoint(a, b);
            poly.addPoint(c, b);
            poly.addPoint(c ,d);
            poly.addPoint(a, d);

            if (mode == WITH_BORDER || mode == NO_BORDER) {
                // fill the selected field with another color
                if (bSelected)
                    g.setColor(schCol.getGUISelectedFldColor());
                else
                    g.setColor(schCol.getGUIInputFldColor());
                g.fillPolygon(poly);
            }

            // The outline uses the protected color, with black top and left and white bottom and
            // right offset by one pixel.
            if (mode == WITH_BORDER || mode == BORDER_ONLY) {
                g.setColor(schCol.getGUIProtectedFldColor());
                g.drawPolygon(poly);

                g.setColor(Color.black);
                g.drawLine(a, b, c ,b);
                g.drawLine(a, b, a, d);

                g.setColor(Color.white);
                g.drawLine(c + 1,b + 1,c + 1,d + 1);
                g.drawLine(a + 1,d + 1,c + 1,d + 1);
            }
        }
        else if (rect.height > 1){
            // distance from the top of a row to its bottom edge
            int cHeight = charSize.height - 1;
            // For several rows there is no clamping: the first row runs from x1 to the pane edge,
            // middle rows are full width, and the last row runs from 0 to x2.
            int x1 = realRect.x, y1 = realRect.y;
            int x2 = x1 + realRect.width, y2 = y1 + realRect.height;

            // Eight-point outline that follows this stepped field shape.
            poly.addPoint(x1, y1);
            poly.addPoint(w, y1);
            poly.addPoint(w, y2 - cHeight);
            poly.addPoint(x2, y2 - cHeight);
            poly.addPoint(x2, y2);
            poly.addPoint(0, y2);
            poly.addPoint(0, y1 + cHeight);
            poly.addPoint(x1, y1 + cHeight);

            if (mode == WITH_BORDER || mode == NO_BORDER) {
                // fill the selected field with another color
                if (bSelected)
                    g.setColor(schCol.getGUISelectedFldColor());
                else
                    g.setColor(schCol.getGUIInputFldColor());
                g.fillPolygon(poly);
            }

            if (mode == WITH_BORDER || mode == BORDER_ONLY) {
                g.setColor(Color.black);
                g.drawLine(x1, y1, w, y1);
                g.drawLine(0, y2, 0, y1 + cHeight);
                g.drawLine(0, y1 + cHeight, x1, y1 + cHeight);
                g.drawLine(x1, y1 + cHeight, x1, y1);

                g.setColor(Color.white);
                g.drawLine(w + 1,y1 + 1,w + 1,y2 - cHeight + 1);
                g.drawLine(w + 1,y2 - cHeight + 1,x2 + 1,y2 - cHeight + 1);
                g.drawLine(x2 + 1,y2 - cHeight + 1,x2 + 1,y2 + 1);
                g.drawLine(x2 + 1,y2 + 1,1,y2 + 1);
            }
        }

        // Holds the pixel rect of the last selected field drawn; for a wrapped field that is the
        // top part.
        if (bSelected)
            selectedField = realRect;
    }

    /*
     * Maps a color index to the GUI scheme color, applying the print settings in print mode
     */
     @Override
     protected Color mapColor(int col, boolean foreground) {
        if (isPrintMode()) {
            // Print with colorType 2, or with attributes hidden, gives plain black and white.
            if (colorType != 2 && isShowAttrs()) {
                Color color = schCol.getGUIColor(col);
                if (colorType == 1) {
                    int rgb = color.getRGB();
                    // Luma-weighted gray. Example: pure red (255,0,0) gives 76.
                    int gray = (int)(0.3 * ((rgb >> 16) & 0xFF) +
                                     0.59 * ((rgb >>  8) & 0xFF) +
                                     0.11 * ((rgb >>  0) & 0xFF));
                    if (gray < 0)
                        gray = 0;
                    if (gray > 255)
                        gray = 255;
                    if (schPrn.invertBlk)
                        gray = 255 - gray;
                    // The alpha byte of the scheme color is kept.
                    int newRGB = (rgb  & 0xFF000000) | (gray << 16) | (gray << 8) | (gray << 0);
                    color = new Color(newRGB);
                }
                else {
                    // Only pure white and pure black are swapped; other colors print as they are.
                    if (schPrn.invertBlk) {
                        if (color.equals(Color.white))
                            color = Color.black;
                        else
                            if (color.equals(Color.black))
                                color = Color.white;
                    }
                }
                return color;
            }
            if (schPrn.invertBlk) {
                // Inverted printing gives black text on white; otherwise white text on black.
                return foreground ? Color.black : Color.white;
            }
            return foreground ? Color.white : Color.black;
        }
        // On screen the scheme color is used unchanged.
        return schCol.getGUIColor(col);
    }

    /*
     * Gets the damaged areas. The method check the first field on the current 
     * position of the cursor and if the position is in the unprotected field
     * then add the damaged field part to the damaged area list/
     */ 
    @Override
    public Rectangle[] getDamagedAreas(int start, int length) {

        // inside starts true if the last paint drew a selected field.
        int caretPos = ps.getCaret(); boolean inside = (selectedField != null);
        Rectangle fieldBounds = null;
        int[] fldArr = fieldsEx;
        for(int i=0; i<fldArr[0];i++) {
            int nPos = fldArr[i * 4 + 3];
            int nLen = fldArr[i * 4 + 4];
            // The modulo maps the end of a field that wraps onto the first rows.
            int nLastPos = (nPos + nLen - 1) % ps.getLength();
            if (caretPos >= nPos && caretPos <= nLastPos) {
                // Decided by the protected bit of the attribute at the caret position.
                if ((ps.getAttr(caretPos) & 0x20000000) == 0) {
                    inside = true;
                    // A full-width band covering every row of the field.
                    fieldBounds = new Rectangle(0, ps.rowOf(nPos)*charSize.height, ps.getWidth()*charSize.width, (ps.rowOf(nLastPos) - ps.rowOf(nPos) + 1)*charSize.height);
                }
                else
                    inside = false;
                // The first field that holds the caret decides the result.
                break;
            }
        }
        // call the super method to get rects
        Rectangle[] rects = super.getDamagedAreas(start, length);
        Rectangle[] result = rects;
        // if there is something out of the boundaries form and selectedField or the fieldBounds than add it to the result array
        if (inside && selectedField == null) {
            result = new Rectangle[rects.length + 1];
            for (int i=0; i<rects.length; i++)
                result[i] = rects[i];
            if (fieldBounds != null)
                result[rects.length] = fieldBounds;
        }
        else if (!inside && selectedField != null) {
            result = new Rectangle[rects.length + 1];
            for (int i=0; i<rects.length; i++)
                result[i] = rects[i];
            result[rects.length] = selectedField;
        }
        return result;
    }
}
