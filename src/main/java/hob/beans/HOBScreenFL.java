package hob.beans;

import hob.te.SchSurfers;
import hob.te.SurfScreen;
import hob.tools.CHM;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.util.Hashtable;
import java.util.Vector;

public class HOBScreenFL extends HOBScreen implements ActionListener
{
	// Screen Recognition recording related screen info structures
	protected Vector scrListeners = null;
	protected String projPath = null;
	protected String projName = null;
	protected SchSurfers schSurfers = null;

	/* SurfaceScreen instance (or null when no screen is identified / session is not connected
	or temporarily till psChange() is called after session connected). (It will be non null
	after a new screen is created / or successfully one of the existing screens is found) */
	protected SurfScreen currentSurfScr = null;

	// Associated with each SurfScreen instance is the psText and psAttribute
	// held in the HashTable with the Integer keys corresponding to the 'id' of the SurfScreen.
	// Whenever new screens are added during current session, the current screens attributes are added to this hashTable.
	protected Hashtable psTextAttrs = null;

	/*
	• Values for mouseState-
	0 -> ready, no recognition text is being added or resized
	1 -> mouse button pressed, a recognition text may be added or edited
	2 -> dragging (a recognition text is being added or resized)
	• Values returned by hitTest()
	0 -> no recognition text hit
	1 -> North-West end of a recognition text
	4 -> South-East end of a recognition text
	9 -> inside a recognition text
	*/
	protected int mouseState = 0;
	protected int hitState = 0;

	protected Point ptMouseClick = null;
	protected int nPosAnchor = 0;
	protected int nPosMoving = 0;
	protected int oldRecoTxtPos = -1;// (index and length together help in uniquely identifying a recognition text)
	protected String oldRecoTxt = null;
	protected PopupMenu delMenu;
	protected MenuItem[] delMItems;
	protected int markIndex = -1;

	protected boolean bSessConnected = false;
	protected boolean bRButtonUp = false;


	public HOBScreenFL()
	{
		super();

		scrListeners = new Vector();
		psTextAttrs = new Hashtable();

		// create popup right clk menu (only at runtime)
		if (!Beans.isDesignTime())//Do only at RunTime
		{
			System.out.println("HOBScreenFL constructor called at run time");

			delMenu = new PopupMenu();
			delMItems = new MenuItem[3];
			delMItems[0] = new MenuItem(CHM.getResourceString(rcTools,"\u0113")); //$NON-NLS-1$
			delMItems[1] = new MenuItem(CHM.getResourceString(rcTools,"\u0114")); //$NON-NLS-1$
			delMItems[2] = new MenuItem(CHM.getResourceString(rcTools,"\u0101")); //$NON-NLS-1$

			delMenu.add(delMItems[0]);
			delMenu.add(delMItems[1]);
			delMenu.add(delMItems[2]);

			add(delMenu);

			//push buttons for popup menu
			delMItems[0].setActionCommand("delete"); //$NON-NLS-1$
			delMItems[0].addActionListener(this);

			delMItems[1].setActionCommand("deleteall"); //$NON-NLS-1$
			delMItems[1].addActionListener(this);

			delMItems[2].setActionCommand("cancel"); //$NON-NLS-1$
			delMItems[2].addActionListener(this);
		}
		else
			System.out.println("HOBScreenFL constructor called at design time");
	}


	// mouse event methods
	public void mouseClicked(MouseEvent me)
	{
		if (isScrRecoRecStarted()) // if segmentation / surfaceScreen structure has been recorded
		{
			requestFocus();//make sure that this HOBScreen has keyboard input focus
			// On osType 1 the third button is handled like the first for clicks and releases. For
			// presses, vendor must also be 1.
			if ((me.getModifiers() & InputEvent.BUTTON1_MASK) != 0 ||
				((CHM.osType == 1) && (me.getModifiers() & InputEvent.BUTTON3_MASK) != 0))
			{
				// A right-button release that opened the delete menu or cancelled a drag sets this
				// flag, and the next click is swallowed once.
				if (bRButtonUp)
				{
					bRButtonUp = false;	//reset the flag
					return;				//and do nothing
				}
				else
					if (!isSessConnected())
						return;
			}
		}
		super.mouseClicked(me);
	}
	public void mousePressed(MouseEvent me)
	{
		boolean bUseMouse = false;

		if (isScrRecoRecStarted()) // if segmentation / surfaceScreen structure has been recorded
		{
			if((me.getModifiers() & InputEvent.BUTTON1_MASK) != 0 ||
			   (CHM.osType == 1 && CHM.vendor == 1 && (me.getModifiers() & InputEvent.BUTTON3_MASK ) != 0))
				bUseMouse = true;
			if (bUseMouse)
			{
				requestFocus();//make sure that this HOBScreen has keyboard input focus
				onLButtonDown(me.getModifiers(), me.getPoint());
			}
		}
		else
			super.mousePressed(me);
	}
	public void mouseReleased(MouseEvent me)
	{
		if (isScrRecoRecStarted()) // if segmentation / surfaceScreen structure has been recorded
		{//Left Click is enough for addition and resizing of recognition texts
			if ((me.getModifiers() & InputEvent.BUTTON1_MASK) != 0 ||
				((CHM.osType == 1) && (me.getModifiers() & InputEvent.BUTTON3_MASK) != 0))
				onLButtonUp(me, me.getPoint());
			else if ((me.getModifiers() & InputEvent.BUTTON3_MASK) != 0)
			{//Right Click for deleting recognition text
				if (onRButtonUp(me.getModifiers(), me.getPoint()))
					bRButtonUp = true;
			}
		}
		else
			super.mouseReleased(me);
	}
	public void mouseMoved(MouseEvent me)
	{
		if (isScrRecoRecStarted()) // if segmentation / surfaceScreen structure has been recorded
			onSetCursor(me.getPoint());
		else
			super.mouseMoved(me);
	}
	public void mouseDragged(MouseEvent me)
	{
		if (isScrRecoRecStarted()) // if segmentation / surfaceScreen structure has been recorded
			onMouseDragged(me.getPoint());
		else
			super.mouseDragged(me);
	}
	public void keyReleased(KeyEvent keyEvent)
	{
		if (isScrRecoRecStarted()) // if segmentation / surfaceScreen structure has been recorded
			onKeyUp(keyEvent.getKeyCode());
		else
			super.keyReleased(keyEvent);
	}

	public void actionPerformed(ActionEvent e)
	{
		String act = e.getActionCommand();
		// Only the three menu commands act, and only when a mark was chosen by a right click.
		// markIndex is reset after any of them, including cancel.
		if (markIndex != -1 && currentSurfScr != null && act != null && (act.equals("delete") || act.equals("deleteall") || act.equals("cancel"))) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		{
			if (act.equals("delete"))//"Remove Selected" -- Remove one recognition Text //$NON-NLS-1$
			{
				int markPos = currentSurfScr.getRecogTextPos(markIndex);
				String markTxt = currentSurfScr.getRecogText(markIndex);

				if (markPos != -1 && markTxt != null)
				{
					currentSurfScr.removeRecognition(markIndex);
					// The end position is inclusive, so it is pos + length - 1.
					repaintStair(markPos, markPos + markTxt.length()-1);
				}
			}
			else if (act.equals("deleteall"))//"Remove All" -- Remove all the recognition Texts //$NON-NLS-1$
			{
				currentSurfScr.removeAllRecognitions();
				repaint();
			}

			markIndex = -1;
		}
	}

	public synchronized void psChange(PSEvent event)
	{
		// When psChange_1 rejects the event, nothing is repainted either.
		if (!psChange_1(event))
			return;

		int start = event.getStart();
		int end = event.getEnd();

		if (isScrRecoRecStarted() && isSessConnected())
		{
			// A local change may lead to a different screen layout, so the current screen is
			// marked.
			if ( currentSurfScr != null && event.isLocal() )
				currentSurfScr.bMarked = true;

			boolean bCreateIfNew = false;

			// The screen is looked up again only on a full update, a format change, or, for
			// emuType 3 or 7, an update spanning at least one row width. Smaller updates keep
			// currentSurfScr.
			if (event.isFullScrUpdt() || event.isFormatChg() ||
			   ((hobScrPane.emuType == 3 || hobScrPane.emuType == 7) && end - start >= hobScrPane.ps.getWidth()))
			{
				bCreateIfNew = true;

				// find the screen (create if appropriate)
				currentSurfScr = findScreen(hobScrPane.chars, hobScrPane.attrs, hobScrPane.emuType, hobScrPane.attrProtType,
										hobScrPane.ps.getWidth(), hobScrPane.ps.getHeight(), bCreateIfNew, -1);

				// update SurfScreen Panel (through the ScrName)
				fireSCREvent(new SCREvent(this, (currentSurfScr != null ? currentSurfScr.name : null), projName));
			}
		}

		// update the HOBScreen
		repaintChars(start, end);
	}

	/**
	 * @see hob.beans.HOBScreen#commChange(COMMEvent)
	 */
	public void commChange(COMMEvent evt)
	{
		if (isScrRecoRecStarted()) // if segmentation / surfaceScreen structure has been recorded
		{
			if (evt.isSessConnected() && evt.isSessOpened())
			{
				bSessConnected = true;//in this case, do not reset the currSurfScr
			}
			else
			{
				// On disconnect, the current screen is dropped and listeners get a null screen
				// name. A connected event keeps the current screen.
				bSessConnected = false;
				currentSurfScr = null;
				// update the Surface Panel & the Screen View (through the ScrName)
				fireSCREvent(new SCREvent(this, null, projName));
			}
		}
		super.commChange(evt);
	}

	// fireSendKeyEvent(): must be used as a proxy call
	void fireSendKeyEvent(SendKeyEvent evt)
	{
		if (isScrRecoRecStarted()) // if segmentation / surfaceScreen structure has been recorded
		{
			// allow sending additional keys only if session is connected!!!
			if (!isSessConnected())
				return;

			// since local sendKey() might take us to a screen with different
			// layout, let us be sure that current screen is marked
			if(currentSurfScr != null)
				currentSurfScr.bMarked = true;
		}

		super.fireSendKeyEvent(evt);
	}

    public void fireSCREvent(SCREvent evt)
    {
        Vector currentListeners = null;
        synchronized (this)
        {
            // Listeners are called on a copy taken under the lock, so they can register other
            // listeners without blocking or changing the loop.
            currentListeners = (Vector)scrListeners.clone();
		}

		for (int i=0; i < currentListeners.size(); i++)
		{
			SCRListener listener = (SCRListener)currentListeners.elementAt(i);
			listener.screenNameChange(evt);
		}
	}

	public synchronized void addSCRListener(SCRListener l)
	{
		// A listener is registered at most once.
		if (!scrListeners.contains(l))
			scrListeners.addElement(l);
	}

	// start recording screen recognitions into schSurfers
	public void setSchSurfers(SchSurfers schSurfers)
	{
		this.schSurfers = schSurfers;
	}

	public void setProjName(String projName)
	{
		this.projName = projName;
	}

	public boolean isScrRecoRecStarted()
	{
		return schSurfers != null;
	}

	public boolean isSessConnected()
	{
		return bSessConnected;
	}

	private SurfScreen findScreen(char[] chars, int[] attrs,
								   int emuType, int attrProtType,
								   int nPSwidth, int nPSheight, boolean bCreateIfNew, int scrID)
	{
		SurfScreen surfScr = null;

		// The lookup and a possible add happen under one lock on schSurfers. addScreen takes the
		// same lock again, which is allowed because Java locks are reentrant.
		synchronized (schSurfers)
		{
			SurfScreen[] surfScrs = schSurfers.getSurfScreens();
			if (surfScrs != null)
				for (int i = 0; i < surfScrs.length; i++)
				{
					if (isScreen(surfScrs[i], chars, emuType, nPSwidth, nPSheight, scrID))
					{
						return surfScrs[i];
					}
				}
			// add Screen, if it has never been seen before!!!
			if (bCreateIfNew)
			{
				surfScr = addScreen(chars, attrs, emuType, attrProtType, nPSwidth, nPSheight);
			}
			return surfScr;
		}
	}

	private boolean isScreen(SurfScreen surfScr, char[] chars, int emuType, int nPSwidth, int nPSheight, int scrID)
	{
		boolean bFound = false;

		if (surfScr.emuType == emuType && surfScr.width == nPSwidth && surfScr.height == nPSheight && (scrID == -1 || surfScr.id == scrID))
		{
			// A given scrID that matches skips the content check.
			if (scrID != -1 && surfScr.id == scrID)
				return true;//We've found it!!!
			//If scrID is provided, OK. Else (scrID == -1), checking with emuType, nPSwidth, nPSheight should not do...
			//Come here in case we need to check at least one recognizer (e.g. recognition text)
			for (int i = 0; i < surfScr.getNoOfRecog(); i++)
			{
				bFound = isThere(chars, surfScr.getRecogText(i), surfScr.getRecogTextPos(i), new int[1]);
				if (!bFound)
					break;//We've not found it!!!
			}
		}

		return bFound;
	}

	protected boolean isThere(char[] chars, String recogText, int recogTextPos, int[] nPosHolder)
	{
		boolean bFound = false;
		String psText = new String(chars);
		// Position -1 means the text may appear anywhere, and the found index is stored in
		// nPosHolder[0]. Only this branch writes to it.
		if (recogTextPos == -1)
		{
			int nPos = psText.indexOf(recogText);
			if (nPos != -1)
				bFound = true;
			nPosHolder[0] = nPos;
		}
		else
		{
			// regionMatches returns false instead of throwing when the stored position runs past
			// the text.
			if (psText.regionMatches(recogTextPos, recogText, 0, recogText.length()))
				bFound = true;
		}

		return bFound;
	}

	private SurfScreen addScreen(char[] chars, int[] attrs, int emuType, int attrProtType, int nPSwidth, int nPSheight)
	{
		SurfScreen surfScr = null;
		String psText = new String(chars);

		Object[] firstInfo = new Object[2]; // 0 - Position (Integer), 1 - recognition text (String)
		if (findFirstRecogText(psText, firstInfo, nPSwidth, nPSheight))
		{
			synchronized (schSurfers)
			{
				StringBuffer name = new StringBuffer("SCR" + schSurfers.nextScrID); //$NON-NLS-1$
				// Zeros go in right after "SCR" until the name is 8 characters, e.g. id 7 gives
				// "SCR00007". Ids of five or more digits are neither padded nor cut.
				for (int i = name.length(); i < 8; i++)
					name.insert(3, '0');//pad the number with zeros to a name width of 8 characters

				surfScr = new SurfScreen(schSurfers.nextScrID, name.toString(), emuType, attrProtType, nPSwidth, nPSheight);
				surfScr.addRecognition(((Integer)firstInfo[0]).intValue(), (String)firstInfo[1]);

				Object[] lastInfo = new Object[2];
				// A second recognition text is added only when the bottom-area text differs from
				// the first one.
				if (findLastRecogText(psText, lastInfo, nPSwidth, nPSheight) &&
					lastInfo[0] != firstInfo[0] && !(lastInfo[1]).equals(firstInfo[1]))//first and second cannot be the same...
					surfScr.addRecognition(((Integer)lastInfo[0]).intValue(), (String)lastInfo[1]);

				schSurfers.addSurfScreen(surfScr, true); // add it to the root

				// Incremented only after the screen is added, so each id in schSurfers is used
				// once.
				schSurfers.nextScrID++;

				// add psText and attribute for this surfScr to the psTexts hashTable
				// NOTE:  the following should always hold True:  psTextAttrs.containsKey(new Integer(surfScr.id))
				char[] tmpChars = new char[chars.length];
				int[] tmpAttrs = new int[attrs.length];
				System.arraycopy(chars, 0, tmpChars, 0, chars.length);
				System.arraycopy(attrs, 0, tmpAttrs, 0, attrs.length);
				Object[] psInfo = new Object[2];
				psInfo[0] = tmpChars;
				psInfo[1] = tmpAttrs;
				psTextAttrs.put(new Integer(surfScr.id), psInfo);
			}
		}

		return surfScr;
	}

	/**
	 * The best recognition text is the first text appearing in the PS that is at least 1 char long.
	 * Use the entire text appearing on the right hand side at the first possible position
	 * and only the <b>maximum</b> first part of this text that does not exceed 1 line, 
	 * if longer than one line.
	 *
	 * @param psText
	 * @param firstInfo: [0] - Position (Integer), [1] - recognition text (String)
	 * @param nPSwidth
	 * @param nPSheight
	 * @return false if the PS contains only blanks
	 */
	private boolean findFirstRecogText(String psText, Object[] firstInfo, int nPSwidth, int nPSheight)
	{

		int nStart = 0;
		int nEnd = 0;
		
		//search for the (first) pos in psText containing non-blank character
		while (psText.charAt(nStart) == ' ') //$NON-NLS-1$
		{
			nStart++;
			
			if (nStart >= nPSwidth*nPSheight)
				return false;
		}
		
		synchronized (this)
		{
			//set nEnd accordingly
			nEnd = ((hobScrPane.ps.rowOf(nStart) + 1) * nPSwidth) - 1;
		}

		//retract nEnd if necessary
		while (psText.charAt(nEnd) == ' ' && nEnd != nStart) //$NON-NLS-1$
		{
			nEnd--;
		}
		String recogText = psText.substring(nStart, nEnd+1);

		firstInfo[0] = new Integer(nStart);	//index
		firstInfo[1] = recogText;			//text

		return true;
	}

	private boolean findLastRecogText(String psText, Object[] lastInfo, int nPSwidth, int nPSheight)
	{
		// Search starts at the last character of the second-to-last row, e.g. 80x24 gives 1920 -
		// 81 = 1839. The bottom row is never used for this recognition text.
		int nEnd = nPSwidth * nPSheight - (nPSwidth+1);//end of the second to last row
		int nStart = 0;
		
		while (psText.charAt(nEnd) == ' ') //$NON-NLS-1$
		{
			nEnd--;
			
			if (nEnd < 0)
				return false;
		}
		
		synchronized (this)
		{
			//set nStart accordingly
			nStart = hobScrPane.ps.rowOf(nEnd) * nPSwidth;
		}

		//advance nStart if necessary
		while (psText.charAt(nStart) == ' ' && nStart != nEnd) //$NON-NLS-1$
		{
			nStart++;
		}
		String recogText = psText.substring(nStart, nEnd+1);
				
		lastInfo[0] = new Integer(nStart);	//index
		lastInfo[1] = recogText;			//text

		return true;
	}

	protected boolean onLButtonDown(int flags, Point pt)
	{
		//ignore the button if 'Shift' is pressed
		if ((flags & InputEvent.SHIFT_MASK) != 0)
		{
			return false;//not processed
		}

		dpToLp(pt);

		int[] recoIndex = new int[1];
		int hit = hitTest(pt, recoIndex);

		switch (hit)//First, determine the hit target
		{
		// An empty cell or the inside of a mark may become a click or a new mark, and this is
		// decided while dragging.
		case 0: //no recognition text
		case 9: //inside a recognition text
			mouseState = 1;	//check if it's a simple click, or it becomes dragging
			ptMouseClick = pt;
			break;
		case 1: //North-West end
		case 4: //South-East end
			startResize(hit, recoIndex[0]);
			break;
		}

		return true;
	}

	protected boolean onLButtonUp(MouseEvent me, Point pt)
	{
		if (isInProgress())
		{
			if (mouseState == 1)		// nothing but a click happened
				mouseClicked(me);		// so let HOBS.mouseClicked() to process it as a click on a link
			else						// apparently, user indeed was performing something meaningful inside the screen
			{
				if (mouseState != 2)
					System.out.println("Mouse should be in dragging state");//$NON-NLS-1$

				// Hides the in-progress mark before addNewMark repaints the final one.
				Graphics g = prepareGraphics();
				
				hobScrPane.drawMarkInProgress(g);
				g.dispose();
				
				addNewMark();
			}
			
			mouseState = 0;// finish recognition text recording (ready to receive new inputs from mouse)
						
			//These two variables will be reset in case of valid resizing...
			oldRecoTxtPos = -1;
			oldRecoTxt = null;
			
			return true;// message was processed
		}
		return false;// message was not processed
	}

	protected boolean onMouseDragged(Point pt)
	{
		if (!isInProgress()) // if mouse was not in use
			return false; // then return with no further processing

		boolean bRet = true;
		dpToLp(pt);
		Graphics g = prepareGraphics();
		
		switch (mouseState)
		{
		case 1: //START
			
			// Drag tolerance is one pixel for small fonts. For larger fonts it is an eighth of a
			// cell, e.g. 16x20 cells give 2x2, so a small jitter still counts as a click.
			Dimension sizeTol = new Dimension(1, 1);
			
			if (hobScrPane.charSize.width > 8 && hobScrPane.charSize.height > 8)
				sizeTol = new Dimension(Math.max(hobScrPane.charSize.width / 8, 1), Math.max(hobScrPane.charSize.height / 8, 1));
			
			if (Math.abs(pt.x - ptMouseClick.x) > sizeTol.width || Math.abs(pt.y - ptMouseClick.y) > sizeTol.height)
			{
				mouseState = 2;
				nPosAnchor = lpToPos(ptMouseClick);
				nPosMoving = lpToPos(pt);
				hobScrPane.drawMarkInProgress(g);
			}
			else 
				break; // moved within tolerance, no further processing
			
		// Case 1 falls through here on purpose once the drag passes the tolerance. nPosMoving was
		// just set from the same point, so nothing is redrawn on that first pass.
		case 2: //Common for Resize & New Mark		
			int nPos = lpToPos(pt);
			if (nPos != nPosMoving)
			{
				// drawMarkInProgress works as a toggle: one call shows the mark and the next call
				// hides it. Every show must be matched by a hide, and nPosMoving may only change
				// while the mark is hidden.
				hobScrPane.drawMarkInProgress(g); //hide
				nPosMoving = nPos;
				hobScrPane.drawMarkInProgress(g); //show
			}
			break;
		//no other states possible
		default:
			bRet = false;
			break;
		}
		g.dispose();
		return bRet;
	}

	protected boolean onRButtonUp(int flags, Point pt)
	{
		if (isInProgress())//Semantically, Cancel
		{
			cancel();
			return true;
		}
		else//It should be deletion of recognition Text(s)
		{
			dpToLp(pt);

			int[] recoIndex = new int[1];
			int hit = hitTest(pt, recoIndex);
			
			//no recognition text at this position
			if (hit == 0)
				return false;
			//a recognition text was hit: offer the deletion menu
			else
			{
				markIndex = recoIndex[0];
				lpToDp(pt);
				delMenu.show(this, pt.x, pt.y);
				
				return true;
			}
		}
	}

	protected void onSetCursor(Point pt)
	{
		dpToLp(pt);
		
		int[] recoIndex = new int[1];
		int hit = hitTest(pt, recoIndex);
				
		Cursor type;
		switch (hit)
		{
		case 1:
		case 4:
			// Both ends show the same resize cursor.
			type = new Cursor(Cursor.SE_RESIZE_CURSOR); //to indicate that the mouse is in the resize state
			break;
		default:
			type = new Cursor(Cursor.DEFAULT_CURSOR);	//for normal cursor state
			break;
		}
		
		setCursor(type);
	}

	/** 
		Finds the recognition text hit by the given logical point: 1 for its North-West end,
		4 for its South-East end, 9 for inside it, 0 for none. The index of the hit
		recognition text is stored in recoIndex[0].
	*/
	protected int hitTest(Point pt, int[] recoIndex)
	{
		int hit = 0;
		
		if (pt == null)
			return hit;
		
		// The point must be logical, i.e. already shifted by dpToLp.
		if (isScrRecoRecStarted() && hobScrPane.getSize() != null &&
			pt.x >= 0 && pt.x < hobScrPane.getSize().width && pt.y >= 0 && pt.y < hobScrPane.getSize().height)//within screen
		{
			if (currentSurfScr != null) /* only if valid screen found */
			{			
				int nPosPt = lpToPos(pt);
	
				int i;
				int nMarkPos;
				int nMarkLen;
				
				//Check if the point is inside of any existing mark
				for (i = 0; i < currentSurfScr.getNoOfRecog(); i++)
				{
					nMarkPos = currentSurfScr.getRecogTextPos(i);
					nMarkLen = currentSurfScr.getRecogText(i).length();
					
					if (nMarkPos != -1)
					{
						// Checks run in order NW end, SE end, inside, and the first hit wins. A
						// one-character mark always reports 1.
						if (nPosPt == nMarkPos)
							hit = 1;
						else if (nPosPt == nMarkPos + nMarkLen - 1)
						{
							if(nMarkLen <= 0)//for debugging purposes
								System.out.println("Error in calculating south east size");
							
							hit = 4;
						}
						else if (nPosPt >= nMarkPos && nPosPt < nMarkPos + nMarkLen)
						{
							if(nMarkLen <= 0)
								System.out.println("Error in calculating size");
								
							hit = 9;
						}
					}
					
					if (hit != 0)
						break;
				}
	
				//index of hit test (recognition text)
				if (recoIndex != null && hit != 0)
					recoIndex[0] = i;
			}
		}
 
		return hit;
	}

	protected void startResize(int hit, int recoIndex)
	{
		if (currentSurfScr == null)//it should never happen, anyway...
			return;

		// *** Preserve original position and the text, in case resize operation gets cancelled! ***

		if(oldRecoTxt != null)
			System.out.println("Old recognition text is not null");//$NON-NLS-1$

		// The text is removed while it is being resized and kept here, so cancel can put it back.
		oldRecoTxtPos = currentSurfScr.getRecogTextPos(recoIndex);// store the old (starting) Text Pos
		oldRecoTxt = currentSurfScr.getRecogText(recoIndex);// and the string

		currentSurfScr.removeRecognition(recoIndex);
		repaintStair(oldRecoTxtPos, oldRecoTxtPos + oldRecoTxt.length()-1);

		// The anchor is the end opposite to the one grabbed. For pos 100 and length 5, a
		// North-West grab gives anchor 104 and moving 100.
		if(hit == 1)
		{
			nPosAnchor = oldRecoTxtPos + oldRecoTxt.length() - 1;
			nPosMoving = oldRecoTxtPos;
		}
		else//SE
		{
			if (hit != 4)	//otherwise PANIC, something went wrong
				System.out.println("Direction should be south east");//$NON-NLS-1$
				
			nPosAnchor = oldRecoTxtPos;
			nPosMoving = oldRecoTxtPos + oldRecoTxt.length() - 1;
		}

		mouseState = 2;

		Graphics g = prepareGraphics();

		hobScrPane.drawMarkInProgress(g);//Paint the first stair in order to know how much we have moved

		g.dispose();
	}

	protected boolean onKeyUp(int nVirtKey)
	{
		if (isInProgress() && nVirtKey == KeyEvent.VK_ESCAPE)
		{
			cancel();
			return true;
		}
		return false;
	}

	protected boolean isInProgress()
	{
		// A drag in progress also requires recording to have started.
		return mouseState != 0 && isScrRecoRecStarted();
	}

	protected synchronized int lpToPos(Point pt)
	{
		// A zero cell size would divide by zero, so position 0 is returned.
		if (hobScrPane.charSize.width == 0 || hobScrPane.charSize.height == 0)
			return 0;

		// Points outside the grid clamp to the nearest cell, e.g. cell 8x16 and point (85,40) give
		// row 2, column 10.
		int nRow = ensureWithin(pt.y / hobScrPane.charSize.height, 0, hobScrPane.ps.getHeight() - 1);
		int nCol = ensureWithin(pt.x / hobScrPane.charSize.width, 0, hobScrPane.ps.getWidth() - 1);

		return hobScrPane.ps.posOf(nRow, nCol);
	}

	protected void lpToDp(Point pt)
	{//Device point = Logical point + Offset position of the screen painting area
		pt.translate(getOffsetPosX(), getOffsetPosY());
	}

	protected void dpToLp(Point pt)
	{
		pt.translate(-getOffsetPosX(), -getOffsetPosY());
	}

	protected Graphics prepareGraphics()
	{
		Graphics g = getGraphics();
		g.translate(getOffsetPosX(), getOffsetPosY());
		return g;
	}

	protected int getOffsetPosX()
	{
		int nOffset = 0;
		if (hobScrPane.offsetPos != null)
			nOffset = hobScrPane.offsetPos.x;
		return nOffset;
	}

	protected int getOffsetPosY()
	{
		int nOffset = 0;
		if (hobScrPane.offsetPos != null)
			nOffset = hobScrPane.offsetPos.y;
		return nOffset;
	}

	protected int ensureWithin(int val, int minV, int maxV)
	{
		return val < minV ? minV : maxV < val ? maxV : val;
	}

	protected synchronized void addNewMark()
	{
		if (!isScrRecoRecStarted() || currentSurfScr == null)
			return;

		// calculate the minimum and maximum positions
		int nPosMin, nPosMax;

		if (nPosAnchor <= nPosMoving)
		{
			nPosMin = nPosAnchor;
			nPosMax = nPosMoving;
		}
		else
		{
			nPosMin = nPosMoving;
			nPosMax = nPosAnchor;
		}

		int nPosLast;
		int nRecoTxtPos;
		int nRecoTxtLen;

		for (int i = 0; i < currentSurfScr.getNoOfRecog(); i++)
		{
			nRecoTxtPos = currentSurfScr.getRecogTextPos(i);
			nRecoTxtLen = currentSurfScr.getRecogText(i).length();

			if (nRecoTxtPos != -1)
			{
				nPosLast = nRecoTxtPos + nRecoTxtLen - 1;

				// Marks that touch the new range, and not only those that overlap it, are merged
				// into it. For example, existing 10..14 and new 15..20 become one mark 10..20.
				if (nPosMin-1 <= nPosLast && nRecoTxtPos-1 <= nPosMax)// if overlapping with a (resulting) new recognition text
				{
					if (nRecoTxtPos < nPosMin)//Then, get the minimal value
						nPosMin = nRecoTxtPos;

					if (nPosMax < nPosLast)//Then, get the maximum value
						nPosMax = nPosLast;

					currentSurfScr.removeRecognition(i);
					// Recheck the same index after a removal, since the loop bound is read again
					// from getNoOfRecog().
					i--;
				}
			}
		}

		// Guards against a negative or inverted range before the substring call.
		if (0 <= nPosMin && nPosMin <= nPosMax)
		{
			String psText = new String(hobScrPane.chars);
			String recoTxt = psText.substring(nPosMin, nPosMax+1);

			currentSurfScr.addRecognition(nPosMin, recoTxt);

			// mark this screen as 'dirty'
			currentSurfScr.bMarked = true;

			repaintStair(nPosMin, nPosMax);   //Just to show the newly created mark
		}
		else
			System.out.println("Cannot add new mark ==> error in calculating min.and max.positions");//$NON-NLS-1$
	}

	protected synchronized void repaintStair(int nPosStart, int nPosEnd)
	{
		if (nPosEnd >= nPosStart)
		{
			Point[] pts = hobScrPane.getStairVertices(nPosStart, nPosEnd);//logical points with coordinates

			if(pts == null)
			{
				repaint();
				return;
			}

			Point tlPt = null;
			Point brPt = null;
			// Eight vertices describe a stair spanning several rows and are replaced by their
			// bounding rectangle. Otherwise there are two corner points.
			if (pts.length == 8)//First replace it with its rectangular envelope -> [upper-left] corner, and [bottom-right] corner
			{
				tlPt = new Point(pts[0].x, pts[3].y);//x-coordinate from pts[0], y-coordinate from pts[3]
				brPt = new Point(pts[4].x, pts[0].y);//x-coordinate from pts[4], y-coordinate from pts[0]
			}
			else//pts.length == 2
			{
				tlPt = new Point(pts[0]);
				brPt = new Point(pts[1]);
			}

			lpToDp(tlPt);//device points
			lpToDp(brPt);//device points

			// The +1 makes the bottom-right corner part of the repainted area.
			repaint(tlPt.x, tlPt.y, brPt.x - tlPt.x + 1, brPt.y - tlPt.y + 1);
		}
	}

	protected void cancel()
	{
		if (!isInProgress())
			return;

		// A mark is drawn only in state 2. State 1 has nothing on screen to hide.
		if (mouseState == 2)//Drawing
		{
			synchronized (this)
			{
				Graphics g = prepareGraphics();
				hobScrPane.drawMarkInProgress(g);
				g.dispose();
			}
		}

		if(oldRecoTxt != null)//recognition text is deleted during resizing and has to be re-inserted
		{
			// add it to the surfScreen
			if (currentSurfScr != null)
			{
				currentSurfScr.addRecognition(oldRecoTxtPos, oldRecoTxt);
				repaintStair(oldRecoTxtPos, oldRecoTxtPos + oldRecoTxt.length()-1);
			}

			// finish processing on a resizing state...
			oldRecoTxtPos = -1;
			oldRecoTxt = null;
		}

		mouseState = 0;// finish recognition text recording (ready to receive new inputs from mouse)
	}
}
