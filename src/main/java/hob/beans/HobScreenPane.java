package hob.beans;

import hob.emudhom.EmuSession;
import hob.te.FontMgr;
import hob.te.PS;
import hob.te.SchColor;
import hob.te.SchDisp;
import hob.te.SchHotspots;
import hob.te.SchLocalPrn;
import hob.te.SchOthers;
import hob.te.SurfScreen;
import hob.tools.Member;
import hob.tools.PNode;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.ScrollPane;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

public class HobScreenPane {
	// ----------------------------
	// This is the class that is able to draw the screen.
	// It is used in HOBScreen class to draw on HOBScreen's Graphics.
	// The Graphics is received as a parameter from Java.
	// ----------------------------

	// Parent component (that will take care of events from user)
	protected HOBScreen hobScr = null;

	// Painting scheme related info
	protected boolean bPrint = false;
	/**
	 * Starts at 0x0 and is recomputed on each draw and PS update. The geometry helpers use the
	 * last computed value.
	 */
	protected Dimension charSize = new Dimension(0, 0);
	protected Dimension size; // drawing area size in pixels
	protected Color background = null;
	protected int paintArea = 1;
	protected int colorType = 3;

	// Drawing offset inside the component
	protected Point offsetPos = null;

	// Session reference
	protected EmuSession emuSess = null;

	// Model to draw
	protected PS ps = null;
	protected char[] chars = null;
	protected int[] attrs = null;

	// PS Info related values
	protected int emuType;
	protected int attrProtType;

	// Schemes
	public SchColor schCol = null;
	public SchLocalPrn schPrn = null;
	public SchDisp schDisp = null;
	public SchHotspots schHot = null;
	public SchOthers schOthers = null;

	// Font manager
	protected FontMgr fntMgr;
	protected int fntWidth = 7;
	protected int fntHeight = 25;

	// Screen graphics font properties
	protected int nFntStyle = Font.PLAIN;
	protected String fontName = "Monospaced";
	protected int nFntSize = 10;

	// HS related variables
	private int nLastLen = 1;
	private Hashtable htHotspots;
	private Vector vHotspots;
	protected int[] fieldsEx = null;

	// Custom Fonts Related
	ScrollPane dsg_custfont_scrollpnl = new ScrollPane();
	/**
	 * When set, the screen is drawn on this panel inside the scroll pane and cell size comes from
	 * font metrics. It exists only on screens with a fixed font size.
	 */
	CustomFontPnl dsg_custfont_pnl = null;
	
	public HobScreenPane(HOBScreen hobScr, boolean bPrint, FontMgr fntMgr) {
		this.hobScr = hobScr;
		this.bPrint = bPrint;
		this.fntMgr = fntMgr;

		// Default 80x24 model until updatePSinfo resizes it. chars and attrs must be re-fetched
		// whenever ps is replaced.
		ps = new PS(80, 24);
		chars = ps.getChars();
		attrs = ps.getAttrs();

		// Emulator related defaults
		emuType = 0;
		attrProtType = 1;
	}

	/**
	 * Only schemes that are still null are fetched. The first failure returns false, and schemes
	 * loaded before it stay cached. Font and area settings are copied only when at least one
	 * scheme was loaded in this call: from the printer scheme in print mode, from the display
	 * scheme otherwise.
	 */
	private boolean cacheSchemes() {
		PNode pnRet = null;
		/* --Default schemes-------------------------------------------*/
		boolean bSchChanged = false;

		if (schCol == null) {
			pnRet = new PNode();
			if (!emuSess.getScheme(11, pnRet, true))
				return false;

			schCol = new SchColor(pnRet.readInt("ID", 0), pnRet.getNode("Data"), new Member(pnRet.readString("LO", ""), null, null));
			bSchChanged = true;
		}

		if (schDisp == null) {
			pnRet = new PNode();
			if (!emuSess.getScheme(4, pnRet, true))
				return false;

			schDisp = new SchDisp(pnRet.readInt("ID", 0), pnRet.getNode("Data"), new Member(pnRet.readString("LO", ""), null, null));
			bSchChanged = true;
		}

		if (schPrn == null) {
			pnRet = new PNode();
			if (!emuSess.getScheme(1, pnRet, true))
				return false;

			schPrn = new SchLocalPrn(pnRet.readInt("ID", 0), pnRet.getNode("Data"), new Member(pnRet.readString("LO", ""), null, null));
			bSchChanged = true;
		}

		if (schHot == null) {
			pnRet = new PNode();
			if (!emuSess.getScheme(8, pnRet, true))
				return false;

			schHot = new SchHotspots(pnRet.readInt("ID", 0), pnRet.getNode("Data"), new Member(pnRet.readString("LO", ""), null, null));
			bSchChanged = true;
		}

		if (schOthers == null) {
			pnRet = new PNode();
			if (!emuSess.getScheme(12, pnRet, true))
				return false;

			schOthers = new SchOthers(pnRet.readInt("ID", 0), pnRet.getNode("Data"), new Member(pnRet.readString("LO", ""), null, null));
			bSchChanged = true;
		}

		if (bSchChanged) {
			if (bPrint) {
				fontName = schPrn.fontName;
				nFntStyle = schPrn.fontStyle;
				nFntSize = schPrn.fontSize;
				paintArea = schPrn.printArea;
				colorType = schPrn.colorType;
			} else {
				// With a raster font the current fontName is kept, initially "Monospaced".
				if (!schDisp.rasterFnt)
					fontName = schDisp.fntName;
				nFntStyle = schDisp.fntStyle;
				nFntSize = schDisp.fntSize;
			}
		}
		return true;
	}

	protected boolean repaint(Graphics g) {

		// Nothing is painted until updatePSinfo has set a session and cacheSchemes has loaded
		// every scheme.
		if (g == null || emuSess == null || schCol == null || schPrn == null || schDisp == null || schHot == null || schOthers == null)
			return false;

		// Order matters. draw sets offsetPos and leaves size at the PS pixel size. updateSize then
		// restores size to the drawing area, and fillEmptySpace needs both.
		draw(g);
		updateSize();
		fillEmptySpace(g);
		return true;
	}

	protected void draw(Graphics g) {
		Rectangle clipBounds = g.getClipBounds();
		charSize = getCharSize();

		if (offsetPos == null) {
			// Compute drawing offset
			offsetPos = new Point(0, 0);
			if (isCenterView())
				center(offsetPos);
			refreshButtons(true);
		}

		setSize(new Dimension(charSize.width * ps.getWidth(), charSize.height * ps.getHeight()));

		// Determine bounds of clip rectangle inside model
		Point ptStart = mapToRowCol(clipBounds.getLocation());
		// Adding charSize.width - 1 makes ptEnd.x one past the last covered column, so iWidth is
		// the number of covered columns. Example: cell width 10 and clip x 50 width 100 give
		// columns 5 to 15, so iWidth is 10.
		Point ptEnd = mapToRowCol(new Point(clipBounds.x + clipBounds.width + charSize.width - 1, clipBounds.y + clipBounds.height - 1));

		// The linear range covers whole rows between the clip's top and bottom, including columns
		// left and right of the clip. drawText uses the width argument to skip those columns.
		int start = ps.posOf(ptStart.y, ptStart.x);
		int end = ps.posOf(ptEnd.y, ptEnd.x) + 1;
		if (end > ps.getLength())
			end = ps.getLength();

		int iWidth = ptEnd.x - ptStart.x;

		draw(g, start, end - start, iWidth);
	}

	private synchronized void draw(Graphics g, int offset, int length, int width) {

		if (hobScr == null || g == null || length == 0)
			return;

		// Translate graphics by offset position
		g.translate(offsetPos.x, offsetPos.y);

		// Draw (offset, length) characters from the model
		drawText(g, offset, length, width);

		// Draw caret (if needed)
		if (isCtVisible())
			drawCaret(g);

		// Draw for mouse scrRecoRec
		if (hobScr instanceof HOBScreenFL) {
			if (((HOBScreenFL)hobScr).isScrRecoRecStarted()) {
				drawScrRecogSelections(g, ((HOBScreenFL)hobScr).currentSurfScr);
			}
		}

		// Restore graphics translation offset
		g.translate(-offsetPos.x, -offsetPos.y);

		// Draw hotspots (if needed)
		drawHotspots(g);
	}

	protected void drawText(Graphics g, int offset, int length, int width) {
		// Get up-to-date attributes
		attrs = getAttrs();

		if (fntMgr == null)
			return;

		// Set background for this paint method
		Rectangle clipBounds = g.getClipBounds();

		Color backGrnd = mapColor(PS.getBackground(attrs[0]), false);
		setBackground(backGrnd);

		g.setColor(backGrnd);
		g.fillRect(clipBounds.x, clipBounds.y, clipBounds.width, clipBounds.height);

		FontMetrics fm = null;

		Font fnt = fntMgr.getNormalFont(fontName, nFntStyle, charSize, g);
		if (fnt == null) {
			return;
		}
		g.setFont(fnt);
		fm = g.getFontMetrics(fnt);
		if (hobScr != null) {
			if (!isPrintMode()) {
				if (dsg_custfont_pnl != null)
				{
					if(!dsg_custfont_pnl.getBackground().equals(backGrnd))
					dsg_custfont_pnl.setBackground(backGrnd);
				}
				else
				{	if(!hobScr.getBackground().equals(backGrnd))
					hobScr.setBackground(backGrnd);
				}
			}
		}

		// Skip the columns outside the clip area when it is narrower than the PS
		int iStart = offset;
		int iPsWidth = ps.getWidth();
		boolean bCheck = false;
		if (width != -1)
			bCheck = iPsWidth > width;
		
		// Decremented so (j - iStart) >= width is true on the last visible column, not one past
		// it.
		width--;

		// Draw characters
		for (int i = offset; i < offset + length; i++) {
			// Get row and column in PS
			int row = ps.rowOf(i);
			int col = ps.colOf(i);

			// Get current attribute and ignore color attributes (if needed)
			int curAttr = attrs[i];
			// The mask is applied only to curAttr. attrs[i] keeps its raw value, so the run
			// detection below still compares unmasked attributes.
			if ((curAttr & 0x80000000) == 0x80000000) {
				curAttr &= ~0x77;
			}

			// Determine colors
			Color background = mapColor(PS.getBackground(curAttr), false);
			Color foreground = mapColor(PS.getForeground(curAttr), true);
			if ((curAttr & 0x100) != 0){
				foreground = foreground.brighter();
			}
			if ((curAttr & 0x10) != 0) {
				// switch colors
				Color temp = foreground;
				foreground = background;
				background = temp;
			}
			g.setColor(foreground);

			// Determine start and number of characters in line with same attributes
			int sameAttr = i;
			int iPsLength = ps.getLength();
			if (!isPrintMode()) {
				// A run is limited to one row, one raw attribute value and the requested range. In
				// print mode every character is its own run.
				while ((sameAttr + 1 < iPsLength) && (sameAttr + 1 < offset + length) && (ps.rowOf(sameAttr + 1) == row) && (attrs[sameAttr] == attrs[sameAttr + 1]))
					sameAttr++;
			}

			// Draw characters
			int vOffset = charSize.height - 2;
			// With bit 0x400000 set, neither background nor text is drawn, only underline and
			// strike line.
			if ((curAttr & 0x400000) == 0) {
				// Paint background (if needed)
				if ((curAttr & 0x200050) != 0) {
					g.setColor(background);
					g.fillRect(col * charSize.width, row * charSize.height, charSize.width * (sameAttr - i + 1), charSize.height);
					g.setColor(foreground);
				}

				// For better underline, get offset for Y position
				vOffset = (charSize.height + fm.getAscent()) / 2 - 2;

				int xCol = col;

				boolean bInvisible = false;
				if ((curAttr & 0x1000) != 0)
					bInvisible = true;

				for (int j = i; j <= sameAttr; j++) {
					// A space is drawn only when its background differs from the page background
					// taken from attrs[0].
					if (chars[j] != ' ' || (chars[j] == ' ' && !backGrnd.equals(mapColor(PS.getBackground(curAttr), true)))) {
						// Invisible cells overwrite chars[j] with a space in the shared model
						// buffer, so the hidden text stays blank in chars until updatePSinfo
						// copies fresh text in.
						if (bInvisible) // draw invisible also, with empty space ' '
							chars[j] = ' ';
						if (!isBlinkPhase() || ((curAttr & 0x40) == 0)) {
							g.drawChars(chars, j, 1, xCol * charSize.width, row * charSize.height + vOffset);
						}
					}
					if (bCheck && ((j - iStart) >= width)) {
						j += (iPsWidth - width);
						xCol += (iPsWidth - width);
						iStart += iPsWidth;
					}
					xCol++;
				}

				vOffset = charSize.height - 1;
			}

			// Draw underline (if needed)
			if ((curAttr & 0x20) != 0) {
				g.fillRect(col * charSize.width, row * charSize.height + vOffset, charSize.width * (sameAttr - i + 1), 1);
			}

			// Draw strike line (if needed)
			if ((curAttr & 0x80) != 0) {
				for (int j = i; j <= sameAttr; j++) {
					row = ps.rowOf(j);
					col = ps.colOf(j);
					// Each cell gets its own line, ending one third of a cell before its right
					// edge.
					g.drawLine(col * charSize.width, row * charSize.height + vOffset, (col + 1) * charSize.width - charSize.width / 3, row * charSize.height + vOffset);
				}
			}
			i = sameAttr;
			// When the clip is narrower than the PS, the index is moved after each run so columns
			// outside the clip are skipped. Before the row's visible start it jumps to iStart;
			// past the right edge it jumps ahead by iPsWidth - width, and iStart moves down one
			// row.
			if (bCheck) {
				if ((i < iStart))
					i = iStart - 1;
				else if ((i - iStart) >= width) {
					i += (iPsWidth - width);
					iStart += iPsWidth;
				}
			}
		}
		setSize(new Dimension(charSize.width * ps.getWidth(), charSize.height * ps.getHeight()));
	}

	private void drawCaret(Graphics g) {
		// Determine where cursor must be drawn
		int cpRow = ps.rowOf(ps.getCaret());
		int cpCol = ps.colOf(ps.getCaret());
		int x = cpCol * charSize.width;
		int y = cpRow * charSize.height;

		// Check if cursor is within clip rect
		Rectangle charBounds = g.getClipBounds();
		// The caret is drawn only when its cell's top-left corner lies inside the clip, in
		// translated coordinates.
		if (charBounds.contains(x, y)) {
			// Get current attribute at caret position
			int attr = attrs[ps.getCaret()];

			// Then get cursor color
			g.setColor(getCursorColor());

			// Draw caret according to cursor shape indicated in scheme
			Rectangle bounds = new Rectangle(x, y, charSize.width - 1, charSize.height);
			// Shape 0 is a 2-pixel bottom bar, 1 a 2-pixel left bar, 3 the top half, 4 the bottom
			// half, and anything else a full block.
			switch (schDisp.curShape) {
				case 0:
					g.fillRect(bounds.x, bounds.y + bounds.height - 2, bounds.width, 2);
					break;
				case 1:
					g.fillRect(bounds.x, bounds.y, 2, bounds.height);
					break;
				case 3:
					g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height / 2);
					break;
				case 4:
					// (height + 1) / 2 puts the bottom half below the middle for odd heights.
					// Example: height 15 gives y + 8 and height 7.
					g.fillRect(bounds.x, bounds.y + (bounds.height + 1) / 2, bounds.width, bounds.height / 2);
					break;
				default:
					g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
			}
		}
	}

	private void drawScrRecogSelections(Graphics g, SurfScreen currentSurfScr) {
		if (currentSurfScr == null)
			return;

		if (currentSurfScr.getNoOfRecog() == 0)
			return;

		String recogText = null;
		int recogTextPos;
		// Every time draw all saved selections in the list
		for (int i = 0; i < currentSurfScr.getNoOfRecog(); i++) {
			recogTextPos = currentSurfScr.getRecogTextPos(i);
			recogText = currentSurfScr.getRecogText(i);
			drawMark(g, recogTextPos, recogText);
		}

		if (((HOBScreenFL)hobScr).isInProgress()) // if a selection is in progress
			if (((HOBScreenFL)hobScr).mouseState == 2)
				drawMarkInProgress(g); // also draw the one in progress
	}

	protected void drawMark(Graphics g, int recogTextPos, String recogText) {

		// -1 means the position is unknown, so the text is searched for and outlined in the trim
		// color. Known positions use the ruler color.
		if (recogTextPos == -1) { // look for recogText knowing nothing about its position
			int[] nPos = new int[1];
			if (((HOBScreenFL)hobScr).isThere(chars, recogText, recogTextPos, nPos)) {
				// Draw trim area for marked string
				draw3DStair(g, nPos[0], nPos[0] + recogText.length() - 1, getTrimRectColor(), false);
			}
		} else { // draw stair for text at known position
			draw3DStair(g, recogTextPos, recogTextPos + recogText.length() - 1, getRulerColor(), false);
		}
	}

	protected void drawMarkInProgress(Graphics g) {
		int nPosMin, nPosMax; // positions of anchor and moving point, ordered
		if (((HOBScreenFL)hobScr).nPosAnchor <= ((HOBScreenFL)hobScr).nPosMoving) { // if anchor is at smaller position than Moving
			nPosMin = ((HOBScreenFL)hobScr).nPosAnchor;
			nPosMax = ((HOBScreenFL)hobScr).nPosMoving;
		} else {
			nPosMin = ((HOBScreenFL)hobScr).nPosMoving;
			nPosMax = ((HOBScreenFL)hobScr).nPosAnchor;
		}

		if (nPosMin > nPosMax) {
			System.out.println("Attention ==> min.position is greater than max.position.");
			return;
		}

		// XOR against the background means drawing the same outline twice erases it. Paint mode is
		// restored below.
		g.setXORMode(getBackground());

		// Selection in progress is drawn with a dotted line
		draw3DStair(g, nPosMin, nPosMax, getRulerColor(), true);

		g.setPaintMode();
	}

	// Draws the outline of the area between nStart and nEnd (a rectangle or an 8-edge stair)
	protected void draw3DStair(Graphics g, int nStart, int nEnd, Color color, boolean bDot) {
		if (nEnd >= nStart) {
			Point[] pts = getStairVertices(nStart, nEnd);
			if (pts == null)
				return;
			Color oldColor = g.getColor();
			g.setColor(color);

			if (pts.length == 8) {
				Point pt1 = null, pt2 = null;
				for (int n = 0; n < 8; n++) {
					pt1 = pts[n];
					pt2 = pts[(n < 7) ? n + 1 : 0];
					drawLine(g, pt1.x, pt1.y, pt2.x, pt2.y, bDot);
				}
			} else {
				drawLine(g, pts[0].x, pts[1].y, pts[0].x, pts[0].y, bDot);
				drawLine(g, pts[0].x, pts[0].y, pts[1].x, pts[0].y, bDot);
				drawLine(g, pts[1].x, pts[0].y, pts[1].x, pts[1].y, bDot);
				drawLine(g, pts[1].x, pts[1].y, pts[0].x, pts[1].y, bDot);
			}
			g.setColor(oldColor);
		}
	}

	/**
	 * Dotted horizontal lines draw the first half of each cell, and vertical lines the first and
	 * third quarter of each row. Lines shorter than one cell stay solid. Example: cell width 8 and
	 * a line from x 0 to 23 draw 0-4, 8-12 and 16-20.
	 */
	protected void drawLine(Graphics g, int x1, int y1, int x2, int y2, boolean bDot) {

		if (bDot) {
			if (y1 == y2 && charSize.width > 0) { // horizontal line
				int bX = Math.max(x1, x2); // big X
				int sX = Math.min(x1, x2); // small X
				if (bX - sX + 1 >= charSize.width) {
					int numOfCols = (bX - sX + 1) / charSize.width;
					for (int i = 0; i < numOfCols; i++) {
						g.drawLine(sX, y1, sX + charSize.width / 2, y2); // draw first half of charSize.width
						sX += charSize.width;
					}
					return;
				}
			} else if (x1 == x2 && charSize.height > 0) { // vertical line
				int bY = Math.max(y1, y2); // big Y
				int sY = Math.min(y1, y2); // small Y
				if (bY - sY + 1 >= charSize.height) {
					int numOfRows = (bY - sY + 1) / charSize.height;
					for (int i = 0; i < numOfRows; i++) {
						g.drawLine(x1, sY, x2, sY + charSize.height / 4); // draw first quarter of line
						sY += charSize.height / 2;
						g.drawLine(x1, sY, x2, sY + charSize.height / 4); // and draw third quarter of line
						sY += charSize.height / 2;
					}
					return;
				}
			}
		}

		// DEFAULT
		g.drawLine(x1, y1, x2, y2);
	}

	// Supports areas spanning more than one row
	protected Point[] getStairVertices(int nStart, int nEnd) {
		if ((ps == null) || (nStart > nEnd))
			return null;

		int nR1, nC1, nR2, nC2;
		nR1 = ps.rowOf(nStart);
		nC1 = ps.colOf(nStart);
		nR2 = ps.rowOf(nEnd);
		nC2 = ps.colOf(nEnd);

		Point[] pts = null;
		if (nR2 == nR1) {
			pts = new Point[2];
			pts[0] = new Point(nC1 * charSize.width, nR1 * charSize.height);
			pts[1] = new Point((nC2 + 1) * charSize.width - 1, (nR2 + 1) * charSize.height - 1);
		} else {
			pts = new Point[8];
			pts[0] = new Point(0, (nR2 + 1) * charSize.height - 1);
			pts[1] = new Point(pts[0].x, (nR1 + 1) * charSize.height - 1);
			pts[2] = new Point(nC1 * charSize.width, pts[1].y);
			pts[3] = new Point(pts[2].x, nR1 * charSize.height);
			pts[4] = new Point(ps.getWidth() * charSize.width - 1, pts[3].y);
			pts[5] = new Point(pts[4].x, nR2 * charSize.height);
			pts[6] = new Point((nC2 + 1) * charSize.width - 1, pts[5].y);
			pts[7] = new Point(pts[6].x, pts[0].y);
		}
		return pts;
	}

	protected void drawHotspots(Graphics g) {
		// draw hotspots
		if (vHotspots == null || vHotspots.size() == 0)
			return;

		Enumeration enu = vHotspots.elements();
		while (enu.hasMoreElements()) {
			HSButton hb = (HSButton)enu.nextElement();
			Rectangle rect = hb.getBounds();
			// Each button paints into a child Graphics clipped to its bounds, which is disposed
			// right after.
			Graphics gClip = g.create(rect.x, rect.y, rect.width, rect.height);
			hb.paint(gClip); // Draw HSButton
			gClip.dispose();
		}
	}

	/**
	 * This always returns false, so characters with bit 0x40 are always drawn.
	 */
	protected boolean isBlinkPhase() {
		if (isPrintMode())
			return false;

		return false;
	}

	private boolean isCenterView() {
		if (isPrintMode())
			return schPrn.centerPrint;
		else
			return schDisp.centerView;
	}

	private boolean isCtVisible() {
		return !isPrintMode();
	}

	protected boolean isPrintMode() {
		return bPrint;
	}

	protected boolean isShowAttrs() {
		if (isPrintMode())
			return !schPrn.rawPrint;

		return true;
	}

	protected Dimension getSize() {
		return size;
	}

	protected void setSize(Dimension pageSize) {
		size = pageSize;
	}

	// Return PS attributes for drawing
	protected int[] getAttrs() {
		// When printing we may have to remove some of them
		if (isPrintMode()) {
			if (!isShowAttrs()) {
				// Use only ascii - do not even use blinking
				System.arraycopy(removeAttribs(attrs), 0, attrs, 0, attrs.length);
			} else {
				// At least, remove blinking
				System.arraycopy(removeBlinking(attrs), 0, attrs, 0, attrs.length);
			}
		}
		return attrs;
	}

	private Color getBackground() {
		if (background == null)
			return Color.black;

		return background;
	}

	protected void setBackground(Color color) {
		background = color;
	}

	protected void clearDBuffer() {
		offsetPos = null;
	}
	
	protected void updateSize()
	{
		if (!isPrintMode()) {
			// Called to get graphic size if Screen
			if (hobScr != null)
			{	if (dsg_custfont_pnl != null)
					size = dsg_custfont_pnl.getSize();
				else{
					size = hobScr.getSize();
					}
					
				size.width -= (hobScr.nBorderSize * 2);
				size.height -= (hobScr.nBorderSize * 2);

				if (hobScr.isOiaShown())				
					size.height -= hobScr.hobOia.getSize().height;
			}
		}
	}

	/**
	 * offsetPos must be set and both cell sizes must be nonzero, or the division throws. The
	 * result may equal the PS width or height, one past the last column or row. Example: cell
	 * width 8, offset 10, x 100 gives column 11.
	 */
	protected Point mapToRowCol(Point xyPos) {
		int iPsWidth = ps.getWidth();
		int iPsHeight = ps.getHeight();
		charSize = getCharSize();
		int colWidth = charSize.width;
		int rowHeight = charSize.height;

		// Compensate for drawing offset
		int x = xyPos.x - offsetPos.x;
		int y = xyPos.y - offsetPos.y;

		// Ensure we are not out of bounds
		if (x < 0) {
			x = 0;
		} else if (x > size.width) {
			x = size.width;
		}
		if (y < 0) {
			y = 0;
		} else if (y > size.height) {
			y = size.height;
		}

		int col = x / colWidth;
		int row = y / rowHeight;

		if (col > iPsWidth)
			col = iPsWidth;

		if (row >= iPsHeight)
			row = iPsHeight;

		return new Point(col, row);
	}

	/**
	 * end is exclusive. A zero-length or single-cell change still yields one cell. Rectangles use
	 * the current charSize and are shifted by offsetPos when it is set.
	 */
	public Rectangle[] getDamagedAreas(int start, int length) {
		Rectangle[] areas;

		int end = start + length;

		int colStart = ps.colOf(start);
		int rowStart = ps.rowOf(start);

		int colEnd = ps.colOf(end);
		int rowEnd = ps.rowOf(end);

		int nColWidth = ps.getWidth();

		if (rowStart == rowEnd) {
			if (colStart == colEnd)
				length = 1;
			areas = new Rectangle[1];
			areas[0] = new Rectangle(colStart * charSize.width, rowStart * charSize.height, length * charSize.width, charSize.height);
		} else if (colStart == 0) {
			areas = new Rectangle[2];
			areas[0] = new Rectangle(0, rowStart * charSize.height, ps.getWidth() * charSize.width, (rowEnd - rowStart - 1) * charSize.height);
			areas[1] = new Rectangle(0, rowEnd * charSize.height, colEnd * charSize.width, charSize.height);
		} else if (colEnd == ps.getWidth()) {
			areas = new Rectangle[2];
			areas[0] = new Rectangle(colStart * charSize.width, rowStart * charSize.height, (ps.getWidth() - colStart) * charSize.width, charSize.height);
			areas[1] = new Rectangle(0, (rowStart + 1) * charSize.height, ps.getWidth() * charSize.width, (rowEnd - rowStart - 1) * charSize.height);
		} else {
			areas = new Rectangle[3];
			areas[0] = new Rectangle(colStart * charSize.width, rowStart * charSize.height, (ps.getWidth() - colStart) * charSize.width, charSize.height);
			areas[1] = new Rectangle(0, (rowStart + 1) * charSize.height, ps.getWidth() * charSize.width, (rowEnd - rowStart - 2) * charSize.height);
			areas[2] = new Rectangle(0, rowEnd * charSize.height, colEnd * charSize.width, charSize.height);
		}

		// Compensate for drawing offset
		if (offsetPos != null) {
			for (int i = 0; i < areas.length; i++)
				areas[i].translate(offsetPos.x, offsetPos.y);
		}
		return areas;
	}


	protected boolean updatePSinfo(HOBSession hobSess) {
		if (hobSess == null || hobSess.emuSess == null) {
			System.out.println("No session available for getting PS information");

			// Every failure path clears emuSess, so repaint refuses to draw until a later call
			// succeeds.
			emuSess = null;
			return false;
		} else {
			emuSess = hobSess.emuSess;
			if (!cacheSchemes()) {
				System.out.println("Error in resetting data");

				emuSess = null;
				return false;
			}

			Object[] objFA = new Object[1];
			PNode pnRet = new PNode();
			if (!emuSess.getFields(objFA, pnRet))
			{
				System.out.println("Error in getting Fields Ex");

				emuSess = null;
				return false;
			}

			// 0th element is the field count, followed by the field data (4 ints per field)
			fieldsEx = new int[((int[])objFA[0]).length + 1];
			fieldsEx[0] = pnRet.readInt("Cnt", 0);
			System.arraycopy((int[])objFA[0], 0, fieldsEx, 1, ((int[])objFA[0]).length);

			Object[] objAttr = new Object[1];
			PNode pnPSinfo = new PNode();

			// schDisp is non-null here because cacheSchemes succeeded. The PS is re-read when none
			// is cached, or when a screen uses a fixed font size. Otherwise the cached hobSess PS
			// is reused.
			if (hobSess.pnPS == null || hobSess.attr == null || ((hobScr != null) && !schDisp.autoFntSize)) {

				try {
					// This blocks the calling thread for one second, plus one more second below
					// while the custom font panel does not exist yet.
					Thread.sleep(1000);
				}
				catch (Exception e) {
				}

				if (hobScr != null)
					if (!schDisp.autoFntSize)
						if (dsg_custfont_pnl == null)
							try {
								Thread.sleep(1000);
							}
							catch (Exception e) {
							}
				
				// Read PS text, attributes and info
				if (!emuSess.readPS(3, objAttr, pnPSinfo)) {
					System.out.println("Error in getting PS information");

					emuSess = null;
					return false;
				}

				hobSess.attr = (int[])objAttr[0];
				hobSess.pnPS = pnPSinfo;
			}

			// get pnPS parameters from PNode: Width, Height, Len, Cursor, Txt, Pro, AttrPro
			int psWidth = hobSess.pnPS.readInt("Width", 80);
			int psHeight = hobSess.pnPS.readInt("Height", 24);
			int psLength = hobSess.pnPS.readInt("Len", 1920);
			int cPos = hobSess.pnPS.readInt("Cursor", 0);
			String psText = hobSess.pnPS.readString("Txt", "");
			emuType = hobSess.pnPS.readInt("Pro", 0);
			attrProtType = hobSess.pnPS.readInt("AttrPro", 1);

			// Convert to internal representation
			switch (emuType) {
				case 1:
					emuType = 1;
					break;
				case 2:
					emuType = 2;
					break;
				case 3:
					emuType = 3;
					break;
				case 4:
					emuType = 4;
					break;
				case 5:
					emuType = 5;
					break;
				case 7:
					emuType = 6;
					break;
				default:
					emuType = 0;
					break;
			}

			// Codes 1 to 5 keep their value, 7 becomes 6, 16 becomes 7 and anything else becomes
			// 1.
			switch (attrProtType) {
				case 1:
					attrProtType = 1;
					break;
				case 2:
					attrProtType = 2;
					break;
				case 3:
					attrProtType = 3;
					break;
				case 4:
					attrProtType = 4;
					break;
				case 5:
					attrProtType = 5;
					break;
				case 7:
					attrProtType = 6;
					break;
				case 16:
					attrProtType = 7;
					break;
				default:
					attrProtType = 1;
			}

			// If old width or height are different create new PS and set it
			if (psWidth != ps.getWidth() || psHeight != ps.getHeight()) {
				// chars and attrs must be fetched again because they belong to the PS being
				// replaced.
				ps = new PS(psWidth, psHeight);
				chars = ps.getChars();
				attrs = ps.getAttrs();
				
				// Drop the custom font panel on resolution change
				if(dsg_custfont_pnl != null )
				{
					dsg_custfont_scrollpnl.remove(dsg_custfont_pnl);
					hobScr.remove(dsg_custfont_scrollpnl);
					dsg_custfont_scrollpnl = null;
					dsg_custfont_pnl = null;
					hobScr.validate();
				}
			}

			// Update with actual data from Info struct
			char[] psChars = psText.toCharArray();
			int[] psAttrs = hobSess.attr;

			if (psChars.length != psLength)
				System.out.println("PS text lenght received " + psChars.length + " is different than the PS model size");

			if (psAttrs.length != psLength)
				System.out.println("PS attr lenght received " + psAttrs.length + " is different than the PS model size");

			// Update chars & attributes & cursor position
			System.arraycopy(psChars, 0, chars, 0, Math.min(chars.length, psChars.length));
			System.arraycopy(psAttrs, 0, attrs, 0, Math.min(attrs.length, psAttrs.length));
			ps.setCaret(cPos);

			if (hobScr != null) {
			if (!schDisp.autoFntSize) {
				if (dsg_custfont_pnl == null) {
					dsg_custfont_scrollpnl = new ScrollPane(ScrollPane.SCROLLBARS_AS_NEEDED);
					dsg_custfont_pnl = new CustomFontPnl(hobScr, this);
					dsg_custfont_scrollpnl.add(dsg_custfont_pnl);
					hobScr.add(dsg_custfont_scrollpnl, BorderLayout.CENTER);
					hobScr.validate();
				}
			} else {
				if (dsg_custfont_pnl != null) {
					dsg_custfont_scrollpnl.remove(dsg_custfont_pnl);
					hobScr.remove(dsg_custfont_scrollpnl);
					dsg_custfont_scrollpnl = null;
					dsg_custfont_pnl = null;
					hobScr.validate();
				}
			}
		}
			
			// Recomputed after the panel change because getCharSize switches to font metrics while
			// the custom panel exists.
			charSize = getCharSize();

			// Hotspots are searched only for internal emulator types 1 and 2. Other types keep the
			// previous lists.
			if (emuType == 1 || emuType == 2)
				findHotspots();

			return true;
		}
	}

	/**
	 * Cell size is the drawing area divided by the PS grid. paintArea 0 caps it at fntWidth x
	 * fntHeight, 2 always uses them, and other values stretch. Example: 800x600 for 80x24 gives
	 * 10x25, and paintArea 0 gives 7x25. With the custom panel the area is ignored and the width
	 * of 'A' and the font height are used.
	 */
	protected Dimension getCharSize() {

		// Get number of rows and columns, and total width and height from drawing
		updateSize();
		int cols = ps.getWidth();
		int rows = ps.getHeight();
		int width = size.width;
		int height = size.height;

		// Determine new width and height based on window size
		int colWidth = width / cols; // calculated char Width
		int rowHeight = height / rows; // calculated char Height

		// Adjust char size
		switch (paintArea) {
			case 0:
				if (fntWidth < colWidth)
					colWidth = fntWidth;
				if (fntHeight < rowHeight)
					rowHeight = fntHeight;
				break;

			case 2:
				colWidth = fntWidth;
				rowHeight = fntHeight;
				break;
		}

		Dimension cSize = null;

		if (dsg_custfont_pnl == null) {
		cSize = new Dimension(colWidth, rowHeight);
		} else {
			// With a custom font, the cell size comes from the font metrics
			FontMetrics fnt_metrics = dsg_custfont_pnl.getFontMetrics(new Font(fontName, nFntStyle, nFntSize));
			cSize = new Dimension(fnt_metrics.charWidth('A'), fnt_metrics.getHeight());
		}

		return cSize;
	}

	/**
	 * In print mode, colorType 2 or raw printing gives pure black and white, swapped by invertBlk.
	 * colorType 1 gives luminance gray. Other types keep scheme colors and swap only exact white
	 * and black. On screen the foreground flag has no effect.
	 */
	protected Color mapColor(int col, boolean foreground) {

		if (isPrintMode()) {
			if (colorType == 2 || !isShowAttrs()) {
				if (schPrn.invertBlk)
					return foreground ? Color.black : Color.white;
				else
					return foreground ? Color.white : Color.black;
			} else {
				Color color = schCol.getColor(col);
				if (colorType == 1) {
					// Determine gray value
					int rgb = color.getRGB();
					// Example: pure red (255,0,0) gives 0.30 * 255 = 76, or 179 when inverted.
					// Alpha is kept.
					int gray = (int)((0.30 * ((rgb >> 16) & 0xff)) + (0.59 * ((rgb >> 8) & 0xff)) + (0.11 * (rgb & 0xff)));

					if (gray < 0)
						gray = 0;
					if (gray > 255)
						gray = 255;

					if (schPrn.invertBlk) {
						gray = 255 - gray;
					}
					int newRGB = (rgb & 0xff000000) | (gray << 16) | (gray << 8) | (gray << 0);
					color = new Color(newRGB);
				} else {
					// Use scheme colors
					if (schPrn.invertBlk) {
						if (color.equals(Color.white))
							color = Color.black;
						else if (color.equals(Color.black))
							color = Color.white;
					}
				}
				return color;
			}
		} else
			return schCol.getColor(col);
	}

	// If model size is smaller than graphical component size in pixels, set offset position to make it centered
	private void center(Point pos) {

		if (hobScr == null)
			return;

		// Get graphical component size in Pixels & recalculate PS model size in Pixels
		Dimension gSize = getSize();

		Dimension chSize = charSize;
		Dimension pSize = new Dimension(chSize.width * ps.getWidth(), chSize.height * ps.getHeight());

		pos.x = (gSize.width - pSize.width) / 2 + hobScr.nBorderSize;
		pos.y = (gSize.height - pSize.height) / 2 + hobScr.nBorderSize;

		// Make sure we do not put negative values
		if (pos.x < 0)
			pos.x = 0;
		if (pos.y < 0)
			pos.y = 0;
	}

	private int[] removeBlinking(int[] attrs) {
		int[] attributes = new int[attrs.length];
		for (int i = 0; i < attrs.length; i++) {
			attributes[i] = (attrs[i] & ~0x40);
		}
		return attributes;
	}

	private int[] removeAttribs(int[] attrs) {
		int[] attributes = new int[attrs.length];
		for (int i = 0; i < attrs.length; i++) {
			attributes[i] = (attrs[i] & ~0x1f0);
		}
		return attributes;
	}

	/**
	 * Four bands around the grid are filled: top, left, bottom and right. offsetPos must already
	 * be set by draw.
	 */
	private void fillEmptySpace(Graphics g) {

		if (hobScr == null)
			return;

		int gWidth = size.width + hobScr.nBorderSize * 2;
		int gHeight = size.height + hobScr.nBorderSize * 2;

		int iWidth = ps.getWidth() * charSize.width;
		int iHeight = ps.getHeight() * charSize.height;

		g.setColor(getBackground());

		// (x,y) : (gWidth,offsetPos.y)
		g.fillRect(0, 0, gWidth, offsetPos.y);

		// (x,y) : (offsetPos.x,iHeight)
		g.fillRect(0, offsetPos.y, offsetPos.x, iHeight + hobScr.nBorderSize);

		// (x,y) : (gWidth,gHeight - offsetPos.y - iHeight)
		g.fillRect(0, offsetPos.y + iHeight, gWidth, gHeight - iHeight - offsetPos.y);

		// (x,y) : (gWidth - offsetPos.x - iWidth,gHeight - offsetPos.y)
		g.fillRect(offsetPos.x + iWidth, offsetPos.y, gWidth - iWidth - offsetPos.x, gHeight - offsetPos.y);
	}

	// merge adjacent protected fields into one field
	protected int[] mergeFlds(int[] fldArr) {
		int[] merged = new int[fldArr.length];

		int nAttrsPos, k, nStartPos, curField = -1;
		int endOfField, lenPos, curPos;
		boolean wasProtected = false;

		for (int i = 0; i < fldArr[0]; i++) {
			nAttrsPos = 1 + (i * 4);

			// Merging fields which are protected
			if ((fldArr[nAttrsPos] & 0x80000000) == 0x80000000 && (fldArr[nAttrsPos] & 0x20000000) != 0) {
				if (wasProtected) {
					lenPos = 4 + (curField * 4); // the length position of the current merged field
					endOfField = fldArr[nAttrsPos + 2] + fldArr[nAttrsPos + 3];
					// lenPos - 1 is the start position of the merged field.
					merged[lenPos] = endOfField - merged[lenPos - 1];
				} else {
					curField++;
					wasProtected = true;
					nStartPos = 1 + (curField * 4); // skip to curField real position in merged array
					curPos = nAttrsPos;
					for (k = nStartPos; k < (nStartPos + 4); k++) {
						merged[k] = fldArr[curPos];
						curPos++;
					}
				}
			} else {
				// Every other
				wasProtected = false;
				curField++;
				nStartPos = 1 + (curField * 4); // skip to curField real position in merged array
				curPos = nAttrsPos;
				for (k = nStartPos; k < (nStartPos + 4); k++) {
					merged[k] = fldArr[curPos];
					curPos++;
				}
			}
		}
		merged[0] = curField + 1; // the number of merged fields
		return merged;
	}

	/**
	 * Both lists are replaced on every call, and refreshButtons(false) on both exits removes
	 * buttons from the previous screen. Only fields with both protection bits are searched.
	 */
	public void findHotspots() {
		htHotspots = new Hashtable();
		vHotspots = new Vector();

		// If all schemes are not active, don't bother to look for them into the screen
		if (
			(schHot.userDefined == false && schHot.pfKeys == false && schHot.macro == false)
		) {
			refreshButtons(false);
			return;
		}

		int[] fldArr = mergeFlds(fieldsEx);

		for (int i = 0; i < fldArr[0]; i++) {
			int attr = fldArr[(i * 4) + 1]; // each field takes 4 ints, the first one is the field attribute
			if ((attr & 0x80000000) == 0x80000000) {
				if ((attr & 0x20000000) != 0) {
					int nPos = fldArr[(i * 4) + 3];
					int nLen = fldArr[(i * 4) + 4];

					int nUsedPos = nPos;

					// nLastPos from prot-field
					int nLastPos = (nPos + nLen) % ps.getLength();

					// Example of a wrapping field: PS length 1920, start 1900, length 40 gives
					// nLastPos 20, so 1900 to 1919 and then 0 to 19 are searched.
					if (nLastPos < nPos) { // if field wraps to the first row
						if (nPos <= nUsedPos) {
							findHotspots(ps, chars, nUsedPos, ps.getLength() - nUsedPos, emuType, schHot);
							findHotspots(ps, chars, 0, nLastPos, emuType, schHot);
						} else {
							findHotspots(ps, chars, nUsedPos, nLastPos - nUsedPos, emuType, schHot);
						}
					} else {
						findHotspots(ps, chars, nUsedPos, (nPos + nLen) - nUsedPos, emuType, schHot);
					}
				}
			}
		}

		refreshButtons(false);
	}

	/**
	 * The range is split per row so a hotspot never spans two rows: the rest of the first row,
	 * each full middle row, then columns 0 to nC2 of the last row.
	 */
	private void findHotspots(PS ps, char[] chars, int nPos, int nLen, int emuType, SchHotspots schHot) {
		int nC1, nC2, nR1, nR2, nWidth;
		nR1 = ps.rowOf(nPos);
		nR2 = ps.rowOf(nPos + nLen - 1);

		if (nR1 == nR2) { // startPos & endPos is on the same row
			findHotspotsInRow(ps, chars, nPos, nLen, emuType, schHot, false);
		} else { // startPos & endPos are on different rows
			nC1 = ps.colOf(nPos);
			nC2 = ps.colOf(nPos + nLen - 1);
			nWidth = ps.getWidth(); // get the number of columns
			findHotspotsInRow(ps, chars, nPos, nWidth - nC1, emuType, schHot, false); // find hotspots up to end of first row
			for (nR1 = nR1 + 1; nR1 < nR2; nR1++) // for every full row in between
			{
				findHotspotsInRow(ps, chars, nR1 * nWidth, nWidth, emuType, schHot, false);
			}
			// for last row
			findHotspotsInRow(ps, chars, nR1 * nWidth, nC2 + 1, emuType, schHot, false);
		}
	}

	/**
	 * Within a row, user-defined names are tried first, then PF keys, then macros. A match
	 * consumes nLastLen characters; otherwise the scan moves on by one. bBOL is true only for the
	 * row's first position.
	 */
	private void findHotspotsInRow(PS ps, char[] chars, int nPos, int nLen, int emuType, SchHotspots schHot, boolean exact)
	{
		boolean bBOL = true;
		int mode = 1;
		if (schHot.hs3d)
			mode = 0;

		// nLastLen keeps the length of the last match from any earlier call, starting at 1.
		while (nLen > 0 && ((nPos + nLastLen) <= ps.getLength()))
		{
			// On a match, the find methods store the matched length in nLastLen
			if ((schHot.userDefined && findUserDef(chars, nPos, nLen, bBOL, schHot, mode, exact)) || (schHot.pfKeys && findPFKeys(chars, nPos, nLen, bBOL, emuType, schHot, mode, exact)) || (schHot.macro && findMacros(chars, nPos, nLen, bBOL, mode, exact))) {
				nPos += nLastLen;
				nLen -= nLastLen;
			} else {
				nPos++;
				nLen--;
			}
			bBOL = false;
		}
	}

	private boolean findUserDef(char[] chars, int nPos, int nLen, boolean bBOL, SchHotspots schHot, int mode, boolean exact) {
		String rName;
		int tempLen;
		String tempName;
		boolean bEOL = ps.colOf(nPos + nLen - 1) == (ps.getWidth() - 1);

		int numHS = schHot.getNoOfUserHotspots();
		for (int nHotspot = 0; nHotspot < numHS; nHotspot++) {
			rName = schHot.getHotspotName(nHotspot);

			// Remove white spaces from HS name
			if (!exact && bBOL && rName.charAt(0) == ' ') {
				while (rName.charAt(0) == ' ' && rName.length() > 1)
					rName = rName.substring(1);
				while (nPos < chars.length && chars[nPos] == ' ') {
					nPos++;
					nLen--;
				}
			}

			// Trailing spaces are trimmed only when the range ends in the PS's last column. The
			// trimmed name is used only if the trimmed text has exactly its length.
			if (!exact && bEOL && rName.charAt(rName.length() - 1) == ' ') {
				tempLen = nLen;
				tempName = rName;
				while (tempName.charAt(tempName.length() - 1) == ' ' && tempName.length() > 1) tempName = tempName.substring(0, tempName.length() - 1);
				while (nPos + tempLen - 1 > 0 && chars[nPos + tempLen - 1] == ' ') tempLen--;

				if (tempLen == tempName.length()) {
					rName = tempName;
					nLen = tempLen;
				}
			}

			if (0 < rName.length() && rName.length() <= nLen) {
				int nChar;
				for (nChar = 0; nChar < rName.length() && // count the chars matching the hotspot name
					(nChar + nPos) < chars.length && chars[nChar + nPos] == rName.charAt(nChar); nChar++);

				if (nChar == rName.length()) {
					Object[] res = fromActStr(schHot.getHotspotActionStr(nHotspot));
					// An action string without a comma or with an unsupported type skips this
					// name.
					if (res == null)
						continue;

					nLastLen = nChar;
					HSButton hb = new HSButton(nPos, nChar, hobScr, mode);
					hb.nAction = ((Integer)res[0]).intValue();
					hb.actionData = (String)res[1];
					hb.actionCommand = rName;
					// The table is keyed by name, so a repeated name replaces the earlier table
					// entry while the vector keeps both buttons.
					htHotspots.put(rName, hb);
					vHotspots.addElement(hb);
					return true;
				}
			}
		}
		return false;
	}

	private boolean findPFKeys(char[] chars, int nPos, int nLen, boolean bBOL, int emuType, SchHotspots schHot, int mode, boolean exact) {
		String rName;

		boolean bEOL = ps.colOf(nPos + nLen - 1) == (ps.getWidth() - 1);
		int numPFK = schHot.getNoOfPFKeys(emuType);

		for (int nHotspot = 0; nHotspot < numPFK; nHotspot++) {
			rName = schHot.getPFKeyFormat(emuType, nHotspot);

			// Remove white spaces from HS name
			if (!exact && bBOL && rName.charAt(0) == ' ') {
				while (rName.charAt(0) == ' ' && rName.length() > 1)
					rName = rName.substring(1);
				while (nPos < chars.length && chars[nPos] == ' ') {
					nPos++;
					nLen--;
				}
			}

			// Pattern syntax: #fn# reads 1 or 2 digits that must be 1 to 24, #nn# reads 1 to 3
			// digits, and ## matches a literal '#'. Other tokens are skipped without consuming
			// text. Example: "PF#fn#" on "PF12" gives nVal 12 and nChar 4.
			if (0 < rName.length()) {
				int nChar = 0;
				int nHSIndex = 0;
				int nVal = -1;

				while (nHSIndex < rName.length() && nChar < nLen) {
					if (rName.charAt(nHSIndex) == '#') {
						// A token runs to the next '#', so every opening '#' needs a closing one.
						String rToken = rName.substring(nHSIndex + 1, rName.indexOf('#', nHSIndex + 1)); // take the token from rName
						rToken = rToken.toLowerCase(Locale.ENGLISH);

						if (nVal == -1 && (rToken.equals("fn") || rToken.equals("nn")))
						{ // look for FuncNumber or NormalNumber value
							int nDigits = 0;
							boolean bFN = rToken.charAt(0) == 'f'; // look if it FuncNumber or NormalNumber
							int nMaxDigits = bFN ? 2 : 3; // if it is FN, no more than 2 digits
							nVal = 0;
							// Read the number from the PS
							while (nDigits < nMaxDigits && (nChar + nPos) < chars.length && nChar < nLen && ('0' <= chars[nChar + nPos] && chars[nChar + nPos] <= '9')) {
								nVal = nVal * 10 + chars[nChar + nPos] - '0';
								nDigits++;
								nChar++;
							}

							if (nDigits == 0 || (bFN && (nVal < 1 || nVal > 24))) {
								nVal = -1;
								break;
							}
						} else if (rToken.length() == 0) { // "##" stands for a literal '#'
							if (chars[nChar + nPos] != '#') {
								break;
							} else {
								nChar++;
							}
						}

						// Together with nHSIndex++ below, this steps past both '#' characters of
						// the token.
						nHSIndex += rToken.length() + 1;
					} else {
						if (rName.charAt(nHSIndex) != chars[nChar + nPos]) {
							break;
						} else {
							nChar++;
						}
					}

					nHSIndex++;

					if (!exact && bEOL && nChar >= nLen) {
						// Match was at end of line
						// check for hot spot name was trimmed
						boolean spaces = true;
						for (int i = nHSIndex; i < rName.length() && spaces; i++) {
							if (rName.charAt(i) != ' ') {
								spaces = false;
							}
						}

						// Check for space at end of line
						if (spaces) {
							for (int i = nChar; i < nLen && spaces; i++) {
								if (chars[i + nPos] != ' ') {
									spaces = false;
								}
							}
						}
						if (spaces) {
							//Have to trim rName
							while (rName.charAt(rName.length() - 1) == ' ') rName = rName.substring(0, rName.length() - 1);

							while (chars[nPos + nChar - 1] == ' ') nChar--;
							nHSIndex = rName.length();
						}
					}
				}

				// A pattern matches only if it contains a number token that was read, so a pattern
				// without one never creates a hotspot.
				if (nHSIndex >= rName.length() && nVal != -1) {
					// Found PFKey (on position nPos and length nChar)
					String tmpActionData = null;
					int nTmpAction = -1;

					// Action 1 sends the digits, 2 sends the digits plus a newline, and 0 maps 1
					// to 24 to "pf1" to "pf24". Any other action, or a number above 24 under
					// action 0, creates no hotspot.
					switch (schHot.getPFKeyAction(emuType, nHotspot)) {
						case 1:
							nTmpAction = 1;
							tmpActionData = String.valueOf(nVal);
							break;
						case 2:
							nTmpAction = 1;
							tmpActionData = String.valueOf(nVal) + "\n";
							break;
						case 0:
							// Convert number to pfkey
							switch (nVal) {
								case 1:
									tmpActionData = "pf1";
									break;
								case 2:
									tmpActionData = "pf2";
									break;
								case 3:
									tmpActionData = "pf3";
									break;
								case 4:
									tmpActionData = "pf4";
									break;
								case 5:
									tmpActionData = "pf5";
									break;
								case 6:
									tmpActionData = "pf6";
									break;
								case 7:
									tmpActionData = "pf7";
									break;
								case 8:
									tmpActionData = "pf8";
									break;
								case 9:
									tmpActionData = "pf9";
									break;
								case 10:
									tmpActionData = "pf10";
									break;
								case 11:
									tmpActionData = "pf11";
									break;
								case 12:
									tmpActionData = "pf12";
									break;
								case 13:
									tmpActionData = "pf13";
									break;
								case 14:
									tmpActionData = "pf14";
									break;
								case 15:
									tmpActionData = "pf15";
									break;
								case 16:
									tmpActionData = "pf16";
									break;
								case 17:
									tmpActionData = "pf17";
									break;
								case 18:
									tmpActionData = "pf18";
									break;
								case 19:
									tmpActionData = "pf19";
									break;
								case 20:
									tmpActionData = "pf20";
									break;
								case 21:
									tmpActionData = "pf21";
									break;
								case 22:
									tmpActionData = "pf22";
									break;
								case 23:
									tmpActionData = "pf23";
									break;
								case 24:
									tmpActionData = "pf24";
									break;
							}
							if (tmpActionData != null)
								nTmpAction = 2;
							break;
					}

					// Create a HS
					if (tmpActionData != null) {
						if (!exact && bEOL) {
							// Match was at end of line
							// Check for space at end of line
							boolean spaces = true;
							for (int i = nChar; i < nLen && spaces; i++) {
								if (chars[i + nPos] != ' ') {
									spaces = false;
								}
							}
							if (spaces) {
								while (chars[nPos + nChar - 1] == ' ') nChar--;
							}
						}
						nLastLen = nChar;
						HSButton hb = new HSButton(nPos, nChar, hobScr, mode);
						hb.nAction = nTmpAction;
						hb.actionData = tmpActionData;
						hb.actionCommand = rName;
						// Add this hotspot to the hashtable
						htHotspots.put(rName, hb);
						vHotspots.addElement(hb);
						return true;
					}
				}
			}
		}
		return false;
	}

	private boolean findMacros(char[] chars, int nPos, int nLen, boolean bBOL, int mode, boolean exact)
	{
		String rName;
		int nIndex = 0;
		int tempLen;
		String tempName;

		boolean bEOL = ps.colOf(nPos + nLen - 1) == (ps.getWidth() - 1);

		// Macro names are loaded on first use. If loading fails, no macro hotspots are found.
		if (hobScr.mcrNames == null) {
			if (!hobScr.refreshMacroNames())
				return false;
		}

		while (nIndex < hobScr.mcrNames.length) {
			rName = hobScr.mcrNames[nIndex];

			// Remove white spaces from HS name
			if (!exact && bBOL && rName.charAt(0) == ' ') {
				while (rName.charAt(0) == ' ' && rName.length() > 1)
					rName = rName.substring(1);
				while (nPos < chars.length && chars[nPos] == ' ') {
					nPos++;
					nLen--;
				}
			}

			// Remove spaces from the end of the hotspot
			if (!exact && bEOL && rName.charAt(rName.length() - 1) == ' ') {
				tempLen = nLen;
				tempName = rName;

				// Spaces from the end of the macro name
				while (tempName.charAt(tempName.length() - 1) == ' ' && tempName.length() > 1) tempName = tempName.substring(0, tempName.length() - 1);

				// Spaces from the end of text
				while (nPos + tempLen - 1 > 0 && chars[nPos + tempLen - 1] == ' ') tempLen--;

				if (tempLen == tempName.length()) {
					rName = tempName;
					nLen = tempLen;
				}
			}

			int nChar = 0;
			if (0 < rName.length() && rName.length() <= nLen) {

				while (nChar < rName.length() && (nChar + nPos) < chars.length && chars[nChar + nPos] == rName.charAt(nChar)) nChar++;

				if (nChar == rName.length()) {
					// Found a macro!
					nLastLen = nChar;
					HSButton hb = new HSButton(nPos, nChar, hobScr, mode);
					hb.nAction = 5;
					// actionData keeps the untrimmed macro name, while actionCommand may be the
					// trimmed one.
					hb.actionData = hobScr.mcrNames[nIndex];
					hb.actionCommand = rName;
					// Add this hotspot to the hashtable
					htHotspots.put(rName, hb);
					vHotspots.addElement(hb);
					return true;
				}
			}
			nIndex++;
		}
		return false;
	}

	/**
	 * In print mode nothing happens. Without sizeOnly, the custom panel loses all children, but on
	 * hobScr only HSButtons are removed so the OIA and other children stay.
	 */
	public void refreshButtons(boolean sizeOnly) {

		if (isPrintMode())
			return;

		// Start by removing all components from HOBscreen
		if (!sizeOnly) {
			// Remove all hotspot panels
			if (dsg_custfont_pnl != null)
				dsg_custfont_pnl.removeAll();
			else
				for (int i = hobScr.getComponentCount() - 1; i >= 0; i--)
					if (hobScr.getComponent(i) instanceof HSButton) // keep the OIA
						hobScr.remove(i);
		}

		// Buttons cannot be placed before draw has computed offsetPos. draw calls
		// refreshButtons(true) right after it does.
		if (offsetPos == null)
			return;

		if (vHotspots != null) {
			Enumeration enu = vHotspots.elements();
			// Buttons become components only with 3D hotspots. drawHotspots still paints every
			// entry in vHotspots.
			if (schHot.hs3d) {
				Graphics ds_g;
				while (enu.hasMoreElements()) {
					HSButton hb = (HSButton)enu.nextElement();

					// Adjust Hotspot according to rows and cols
					Rectangle rect = new Rectangle();
					rect.x = ps.colOf(hb.getStartPos());
					rect.y = ps.rowOf(hb.getStartPos());
					rect.width = hb.nLen;
					rect.height = 1;
					// Bounds are in component pixels and include offsetPos, shifted one pixel
					// left.
					Rectangle realRect = new Rectangle((rect.x * charSize.width) - 1 + offsetPos.x, (rect.y * charSize.height) + offsetPos.y, rect.width * charSize.width, rect.height * charSize.height);

					if (realRect.width == 0)
						realRect.width++;
					if (realRect.height == 0)
						realRect.height++;

					hb.setBounds(realRect);
					hb.setVisible(true);

					if (dsg_custfont_pnl != null)
						ds_g = dsg_custfont_pnl.getGraphics();
					else
						ds_g = hobScr.getGraphics();
					hb.setHobFont(fntMgr.getNormalFont(fontName, nFntStyle, charSize, ds_g));
					if (ds_g != null)
						ds_g.dispose();
					// Add button to panel
					if (hb.getParent() == null) // do not add it twice
					{
						if (dsg_custfont_pnl != null)
							dsg_custfont_pnl.add(hb);
						else
							hobScr.add(hb);
					}
				}
			}
		}
	}

	/**
	 * vHotspots must already exist, which means findHotspots has run. A hotspot button takes
	 * priority, then sending the clicked word, then placing the cursor and sending enter.
	 */
	public boolean executeHotspot(Point pt) {

		int size = vHotspots.size();
		boolean executed = false;
		Point colRow = mapToRowCol(pt);
		int pos = ps.posOf(colRow.y, colRow.x);

		for (int i = 0; i < size; i++) {
			HSButton hb = (HSButton)vHotspots.elementAt(i);
			if (hb.isInButton(pos)) {
				hb.executeAction();
				executed = true;
				break;
			}
		}

		// No execution up to now, add more options:
		// User wants to select a word and send it to Host for processing
		if (!executed && schHot.writeStrAndEnter) {
			// Get characters in 1 row for the position where user pointed
			int start = colRow.y * ps.getWidth();
			int end = (colRow.y + 1) * ps.getWidth() - 1;

			// If position in PS is not empty
			if (chars[pos] != ' ') {
				// The word grows left and right from the click until a space or the row edge.
				String str = "" + chars[pos];
				// Check for word start and word end
				for (int i = pos - 1; i >= start; i--) {
					if (chars[i] != ' ')
						str = chars[i] + str;
					else
						break;
				}
				for (int i = pos + 1; i <= end; i++) {
					if (chars[i] != ' ')
						str += chars[i];
					else
						break;
				}

				// Send keys to host
				emuSessSend("'" + str);
				emuSessSend("#enter");
				executed = true;
			}
		}

		// No execution up to now, add more options:
		// User wants to have cursor on mouse click position and send carriage return
		if (!executed && schHot.setCursorandEnter) {
			// Send cursor and carriage return to host
			emuSess.setCursorPos(ps.posOf(colRow.y, colRow.x));
			emuSessSend("#enter");
			executed = true;
		}
		return executed;
	}

	protected boolean emuSessSend(String data) {
		PNode pnSrcNode = new PNode();
		pnSrcNode.writeInt("Cnt", 1, 0);
		pnSrcNode.writeString("0", data, "");
		if (!emuSess.sendKeys(pnSrcNode))
			return false;

		return true;
	}

	// Get Color for Ruler rectangle from Scheme color
	protected Color getRulerColor() {
		if (schCol != null && schCol.getRulerColor() != null)
			return schCol.getRulerColor();

		return Color.black;
	}

	// Get Color for TrimRect rectangle from Scheme color
	protected Color getTrimRectColor() {
		if (schCol != null && schCol.getTrimRectColor() != null)
			return schCol.getTrimRectColor();

		return Color.black;
	}

	// Get Color for Cursor from Scheme color
	protected Color getCursorColor() {
		if (schCol != null && schCol.getGraphCursorColor() != null)
			return schCol.getGraphCursorColor();

		return Color.black;
	}

	// Parses "type,data" action strings into {Integer type, String data}
	private Object[] fromActStr(String data) {
		if (data.indexOf(",") == -1)
			return null;

		int index = data.indexOf(",");
		int type = Integer.parseInt(data.substring(0, index));
		String token = data.substring(index + 1);

		// Take data without comments
		if (token.indexOf("<") != -1)
			token = token.substring(0, token.indexOf("<") - 1);

		switch (type) {
			case 1:
				token = convertFrom(token);
				return new Object[] {new Integer(type), token};
			case 2:
			case 3:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
				// Just return actual values
				return new Object[] {new Integer(type), token};
			case 4:
				token = convertFrom(token);
				return new Object[] {new Integer(type), token};
			case 5: // Macro (by name)
				if (token.charAt(0) == '#') {
					if (token.endsWith(","))
						token = token.substring(0, token.length() - 1);
				} else
					token = convertFrom(token);

				return new Object[] {new Integer(type), token};
			default: // Not supported
				return null;
		}
	}

	// Removes surrounding quotes and unescapes doubled quotes
	private String convertFrom(String str) {
		String result = "";
		if (str.length() > 0 && str.charAt(0) == '\"' && str.endsWith("\"")) {
			str = str.substring(1, str.length() - 1);
			for (int i = 0; i < str.length(); i++) {
				if (str.charAt(i) == '\"' && (i + 1 < str.length() && str.charAt(i + 1) == '\"'))
					i++;
				result += str.charAt(i);
			}
			return result;
		}
		return str;
	}
}
