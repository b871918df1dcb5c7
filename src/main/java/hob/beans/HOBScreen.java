package hob.beans;

import hob.te.FontMgr;
import hob.tools.CHM;
import hob.tools.PNode;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.Beans;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * <p><code>HOBScreen</code>
 * is the bean which provides the emulation view.
 * It is able to display the content of a presentation space.
 * </p>
 *
 * <p>The screen is drawn either with a gui font or with a custom font, depending on
 * the <code>guiShown</code> property.
 * </p>
 *
 * <p>It listens for PS changes, cursor position changes, communication changes and OIA changes.
 * It also listens for keyboard and mouse events; key events are forwarded as
 * <code>SendKeyEvent</code>s to the registered key listeners.
 *</p>
 *
 * <p><code>HOBScreen</code> bean is made up of two other beans: 
 * {@link HOBOia HOBOia} and
 * {@link HobScreenPane HobScreenPane}.
 * <br>
 * In design time HOBScreen is seen as a black rectangle surrounded by a border.<br>
 * </p>
 */
public class HOBScreen extends Panel implements CARETListener, COMMListener, OIAListener, PSListener, ComponentListener, KeyListener,
		MouseListener, MouseMotionListener {
	protected boolean oiaShown = true;

	protected boolean guiShown = false;

	protected PropertyChangeSupport changes = null;

	protected ResourceBundle rcTools = null;

	protected FontMgr fntMgr = null;

	/**
	 * Drawing area.
	 */
	public HobScreenPane hobScrPane = null;

	protected Vector keysListeners = null;

	protected boolean bCtrl = false;

	protected HOBOia hobOia = null;

	protected int nBorderSize = 4;

	protected Color borderClr = Color.lightGray;

	protected int oldCtPos = 0;

	protected Point mousePos = null;

	protected DblBuffAid dbAid = null;

	protected String[] mcrNames = null;

	protected int lastCaret = -1;

	/**
	 * Default constructor for the bean.
	 */
	public HOBScreen() {
		super();

		setLayout(new BorderLayout());
		// The overridden setSize calls updateOiaPreferedSize, which returns at once here because
		// hobOia is not created yet.
		setSize(200, 100);

		changes = new PropertyChangeSupport(this);
		keysListeners = new Vector();
		if (!Beans.isDesignTime()) {
			System.out.println("HOBScreen constructor called at run time");
			dbAid = new DblBuffAid();

			rcTools = CHM.getResourceBundle("hob.tools.res.ResTools");
			fntMgr = new FontMgr("/hob/fonts");

			// guiShown still holds its initial false at this point, so the plain pane is always
			// built here; setGuiShown replaces it later.
			if (!guiShown)
				hobScrPane = new HobScreenPane(this, false, fntMgr);
			else
				hobScrPane = new HobScreenPaneGUI(this, false, fntMgr);

			hobOia = new HOBOia();
			updateOiaPreferedSize();
			add(hobOia, BorderLayout.SOUTH);

			addMouseListener(this);
			addMouseMotionListener(this);
			addComponentListener(this);
			addKeyListener(this);
			setFocusTraversalKeysEnabled(false);// Tab and Shift+Tab go to the host
		}// end if
		else
			System.out.println("HOBScreen constructor called at design time");
	}// end HOBScreen

	/**
	 * Must accept focus, or key events never reach this listener.
	 */
	public boolean isFocusTraversable() {
		return true;
	}

	/**
	 * Attaches standard behaviour and updates OIA prefered size.
	 * @see Component#setSize(Dimension)
	 */
	public void setSize(Dimension d) {
		this.setSize(d.width, d.height);
	}//end setSize

	/**
	 * Attaches standard behaviour and updates OIA prefered size.
	 * @see Component#setSize(int, int)
	 */
	public void setSize(int width, int height) {
		super.setSize(width, height);
		updateOiaPreferedSize();
	}//end setSize

	/**
	 * Attaches standard behaviour and updates OIA prefered size.
	 * @see Component#setBounds(Rectangle)
	 */
	public void setBounds(Rectangle r) {
		setBounds(r.x, r.y, r.width, r.height);
	}//end setBounds

	/**
	 * Attaches standard behaviour and updates OIA prefered size.
	 * @see Component#setBounds(int, int, int, int)
	 */
	public void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
		updateOiaPreferedSize();
	}//end setBounds

	/**
	 * @see ComponentListener#componentResized(ComponentEvent)
	 * @param ce ComponentEvent
	 */
	public void componentResized(ComponentEvent ce) {
		// Drop the double buffer so it is rebuilt at the new size; the OIA is resized only while
		// it is shown.
		hobScrPane.clearDBuffer();
		if (oiaShown)
			updateOiaPreferedSize();
	}//end componentResized

	/**
	 * @see ComponentListener#componentHidden(ComponentEvent)
	 * @param ce ComponentEvent
	 */
	public void componentHidden(ComponentEvent ce) {
	}//end componentHidden

	/**
	 * @see ComponentListener#componentMoved(ComponentEvent)
	 * @param ce ComponentEvent
	 */
	public void componentMoved(ComponentEvent ce) {
	}//end componentMoved

	/**
	 * @see ComponentListener#componentShown(ComponentEvent)
	 * @param ce ComponentEvent
	 */
	public void componentShown(ComponentEvent ce) {
	}//end componentShown

	/**
	 * @see MouseListener#mouseEntered(MouseEvent)
	 * @param me MouseEvent
	 */
	public void mouseEntered(MouseEvent me) {
	}//end mouseEntered

	/**
	 * @see MouseListener#mouseExited(MouseEvent)
	 * @param me MouseEvent
	 */
	public void mouseExited(MouseEvent me) {
	}//end mouseExited

	/**
	 * @see MouseListener#mouseClicked(MouseEvent)
	 * @param me MouseEvent
	 */
	public void mouseClicked(MouseEvent me) {
		requestFocus();
		mousePos = me.getPoint();
		// Button 1 always moves the cursor; button 3 does so only when CHM.osType is 1.
		if (((me.getModifiers() & InputEvent.BUTTON1_MASK) != 0)
				|| ((CHM.osType == 1) && ((me.getModifiers() & InputEvent.BUTTON3_MASK) != 0))) {
			// If the user double clicked execute the hotspot under mouse click.			
			if (me.getClickCount() == 2 && hobScrPane!=null && hobScrPane.emuSess!=null) {
				// Restore the cursor position as it was before the double click, as the first click could have moved it.
				if (lastCaret != -1) {
					hobScrPane.emuSess.setCursorPos(lastCaret);
				}//end if
				// When a hotspot ran, the cursor stays where it was and the event is not consumed.
				if (hobScrPane.executeHotspot(mousePos)) {
					return;
				}//end if
			}//end if

			// Remember the cursor before this click moves it, so the second click of a
			// double-click can put it back before the hotspot runs.
			lastCaret = this.getCursorPos();
			if (setCursorPos()) {
				me.consume();
			}//end if
		}// end if
	}//end mouseClicked

	/**
	 * @see MouseListener#mousePressed(MouseEvent)
	 * @param me MouseEvent
	 */
	public void mousePressed(MouseEvent me) {
	}//end mousePressed

	/**
	 * @see MouseListener#mouseReleased(MouseEvent)
	 * @param me MouseEvent
	 */
	public void mouseReleased(MouseEvent me) {
	}//end mouseReleased

	/**
	 * @see MouseMotionListener#mouseMoved(MouseEvent)
	 * @param me MouseEvent
	 */
	public void mouseMoved(MouseEvent me) {
	}//end mouseMoved

	/**
	 * @see MouseMotionListener#mouseDragged(MouseEvent)
	 * @param me MouseEvent
	 */
	public void mouseDragged(MouseEvent me) {
	}//end mouseDragged

	/**
	 * @see KeyListener#keyPressed(KeyEvent)
	 * @param keyEvent KeyEvent
	 */
	public void keyPressed(KeyEvent keyEvent) {
		int code = keyEvent.getKeyCode();

		if (code == KeyEvent.VK_CAPS_LOCK || code == KeyEvent.VK_META || code == KeyEvent.VK_SHIFT || code == KeyEvent.VK_ALT)
			return;

		// Only a Ctrl press sets this; any other non-modifier press clears it, so releasing Ctrl
		// after a combination such as Ctrl+C sends nothing further. Shift, Alt, Meta and Caps Lock
		// return above without touching the flag, so Ctrl+Shift followed by a release of Ctrl
		// still sends the lone Ctrl.
		bCtrl = (code == KeyEvent.VK_CONTROL);
		if (bCtrl)
			return;// a lone Ctrl is sent on release
		mapKey(keyEvent);
	}//end keyPressed

	/**
	 * @see KeyListener#keyReleased(KeyEvent)
	 * @param keyEvent KeyEvent
	 */
	public void keyReleased(KeyEvent keyEvent) {
		int code = keyEvent.getKeyCode();
		// A Ctrl release is forwarded only when no other key was pressed while Ctrl was down; the
		// flag is cleared either way.
		if (code == KeyEvent.VK_CONTROL) {
			if (bCtrl) {
				mapKey(keyEvent);
			}
			bCtrl = false;
			return;
		}//end if

		if (code == KeyEvent.VK_PRINTSCREEN) {
			mapKey(keyEvent);
			return;
		}//end if
	}//end keyReleased

	/**
	 * @see KeyListener#keyTyped(KeyEvent)
	 * @param keyEvent KeyEvent
	 */
	public void keyTyped(KeyEvent keyEvent) {
	}//end keyTyped

	/**
	 * @see PSListener#psChange(PSEvent)
	 * @param event PSEvent
	 */
	public synchronized void psChange(PSEvent event) {
		// If the PS info could not be refreshed, the whole component is repainted instead of the
		// changed range.
		if (!psChange_1(event)) {
			repaint();
		}//end if
		else {
			int start = event.getStart();
			int end = event.getEnd();
			repaintChars(start, end);
		}//end else
	}//end psChange

	/**
	 * Returns false on any exception, including a source that is neither a HOBTerminal nor a
	 * HOBSession.
	 */
	protected boolean psChange_1(PSEvent event) {
		try {
			HOBSession tmpHOBSess = null;
			if (event.getSource() instanceof HOBTerminal) {
				tmpHOBSess = ((HOBTerminal) event.getSource()).hobSess;
			}//end if
			else {
				tmpHOBSess = (HOBSession) event.getSource();
			}//end else
			if (hobScrPane.updatePSinfo(tmpHOBSess)) {
				return true;
			}//end if
			System.out.println("psChange was unsuccessful");
			return false;
		}// end try
		catch (Exception e) {
			System.out.println("psChange was unsuccessful " + e);
			return false;
		}//end catch
	}//end psChange_1

	/**
	 * @see OIAListener#oiaChange(OIAEvent)
	 * @param event OIAEvent
	 */
	public synchronized void oiaChange(OIAEvent event) {
		if (this.oiaShown)
			hobOia.oiaChange(event);
	}//end oiaChange

	/**
	 * @see CARETListener#caretChange(CARETEvent)
	 * @param event CARETEvent
	 */
	public synchronized void caretChange(CARETEvent event) {
		int newCtPos = event.getCaret();
		if (oldCtPos != newCtPos) {
			hobScrPane.ps.setCaret(newCtPos);
			if (guiShown) {
				HOBSession tmpHOBSess = null;
				if (event.getSource() instanceof HOBTerminal) {
					tmpHOBSess = ((HOBTerminal) event.getSource()).hobSess;
				}//end if
				else {
					tmpHOBSess = (HOBSession) event.getSource();
				}//end else
				if (tmpHOBSess!=null && tmpHOBSess.pnPS!=null) {
					int nStart = tmpHOBSess.pnPS.readInt("Start", 0);
					int nEnd = tmpHOBSess.pnPS.readInt("End", 0);
					// Repaint the union of both caret cells and the changed PS range. For example,
					// old 5, new 12, Start 8 and End 10 give start 5 and end 13. The +1 makes end
					// exclusive, so the length of 8 reaches cell 12.
					nStart = Math.min(Math.min(oldCtPos, newCtPos), nStart);
					nEnd = Math.max(Math.max(oldCtPos, newCtPos), nEnd) + 1;
					repaintChars(nStart, nEnd);
				}//end if
			}//end if
			else {
				//repaint the old caret position location.
				repaintChars(oldCtPos, oldCtPos);
				//repaint the new caret position location.
				repaintChars(newCtPos, newCtPos);
			}//end else
			if (this.oiaShown) {
				hobOia.caretChange(event);
			}//end if
			// Update the stored position only after the old cell has been repainted. An event that
			// repeats the current position is ignored at the check above.
			oldCtPos = newCtPos;
		}// end if
	}//end caretChange

	/**
	 * @see COMMListener#commChange(COMMEvent)
	 * @param evt COMMEvent
	 */
	public void commChange(COMMEvent evt) {
		// Disconnected or unopened sessions report a status text through oiaChange, so the text is
		// dropped while the OIA is hidden.
		if (!evt.isSessConnected() || !evt.isSessOpened()) {
			OIAEvent oiaEvt = new OIAEvent(evt.getSource(), CHM.getResourceString(rcTools, "\u025b"));
			this.oiaChange(oiaEvt);
			this.repaint();
		}//end if
	}//end commChange

	/**
	 * @see Component#addPropertyChangeListener(PropertyChangeListener)
	 * @param pcl PropertyChangeListener
	 */
	public void addPropertyChangeListener(PropertyChangeListener pcl) {
		changes.addPropertyChangeListener(pcl);
	}//end addPropertyChangeListener

	/**
	 * @see Component#removePropertyChangeListener(PropertyChangeListener)
	 * @param pcl PropertyChangeListener
	 */
	public void removePropertyChangeListener(PropertyChangeListener pcl) {
		changes.removePropertyChangeListener(pcl);
	}//end removePropertyChangeListener

	/**
	 * Adds a listener which receives SendKeyEvents from this bean.
	 * @param skl SendKeyListener
	 */
	public synchronized void addSendKeyListener(SendKeyListener skl) {
		// Adding the same listener twice has no effect, so it never receives an event twice.
		if (keysListeners.contains(skl))
			return;
		keysListeners.addElement(skl);
	}//end addSendKeyListener

	/**
	 * @param evt SendKeyEvent
	 */
	void fireSendKeyEvent(SendKeyEvent evt) {
		Vector currentListeners = null;
		synchronized (this) {
			// Take a snapshot under the lock, then call listeners outside it. A listener that adds
			// another listener neither blocks nor changes the current dispatch.
			currentListeners = (Vector) keysListeners.clone();
		}//end synch

		for (int i = 0; i < currentListeners.size(); i++) {
			SendKeyListener listener = (SendKeyListener) currentListeners.elementAt(i);
			listener.sendKeyTyped(evt);
		}//end for i
	}//end fireSendKeyEvent

	/**
	 * Used to set weather the OIA is shown or not. A change will be made in the
	 * layout of the bean, according with the OIA showing state.
	 * @param oiaShown boolean
	 */
	public void setOiaShown(boolean oiaShown) {
		if (this.oiaShown != oiaShown) {
			Boolean oldValue = new Boolean(this.oiaShown);
			Boolean newValue = new Boolean(oiaShown);
			this.oiaShown = oiaShown;
			changes.firePropertyChange("oiaShown", oldValue, newValue);

			if (Beans.isDesignTime() == false) {
				System.out.println("setOiaShown called at run time");
				// Always remove the OIA first, so toggling never adds it twice. When shown, it is
				// sized before being added back at the bottom.
				remove(hobOia);
				if (oiaShown) {
					updateOiaPreferedSize();
					add(hobOia, BorderLayout.SOUTH);
				}//end if

				repaint();
			}//end if
			else
				System.out.println("setOiaShown  called at design time");
		}//end if
	}//end setOiaShown

	/**
	 * Used to view if the OIA is shown or not.
	 * @return oiaShown boolean 
	 */
	public boolean isOiaShown() {
		return oiaShown;
	}//end isOiaShown

	/**
	 * Used to set if the font used for showing the screen is gui or not.
	 * The matching screen pane is created at run time.
	 * @param guiShown boolean 
	 */
	public void setGuiShown(boolean guiShown) {
		if (this.guiShown != guiShown) {
			Boolean oldValue = new Boolean(this.guiShown);
			Boolean newValue = new Boolean(guiShown);
			this.guiShown = guiShown;
			changes.firePropertyChange("guiShown", oldValue, newValue);

			if (Beans.isDesignTime() == false) {
				System.out.println("setGuiShown called at run time");
				if (!guiShown) {
					hobScrPane = new HobScreenPane(this, false, fntMgr);
				}//end if
				else {
					hobScrPane = new HobScreenPaneGUI(this, false, fntMgr);
				}//end else
			}//end if
			else
				System.out.println("setGuiShown  called at design time");
		}//end if
	}//end setGuiShown

	/**
	 * @see Component#update(Graphics)
	 */
	public void update(Graphics g) {
		// Painting directly, without the default background clear, avoids flicker between frames.
		paint(g);
	}//End update

	/**
	 * @see Container#paint(Graphics)
	 * @param g Graphics 
	 */
	public void paint(Graphics g) {

		// With a custom font panel, that panel paints itself and the Graphics passed in here is
		// unused.
		if (hobScrPane != null && hobScrPane.dsg_custfont_pnl != null) {
			hobScrPane.dsg_custfont_pnl.repaint();
		}//end if
		else {
			m_paint_ex(g);
		}//end else
	}

	/**
	 * Updated the current screen.
	 * @param g Graphics to paint to.
	 */
	public void m_paint_ex(Graphics g) {
		if (Beans.isDesignTime() == false) {
			synchronized (this) {
				if (hobScrPane != null && hobScrPane.dsg_custfont_pnl != null) {
					if (!hobScrPane.repaint(g))
					{
						g.setColor(Color.black);
						g.fillRect(0, 0, this.getSize().width, this.getSize().height);
					}//end if
				}//end if
				else {
					// Draw offscreen and then copy the result to the screen. If the pane cannot
					// paint, the area is filled with black instead.
					Graphics dblg = dbAid.startPaint(g, this);
					if (!hobScrPane.repaint(dblg))
					{
						dblg.setColor(Color.black);
						dblg.fillRect(0, 0, this.getSize().width, this.getSize().height);
					}//end if
					dbAid.endPaint(dblg, g, this);
				}//end else
				if (oiaShown) {
					hobOia.repaint();
				}//end if
			}//end synch
		}//end if
		else {
			// At design time the component is drawn as a border-colored frame around a black
			// inset. At 200x100 with a border of 4, the black part is 192x92 at (4,4).
			g.setColor(borderClr);
			g.fillRect(0, 0, this.getSize().width, this.getSize().height);
			g.setColor(Color.black);
			g.fillRect(nBorderSize, nBorderSize, this.getSize().width - nBorderSize * 2, this.getSize().height - nBorderSize * 2);
		}//end else
	}//end m_paint_ex

	protected synchronized void redraw(int offset, int length) {
		try {
			Rectangle[] damaged = hobScrPane.getDamagedAreas(offset, length);

			// The union starts from the first area, so at least one area is required. An empty
			// array throws inside the try, is only logged, and nothing is repainted.
			Rectangle area = damaged[0];
			for (int i = 0; i < damaged.length; i++) {
				area = area.union(damaged[i]);
			}//end for i  

			if (hobScrPane != null && hobScrPane.dsg_custfont_pnl != null) {
				hobScrPane.dsg_custfont_pnl.repaint(area.x, area.y, area.width, area.height);
			}//end if
			else
				this.repaint(area.x, area.y, area.width, area.height);
		}//end try 
		catch (Exception e) {
			System.out.println(e.getMessage());
		}//end catch
	}//end redraw 

	protected synchronized void repaintChars(int start, int end) {
		// end is exclusive, so the length is end - start; repainting a single cell with start
		// equal to end passes a length of 0.
		redraw(start, end - start);
	}//end repaintChars 

	protected void mapKey(KeyEvent keyEvent) {
		fireSendKeyEvent(new SendKeyEvent(this, keyEvent));
		// Consume the event so that no other handler acts on a key already sent to the host.
		keyEvent.consume();
	}//end mapKey

	protected synchronized boolean setCursorPos() {
		if (mousePos != null &&  hobScrPane != null && hobScrPane.emuSess != null) {
			try
		    {
				Point actualPos = hobScrPane.mapToRowCol(mousePos);
				int pos = hobScrPane.ps.posOf(actualPos.y, actualPos.x);
				// A cell outside the presentation space leaves the cursor unchanged.
				if (pos < 0 || pos >= hobScrPane.ps.getLength()) {
					return false;
				}
				return hobScrPane.emuSess.setCursorPos(pos);
		    }
		    catch (Exception e)
		    {
		      System.out.println(e.getMessage());
		    }
		}
		return false;
	}//end setCursorPos

	protected synchronized int getCursorPos() {
		if (hobScrPane != null && hobScrPane.emuSess!=null) {
			PNode pnPSinfo = new PNode();
			// Returns -1 when there is no session or no PS info; a missing "Cursor" entry reads as
			// 0.
			if(hobScrPane.emuSess.getPSInfo(pnPSinfo)==false) {
				return -1;
			}//end if
			return pnPSinfo.readInt("Cursor", 0);
		}//end iif
		return -1;
	}//end getCursorPos


	/**
	 * Sets the prefered size for the OIA annex, according to the diminesions of the
	 * main bean; the OIA takes a 25th of the bean's height.
	 */
	protected void updateOiaPreferedSize() {
		// Called from setSize and setBounds before the OIA exists, so a null OIA must be skipped.
		if (hobOia == null)
			return;
		hobOia.preferedSize.width = this.getSize().width;
		// The OIA takes height / 25 with integer division. A height of 500 gives a 20-pixel strip
		// at y 480; a height below 25 gives 0.
		hobOia.preferedSize.height = this.getSize().height / 25;
		hobOia.setBounds(0, this.getSize().height - this.getSize().height / 25, this.getSize().width, this.getSize().height / 25);
	}//end updateOiaPreferedSize

	protected boolean refreshMacroNames() {
		if (hobScrPane != null) {
			if (hobScrPane.emuSess != null) {
				PNode pnRet = new PNode();
				// On failure the cached names are cleared. Without a session they stay unchanged,
				// and false is returned below.
				if (hobScrPane.emuSess.getSchemeNames(10, pnRet) == false) {
					mcrNames = null;
					return false;
				}//end if
				int nCnt = pnRet.readInt("Cnt", 0);
				Vector vecNames = new Vector();
				for (int i = 0; i < nCnt; i++) {
					// Names are stored under the keys "0" to "Cnt-1"; a missing entry becomes an
					// empty string.
					String name = pnRet.readString(Integer.toString(i), "");
					vecNames.addElement(name);
				}//end for i
				mcrNames = new String[vecNames.size()];
				vecNames.copyInto(mcrNames);
				return true;
			}// end if
		}// end if
		return false;
	}//end refreshMacroNames
}// End HOBScreen
