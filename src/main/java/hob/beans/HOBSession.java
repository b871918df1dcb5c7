/*
 * Wraps one emulation session as a JavaBean and turns its callbacks into listener events. Every
 * instance shares one process-wide emulation system and starts its named session on a background
 * thread. onNotify decodes a bit mask and a PNode tree into PS, OIA, caret, screen-name,
 * connection, key-intercept and close-intercept events, caching the screen text and attributes and
 * running screen recognition on full-screen updates. Bean setters store a property, fire a
 * property change and, at run time, start, connect, reset or subscribe the session through
 * helpers. Typed keys flow through convertCodeKey, which maps them to tokens via packaged key
 * tables, and then through send. The shared system is guarded by ds_emu_lock and per-session state
 * by this object's monitor; calls that need a session log and return until setSessName or
 * setStart(true) has started one.
 */
package hob.beans;

import hob.dhom.IdhomApp;
import hob.emudhom.EmuSession;
import hob.emudhom.EmuSystem;
import hob.tools.CHM;
import hob.tools.HobContext;
import hob.tools.Timer;
import hob.tools.TimerHandler;
import hob.tools.logging.Log;

import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

/**
* A Session bean wrapping a PS
*
*/
public class HOBSession implements SendKeyListener, IdhomApp, TimerHandler, java.io.Serializable, Runnable
{
    /** Emulation System.
    */
    public static EmuSystem emuSys = null;

    /** Emulation System lock.
    */
    public static final Object ds_emu_lock = new Object();

    /** Emulation Session.
    */
    protected EmuSession emuSess = null;

    /** Property change listeners.
    */
    private java.beans.PropertyChangeSupport changes = null;

    /** PS event listeners.
    */
    private java.util.Vector psListeners = null;

    /** OIA event listeners.
    */
    private java.util.Vector oiaListeners = null;

    /** CARET event listeners.
    */
    private java.util.Vector caretListeners = null;

    /** SCR event listeners.
    */
    private java.util.Vector scrListeners = null;

    /** COMM event listeners.
    */
    private java.util.Vector commListeners = null;

    /** KeysIntercept event listeners.
    */
    private java.util.Vector keysInterceptListeners = null;

    /** CloseIntercept event listeners.
    */
    private java.util.Vector closeInterceptListeners = null;

    /** Current screen name.
    */
    private String scrName = "";

    /** HScriptRecognition PNode
    */
    protected hob.tools.PNode pnScrRecognition = null;

    /** Presentation Space PNode.
    */
    protected hob.tools.PNode pnPS = null;

    /** Presentation Space attributes.
    */
    protected int [] attr = null;

    /** Session Connection status
    */
    private boolean bSessConnected = false;

    /** Presentation Space width
    */
    private int nPSwidth = -1;

    /** Presentation Space height
    */
    private int nPSheight = -1;

    /** Presentation Space data
    */
    private String psScreen = "";

    /** Emulation Session PNode.
    */
    private hob.tools.PNode pnSessInfo = null;

    /** Presentation Space update timer.
    */
    private hob.tools.Timer updateTimer = null;

    /** Presentation Space update event.
    */
    private PSEvent psUpdateEvent  = null;

    /** Common buffer : triples of key_code, ctrl_alt state and result code
    */
    private int [] keyCommonBuffer = null;

    /** Emulation specific buffer: triples of key_code, ctrl_alt state and result code
    */
    private int [] keyEmuBuffer = null;

    // variable holds current Pos in PS
    private int img_curpos = -1;

    /** Session name.
    */
    private String sessName = "";

    /** Flag that indicates if the session is connected to remote host.
    */
    private boolean connect = false;

    /** Flag that indicates if host session should be started.
    */
    private boolean start = true;

    /** HScriptRecognition book name.
    */
    private String scrRecognitionName = "";

    /** Flag that indicates if predefined keys should be intercepted.
    */
    private boolean keysIntercept = false;

    /** KeysIntercept type.
    */
    private int keysInterceptType = 0;

    /** PS update type.
    */
    private int psUpdateType = 0;

    /** PS update delay.
    */
    private int psUpdateDelay = 0;

    /** Host quiet free time.
    */
    private int hostQuietFreeTime = 0;

    /** Host quiet timeout.
    */
    private int hostQuietTimeOut = 0;

    /** Flag that indicates if close action is intercepted.
    */
    private boolean closeIntercept = false;

    /** Constructor
    */
    public HOBSession()
    {
        // Delegates with a null applet, so no "applet" feature is registered and CHM.setSysParam
        // receives null.
        this(null);
    }

    /** Constructor
    */
    public HOBSession(java.applet.Applet userApplet)
    {
        // The property support and all seven listener vectors are created before anything else.
        // Both constructors pass through here, so the add and fire methods always find a
        // collection, even at design time.
        changes = new java.beans.PropertyChangeSupport(this);
        psListeners = new java.util.Vector();
        oiaListeners = new java.util.Vector();
        caretListeners = new java.util.Vector();
        scrListeners = new java.util.Vector();
        commListeners = new java.util.Vector();
        keysInterceptListeners = new java.util.Vector();
        closeInterceptListeners = new java.util.Vector();

        Log.ds_log.m_info("HOBSession constructor - hashcode=" + System.identityHashCode(this));

        // At design time only a log line is written; the applet feature, system parameters and
        // native library are set up only when the bean runs inside an application.
        if (!java.beans.Beans.isDesignTime())
        {
            Log.ds_log.m_info("HOBSession - constructor called at run time");

            if (userApplet != null)
            {
                HobContext.setFeature("applet", userApplet);
            }

            CHM.setSysParam(null, userApplet);

            try
            {
                // A return of -1 from loadNative is logged as the library being absent. Catching
                // Throwable keeps a link error from aborting construction, so the bean is created
                // either way.
                if (CHM.loadNative(getClass(), "hobjni", 5)==-1)
                {
                    Log.ds_log.m_log(null, 900, "Hobjni is not installed", "1001", null);
                }
            }
            catch (Throwable dsl_e)
            {
                Log.ds_log.m_log(null, 900, "Hobjni is not installed (\"" + dsl_e.getMessage() + "\"", "1002", null);
            }
        }
        else
        {
            Log.ds_log.m_info("HOBSession - constructor called at design time");
        }
    }

    /** Clears up all resources associated with this session bean.
    */
    public void dispose()
    {
        // emuSys is static and shared by every HOBSession, so this runs under the same lock as
        // getEmuSystem and startSession. The system is stopped and cleared only when quit()
        // returns true; clearing it lets the next getEmuSystem build a fresh one, while a false
        // result leaves the shared system running.
        synchronized(ds_emu_lock)
        {
            if ((emuSys != null) && emuSys.quit())
            {
                emuSys.stop();
                emuSys = null;
            }
        }
    }

    /** Session notification callback.
    */
    public synchronized void onNotify(int iMask, hob.tools.PNode pNode, byte [] rawData, int nParam)
    {
        // Mask bits are handled independently in a fixed order: 1 presentation space, 2 OIA text
        // and connection state, 4 cursor, 0x20 intercepted key, 0x10 close request. Several can
        // arrive in one call. The method holds this monitor, so every listener reached from here
        // runs while the lock is held.
        Log.ds_log.m_log(null, 300, "HOBSession onNotify() called with mask=" + iMask + " sessID=" + nParam + " - hashcode=" + System.identityHashCode(this), null, null);
        if ((iMask & 1) != 0)
        {
            // pnPS is kept so readPS, getEmuType and the delete and space logging can reuse the
            // latest screen without asking the session again.
            pnPS = pNode.getNode("PS");
            String str_txt_attr = pnPS.readString("Txt", "");
            // When the screen text arrives as the body of a Txt child node rather than as an
            // attribute, it is copied into the attribute so every later readString("Txt") on pnPS
            // finds it.
            if ("".equals(str_txt_attr))
            {
                hob.tools.PNode ds_txt_node = null;
                ds_txt_node = pnPS.getNode("Txt");
                if ((ds_txt_node != null) && (ds_txt_node.nodeText != null))
                {
                    pnPS.writeString("Txt", ds_txt_node.nodeText, "");
                }
            }

            int nStart = pnPS.readInt("Start", 0);
            int nEnd = pnPS.readInt("End", 0);
            boolean bLocal = pnPS.readBool("Local", true);
            int nWidth = pnPS.readInt("Width", 80);
            int nHeight = pnPS.readInt("Height", 24);
            // The defaults describe an 80x24 screen, so a missing Len gives 1920 cells.
            int nLength = pnPS.readInt("Len", 80*24);

            Log.ds_log.m_log(null, 300, "HOBSession onNotify() - start=" + nStart + " end=" + nEnd + " width=" + nWidth + " height=" + nHeight + " length=" + nLength + " SessID=" + nParam + " - hashcode=" + System.identityHashCode(this), null, null);

            // attr is cleared first, so a notification without attribute data, or with too few
            // bytes, never leaves the attributes of an older screen in place. Each cell takes one
            // big-endian int, so 1920 cells need at least 7680 bytes; extra bytes are ignored.
            attr = null;
            // read in the attribute data if passed in
            if ((rawData != null) && (rawData.length >= (nLength*4)))
            {
                attr = new int[nLength];

                try
                {
                    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rawData));

                    for(int i = 0; i < nLength; i++) attr[i] = dis.readInt();

                    dis.close();
                }
                catch(Exception ds_exp)
                {
			        // On a read failure the attributes are dropped entirely rather than left half
			        // filled.
			        attr = null;
                    Log.ds_log.m_log(null, 300, "Exception onNotify(): " + ds_exp.getMessage() + ")", null, null);
                }
            }

            // A full update means the changed range covers the whole buffer. With Len 1920, Start
            // 0 and End 1919 gives 1919+1 >= 1920 and counts as full, while End 1918 or Start 1
            // counts as partial.
            boolean bFullScrUpdate = false;
            if ((nStart == 0) && ((nEnd + 1) >= nLength))
            {
                bFullScrUpdate = true;
            }

            // A size change is recorded here and reported in the PSEvent. The stored width and
            // height are also what onDisconnect and setConnectHelper use to build their
            // full-screen events.
            boolean bFormatChg = false;
            if ((nWidth != nPSwidth) || (nHeight != nPSheight))
            {
                nPSwidth = nWidth;
                nPSheight = nHeight;
                bFormatChg = true;
            }

            // Recognition runs only on full updates and before the PS event is fired, so
            // screen-name listeners hear of a new screen before PS listeners do.
            if (isScrRecognitionStarted() && bFullScrUpdate)
            {
                scrName = doRecognition(readPS());
                String prjName = pnScrRecognition.readString("SSName", "");
                fireSCREvent(new SCREvent(this, scrName, prjName));
            }

            // Partial updates are always passed on. Whether listeners actually see them is decided
            // by psUpdateType in firePSEvent.
            if ( !bFullScrUpdate )
            {
                // fire just partial and attribute update
                firePSEvent(new PSEvent(this, nStart, nEnd, bLocal, bFullScrUpdate, bFormatChg));
            }
            else
            {
                // check if screen did get changed
                String psScreen = readPS();
                // A full update is passed on only if the format changed, or if the text is
                // non-empty and differs from the cached psScreen; this suppresses repeated full
                // refreshes of an unchanged screen. The local variable shadows the field, and the
                // field is updated only when an event fires. resetEmuSess clears it, so the first
                // screen of a new session is reported.
                if (bFormatChg || (psScreen != null) && !psScreen.equals("") && !psScreen.equals(this.psScreen))
                {
                    Log.ds_log.m_log(null, 300, "PSNode  Screen=\"" + psScreen + "\"", null, null);
                    this.psScreen = psScreen;
                    firePSEvent(new PSEvent(this, nStart, nEnd, bLocal, bFullScrUpdate, bFormatChg));
                }
            }
        }

        if ((iMask & 2) != 0)
        {
            // An OIA event fires on every OIA notification. A COMM event fires only when the Conn
            // flag differs from bSessConnected, which startSession and sendFunction also keep up
            // to date.
            hob.tools.PNode pnOIA = pNode.getNode("OIA");
            String oiaText = pnOIA.readString("Txt", "");
            fireOIAEvent(new OIAEvent(this, oiaText));

            boolean bConn = pnOIA.readBool("Conn", false);
            if (bConn != bSessConnected)
            {
                bSessConnected = bConn;
                fireCOMMEvent(new COMMEvent(this, true, bSessConnected));
            }
        }

        if ((iMask & 4) != 0)
        {
            hob.tools.PNode pnOIA = pNode.getNode("OIA");
	        // The cursor offset is cached in img_curpos for the delete and space logging;
	        // startNotify resets it to -1 when cursor notification stops.
	        int nPos = pnOIA.readInt("Cursor", 0);
	        String oiaText = pnOIA.readString("Txt", "");
            img_curpos = nPos;

            fireCaretEvent(new CARETEvent(this, nPos, oiaText));
        }

        // The key name and Aid flag are read from the root node itself, not from a child.
        if (((iMask & 0x20)!=0) && (pNode!=null))
        {
                String key = pNode.readString("Key", "");
                boolean bAid = pNode.readBool("Aid", false);
                fireKeysInterceptEvent(new KeysInterceptEvent(this, key, bAid));

        }

        // A close request carries no data; listeners learn only that one occurred.
        if ((iMask & 0x10)!=0)
        {
            fireCloseInterceptEvent(new CloseInterceptEvent(this));
        }
    }

    /** Called on notification of screen disconnection from session bean.
    */
    public void onDisconnect(int nParam)
    {
        // resetEmuSess(false) stops notifications and drops the session reference without calling
        // closeSession. Listeners are then told, outside the lock, of a blank full-screen PS range
        // over the last known size (80x24 gives End 1919), an empty OIA text and a disconnected
        // COMM state.
        synchronized(this)
        {
            resetEmuSess(false);
        }

        firePSEvent( new PSEvent( this, 0, nPSwidth * nPSheight - 1, false, true, false ) );
        fireOIAEvent( new OIAEvent( this, "" ) );
        fireCOMMEvent( new COMMEvent( this, false, false ) );
    }

    /** Screen recognition
    */
    public String doRecognition( String psText )
    {
        // Returns the empty string when there is no text, no recognition book or no matching
        // screen, so callers can fire a SCREvent without null checks.
        if( psText == null || psText.length() == 0 || (isScrRecognitionStarted() == false) ) return "";

        // The book lists Count screens under child nodes "0", "1" and so on. The first screen
        // whose checks all match wins, so the order in the book decides between overlapping
        // definitions.
        hob.tools.PNode node = pnScrRecognition.getNode("Screens");
        int nSurfers = node.readInt("Count" , 0);
        if( nSurfers <= 0 ) return "";

        for(int i=0; i<nSurfers; i++)
        {
            hob.tools.PNode tmpNode = node.getNode(java.lang.Integer.toString(i));
            if(compareScreen(tmpNode, psText.toCharArray()))
                return tmpNode.readString("Name", "");
        }

        return "";
    }

    /** Compare screen recognition.
    */
    private static boolean compareScreen(hob.tools.PNode tmpNode, char [] chars)
    {
        // Every check of a screen must match: each entry gives an offset Pos into the screen text
        // and a Text that must appear there exactly. A screen with Count 0 matches any text.
        // Example: Pos 0 with Text "MENU" matches when the screen starts with MENU.
        int nPos = 0;
        String text;
        hob.tools.PNode recNode;

        int nRecogs = tmpNode.readInt("Count", 0);
        for(int i=0; i<nRecogs; i++)
        {
                recNode = tmpNode.getNode(Integer.toString(i));
                nPos = recNode.readInt("Pos", 0);
                text = recNode.readString("Text", "");
                //returns true if chars are found in the screen
                //returns false as soon as chars are not found.
                if(!compareChars(chars, nPos, text.toCharArray(), 0, text.length()))
                    return false;
        }
        return true;
    }

    /** Compare chars.
    */
    private static boolean compareChars( char[] ch1, int offset1, char[] ch2, int offset2, int length )
    {
        int i;

        // Compares length characters of ch1 from offset1 with ch2 from offset2. The caller must
        // keep both ranges inside their arrays.
        for(i=0; i<length; i++)
        {
            if( ch1[i+offset1] != ch2[i + offset2] )
                return false;
        }

        return true;
    }

    /** Send key
    */
    public void sendKeyTyped(SendKeyEvent event)
    {
        // serialize incoming keys
        synchronized( this )
        {
            // Holding the monitor keeps keys from several threads in arrival order and keeps them
            // from interleaving with the session reset in startSession or setStart. Logging runs
            // before conversion, so the key appears in the log even when convertCodeKey yields
            // nothing.
            KeyEvent ds_ke = event.getKeyEvent();
            m_log_sendkeytyped(ds_ke);
            send(convertCodeKey(ds_ke));
        }
    }

    /**
     * Writes diagnostic log lines only. Ctrl and Alt presses are logged alone; for Delete, the
     * modifier state and the character under the cached cursor are logged, using the text from the
     * last PS notification. Nothing here changes state or what is sent.
     */
    private void m_log_sendkeytyped(KeyEvent ds_ke)
    {
        if (ds_ke != null)
        {
            int im_code = ds_ke.getKeyCode();

            if (im_code == KeyEvent.VK_CONTROL)
                Log.ds_log.m_log(null, 300, "HOBSession sendKeyTyped(): ctrl keyevent received time=" + ds_ke.getWhen() + " - hashcode=" + System.identityHashCode(this), null, null);
            else if (im_code == KeyEvent.VK_ALT)
                Log.ds_log.m_log(null, 300, "HOBSession sendKeyTyped(): alt keyevent received time=" + ds_ke.getWhen() + " - hashcode=" + System.identityHashCode(this), null, null);
            else if (im_code == KeyEvent.VK_DELETE)
            {
                if (ds_ke.isControlDown())
                    Log.ds_log.m_log(null, 300, "HOBSession sendKeyTyped(): del keyevent received with ctrl key down time=" + ds_ke.getWhen() + " - hashcode=" + System.identityHashCode(this), null, null);
                if (ds_ke.isAltDown())
                    Log.ds_log.m_log(null, 300, "HOBSession sendKeyTyped(): del keyevent received with alt key pressed time=" + ds_ke.getWhen() + " - hashcode=" + System.identityHashCode(this), null, null);
                if (ds_ke.isControlDown() && ds_ke.isAltDown())
                    Log.ds_log.m_log(null, 300, "HOBSession sendKeyTyped(): del keyevent received with ctrl alt keys down time=" + ds_ke.getWhen() + " - hashcode=" + System.identityHashCode(this), null, null);

                Log.ds_log.m_log(null, 300, "HOBSession sendKeyTyped(): delete keyevent received time=" + ds_ke.getWhen() + " - hashcode=" + System.identityHashCode(this), null, null);

                if (pnPS != null)
                {
                    String str_ps = pnPS.readString("Txt", "");
                    if (str_ps != null)
                    {
                        // The cursor offset is used only when it falls inside the cached text. A
                        // -1 after cursor notification stops, or an offset past the end, is logged
                        // as incorrect.
                        if ((img_curpos >= 0) && (img_curpos < str_ps.length()))
                            Log.ds_log.m_log(null, 300, "HOBSession sendKeyTyped(): character=" + str_ps.charAt(img_curpos) + " at pos=" + img_curpos + " was deleted - hashcode=" + System.identityHashCode(this), null, null);
                        else
                            Log.ds_log.m_log(null, 300, "HOBSession sendKeyTyped(): incorrect cursor pos=" + img_curpos + " - hashcode=" + System.identityHashCode(this), null, null);
                    }
                    else
                        Log.ds_log.m_log(null, 300, "HOBSession sendKeyTyped(): str_ps is null - hashcode=" + System.identityHashCode(this), null, null);
                }
                else
                    Log.ds_log.m_log(null, 300, "HOBSession sendKeyTyped(): pnPS is null - hashcode=" + System.identityHashCode(this), null, null);
            }
        }
    }

    /** The add/remove Property methods follow the pattern for adding
     * listeners to a support class.
    */
    public void addPropertyChangeListener( java.beans.PropertyChangeListener listener )
    {
        // Setters fire property changes before their design-time check, so listeners registered
        // here are told of changes in design tools too.
        changes.addPropertyChangeListener( listener );
    }

    /** Remove the listener from the support class.
    */
    public void removePropertyChangeListener( java.beans.PropertyChangeListener listener )
    {
        changes.removePropertyChangeListener( listener );
    }

    /** Add a listener for the PSChanged event.
    */
    public synchronized void addPSListener( PSListener l )
    {
        // Adds synchronize with the clone taken in the fire methods and ignore a listener already
        // present, so one object is never notified twice for the same event.
        if ( ! psListeners.contains( l ) )
            psListeners.addElement( l );
    }

    /** Add a listener for the OIAChanged event.
    */
    public synchronized void addOIAListener( OIAListener l )
    {
        if ( ! oiaListeners.contains( l ) )
            oiaListeners.addElement( l );
     }

    /** Add a listener for the CARETChanged event.
    */
    public synchronized void addCARETListener( CARETListener l )
    {
        if ( ! caretListeners.contains( l ) )
            caretListeners.addElement( l );
     }

    /** Add a listener for the SCRChanged event.
    */
    public synchronized void addSCRListener( SCRListener l )
    {
        if ( ! scrListeners.contains( l ) )
            scrListeners.addElement( l );
    }

    /** Add a listener for the COMM event.
    */
    public synchronized void addCommListener( COMMListener l )
    {
        if ( ! commListeners.contains( l ) )
            commListeners.addElement( l );
    }

     /** Add a listener for the KeysIntercept event.
     */
     public synchronized void addKeysInterceptListener(KeysInterceptListener l)
     {
         if (! keysInterceptListeners.contains( l ) )
            keysInterceptListeners.addElement( l );
     }

     /** Add a listener for the CloseIntercept event.
     */
     public synchronized void addCloseInterceptListener(CloseInterceptListener l)
     {
         if (! closeInterceptListeners.contains( l ) )
            closeInterceptListeners.addElement( l );
     }

    /**
     * Fire PS change.
     * @param evt Event descriptor.
     */
    private void firePSEvent( PSEvent evt )
    {
        // psUpdateType selects delivery. 0 passes every PS event at once. 1 drops partial updates
        // and passes only full-screen ones, optionally after a delay. Any other value delivers
        // nothing.
        if( psUpdateType == 0 )
        {
            Vector currentListeners;
            int i;

            synchronized( this )
            {
                // The listener list is copied under the monitor and listeners are called from the
                // copy. A listener can therefore add listeners during a callback without
                // disturbing the loop; one added that way is first notified on the next event.
                currentListeners = (Vector) psListeners.clone();
                i = 0;
            }

            for( ; i < currentListeners.size(); i++ )
            {
                PSListener listener = (PSListener) currentListeners.elementAt( i );
                listener.psChange( evt );
            }
        }
        else if( psUpdateType == 1 )
        {
            if( evt.isFullScrUpdt() )
            {
                // Each full update cancels a pending timer, so with a delay set, a burst of full
                // updates collapses to the last one. Example: updates arriving at times 0, 100 and
                // 150 with delay 200 give one event, the third, delivered 200 after time 150.
                if( updateTimer != null )
                {
                    updateTimer.kill();
                    updateTimer = null;
                }

                if( psUpdateDelay > 0 )
                {
                    // The event is stored alongside the new timer; onTimer delivers whatever
                    // psUpdateEvent holds when the timer fires.
                    updateTimer = new Timer( this, psUpdateDelay, true );
                    psUpdateEvent = evt;
                }
                else
                {
                    Vector currentListeners;
                    int i;

                    synchronized( this )
                    {
                        currentListeners =  (Vector) psListeners.clone();
                        i = 0;
                    }

                    for( ; i < currentListeners.size(); i++ )
                    {
                        PSListener listener = (PSListener) currentListeners.elementAt( i );
                        listener.psChange( evt );
                    }
                }
            }
        }
    }

    /**
     * Fire OIA change.
     * @param evt Event descriptor.
     */
    private void fireOIAEvent( OIAEvent evt )
    {
        Vector currentListeners;
        int i;

        synchronized( this )
        {
            // Same copy-then-notify pattern as firePSEvent, with no filtering: each OIA
            // notification reaches every listener.
            currentListeners = (Vector) oiaListeners.clone();
            i = 0;
        }

        for( ; i < currentListeners.size(); i++ )
        {
            OIAListener listener = (OIAListener) currentListeners.elementAt( i );
            listener.oiaChange( evt );
        }
    }

    /**
     * Fire CARET change.
     * @param evt Event descriptor.
     */
    private void fireCaretEvent( CARETEvent evt )
    {
        Vector currentListeners;
        int i;

        synchronized( this )
        {
            // Fired for every cursor notification, including repeats of the same position.
            currentListeners = (Vector) caretListeners.clone();
            i = 0;
        }

        for( ; i < currentListeners.size(); i++ )
        {
            CARETListener listener = (CARETListener) currentListeners.elementAt( i );
            listener.caretChange( evt );
        }
    }

    /**
     * Fire SCR change.
     * @param evt Event descriptor.
     */
    private void fireSCREvent( SCREvent evt )
    {
        Vector currentListeners;
        int i;

        synchronized( this )
        {
            // Fired from onNotify and setScrRecognitionPNode; the screen name is empty when no
            // screen matched.
            currentListeners = (Vector) scrListeners.clone();
            i = 0;
        }

        for( ; i < currentListeners.size(); i++ )
        {
            SCRListener listener = (SCRListener) currentListeners.elementAt( i );
            listener.screenNameChange( evt );
        }
    }

    /**
     * Fire COMM change.
     * @param evt Event descriptor.
     */
    private void fireCOMMEvent( COMMEvent evt )
    {
        Vector currentListeners;
        int i;

        synchronized( this )
        {
            // onDisconnect is the only caller that passes false as the first flag; every other
            // caller passes true.
            currentListeners = (Vector) commListeners.clone();
            i = 0;
        }

        for( ; i < currentListeners.size(); i++ )
        {
            COMMListener listener = (COMMListener) currentListeners.elementAt( i );
            listener.commChange( evt );
        }
    }

    /**
     * Fire KeysIntercept event.
     * @param evt Event descriptor.
     */
    private void fireKeysInterceptEvent( KeysInterceptEvent evt )
    {
        Vector currentListeners;
        int i;

        synchronized( this )
        {
            // Carries the key name and Aid flag read from the notification root node.
            currentListeners = (Vector) keysInterceptListeners.clone();
            i = 0;
        }

        for( ; i < currentListeners.size(); i++ )
        {
            KeysInterceptListener listener = (KeysInterceptListener) currentListeners.elementAt( i );
            listener.keyIntercepted( evt );
        }
    }

    /**
     * Fire CloseIntercept event.
     * @param evt Event descriptor.
     */
    private void fireCloseInterceptEvent(CloseInterceptEvent evt)
    {
        Vector currentListeners;
        int i;

        synchronized( this )
        {
            currentListeners = (Vector) closeInterceptListeners.clone();
            i = 0;
        }

        for( ; i < currentListeners.size(); i++ )
        {
            CloseInterceptListener listener = (CloseInterceptListener) currentListeners.elementAt( i );
            listener.closeIntercepted( evt );
        }
    }

    /** onTimer
    */
    public boolean onTimer(hob.tools.Timer t)
    {
        // Only the PS update timer is handled. It is killed and cleared before listeners run, so a
        // full update arriving during delivery starts a new timer instead of cancelling this one.
        if( t == updateTimer )
        {
            updateTimer.kill();
            updateTimer = null;

            Vector currentListeners;

            int i;

            synchronized( this )
            {
                currentListeners = (Vector)psListeners.clone();
                i = 0;
            }

            for( ; i < currentListeners.size(); i++ )
            {
                if( psUpdateEvent != null )
                {
                    PSListener listener = (PSListener) currentListeners.elementAt( i );
                    listener.psChange( psUpdateEvent );
                }
            }
        }

        // psUpdateEvent is cleared after every timer call, so a stored event is delivered at most
        // once.
        psUpdateEvent = null;

        return false;
    }

    /** setSessName() setter.
    */
    public void setSessName(String sessName)
    {
        // check if sessName is null
        if ((sessName != null) && !this.sessName.equalsIgnoreCase(sessName))
        {
            // The comparison ignores case, so changing "Host1" to "HOST1" neither fires a property
            // change nor restarts anything. null is ignored. At run time every accepted name
            // starts a new background start through setSessNameHelper.
            String oldValue = new String(this.sessName);
            String newValue = new String(sessName);

            this.sessName = sessName;
            changes.firePropertyChange("sessName", oldValue, newValue);

            // do not start anything at design time
            if (!java.beans.Beans.isDesignTime())
            {
                Log.ds_log.m_info("HOBSession - setSessName(\"" + sessName + "\") called at run time");
                setSessNameHelper();
            }
            else
            {
                Log.ds_log.m_info("HOBSession - setSessName(\"" + sessName + "\") called at design time");
            }
        }

    }

    /** setSessNameHelper
    */
    protected void setSessNameHelper()
    {
        // The setter rejects null, so the start flag is what decides here. The new thread runs
        // run(), so the caller returns at once. Starts from quick successive calls queue on
        // ds_emu_lock inside startSession.
        Log.ds_log.m_log(null, 300, "HOBSession setSessNameHelper() called with sessName=" + sessName + " start=" + start + " - hashcode=" + System.identityHashCode(this), null, null);

        // see if sessName is not null and start is set to true
        if ((sessName != null) && start)
        {
    		Thread ds_thrd = new Thread(this, "HOBSession-1");
    		ds_thrd.start();
        }
    }

    /** setConnect() setter.
    */
    public void setConnect(boolean connect)
    {
        // Only a real change is acted on. run() reapplies the same flag once a session has
        // started, so setting connect before a session exists still takes effect.
        Log.ds_log.m_log(null, 300, "HOBSession setConnect() called with connect=" + connect + " - hashcode=" + System.identityHashCode(this), null, null);

        if (this.connect != connect)
        {
            Boolean oldValue = new Boolean(this.connect);
            Boolean newValue = new Boolean(connect);

            this.connect = connect;
            changes.firePropertyChange("connect", oldValue, newValue);

            // do not start anything at design time
            if (!java.beans.Beans.isDesignTime())
            {
                Log.ds_log.m_info("HOBSession - setConnect(" + connect + ") called at run time");
                // select/de-select emulation session
                setConnectHelper();
            }
            else
            {
                Log.ds_log.m_info("HOBSession - setConnect(" + connect + ") called at design time");
            }
        }

    }

    /**
     * When connecting an unconnected session, a successful conn function returns at once, because
     * sendFunction has already fired the COMM event. If the session is already connected or conn
     * fails, recognition is rerun and listeners are resynchronised with a full-screen PS event, a
     * blank OIA text and the cached connection state. Disconnecting only sends the function;
     * sendFunction updates bSessConnected.
     */
    private void setConnectHelper()
    {
        if (emuSess != null)
        {
            Log.ds_log.m_log(null, 300, "HOBSession setConnectHelper() called with connect=" + connect + " bSessConnected=" + bSessConnected + " - hashcode=" + System.identityHashCode(this), null, null);

            if (connect)
            {
                if (!bSessConnected)
                    if (sendFunction("conn"))
                        return;

                setScrRecognitionPNode(pnScrRecognition, true);

                firePSEvent( new PSEvent( this, 0, nPSwidth * nPSheight - 1, false, true, false ) );

                fireOIAEvent( new OIAEvent( this, "" ) );

                fireCOMMEvent( new COMMEvent( this, true, bSessConnected) );
            }
            else
            {
                sendFunction("disconnect");
            }
        }
        else
            Log.ds_log.m_log(null, 900, "setConnectHelper(): null", "1009", null);
    }

    /** setStart() setter.
    */
    public void setStart(boolean start)
    {
        // The change also proceeds when the value is unchanged but no emulation system exists, so
        // setStart(true) can retry a start that failed earlier. false closes the session through
        // resetEmuSess(true); true spawns a new start thread, both under the monitor.
        if( this.start != start || emuSys == null)
        {
            Boolean oldValue = new Boolean(this.start);
            Boolean newValue = new Boolean(start);
            this.start = start;
            changes.firePropertyChange("start", oldValue, newValue);

            // do not start anything at design time
            if (!java.beans.Beans.isDesignTime())
            {
                Log.ds_log.m_info("HOBSession - setStart(" + start + ") called at run time");
                synchronized(this)
                {
                    if (start == false)
                        resetEmuSess(true);
                    else
                        setSessNameHelper();
                }
            }
            else
            {
                Log.ds_log.m_info("HOBSession - setStart(" + start + ") called at design time");
            }
        }
    }

    /** setScrRecognitionName() setter.
    */
    public void setScrRecognitionName(String scrRecognitionName)
    {
        // check if scrRecognitionName is null
        if ((scrRecognitionName != null) && !this.scrRecognitionName.equalsIgnoreCase(scrRecognitionName))
        {
            String oldValue = new String(this.scrRecognitionName);
            String newValue = new String(scrRecognitionName);

            this.scrRecognitionName = scrRecognitionName;
            changes.firePropertyChange("scrRecognitionName", oldValue, newValue);

            // do not start anything at design time
            if (!java.beans.Beans.isDesignTime())
            {
                Log.ds_log.m_info("HOBSession - setScrRecognitionName(\"" + scrRecognitionName + "\") called at run time");

                hob.tools.PNode pnScrRecog = null;

                // The book is looked up first as a class resource and then through CHM.getLFile.
                // An empty name or a missing resource installs null, which turns recognition off.
                // Installing a book runs recognition at once if SCR listeners exist.
                if (scrRecognitionName.length() > 0)
                {
                    byte byaSrcRecognition[] = CHM.getResourceAsByte(getClass(), scrRecognitionName);
                    if (byaSrcRecognition == null)
                	    byaSrcRecognition = CHM.getLFile(scrRecognitionName, 0, -1);

                    if (byaSrcRecognition != null)
                	    pnScrRecog = new hob.tools.PNode(byaSrcRecognition);
                }

                setScrRecognitionPNode(pnScrRecog, true);
            }
            else
            {
                Log.ds_log.m_info("HOBSession - setScrRecognitionName(\"" + scrRecognitionName + "\") called at design time");
            }
        }
    }

    /** setKeysIntercept() setter.
    */
    public void setKeysIntercept(boolean keysIntercept)
    {
        // Toggling asks the session to start or stop key notification for keysInterceptType; run()
        // reapplies the flag after a session starts.
        if (this.keysIntercept != keysIntercept)
        {
            Boolean oldValue = new Boolean(this.keysIntercept);
            Boolean newValue = new Boolean(keysIntercept);

            this.keysIntercept = keysIntercept;
            changes.firePropertyChange("keysIntercept", oldValue, newValue);

            // do not start anything at design time
            if (!java.beans.Beans.isDesignTime())
            {
                Log.ds_log.m_info("HOBSession - setKeysIntercept(" + keysIntercept + ") called at run time");
                // get/free keys intercept
		        setKeysInterceptHelper();
            }
            else
            {
                Log.ds_log.m_info("HOBSession - setKeysIntercept(" + keysIntercept + ") called at design time");
            }
        }
    }

    /**
     * Uses notification code 24 with keysInterceptType as the key set. Without a session it only
     * logs; run() applies the value later.
     */
    private void setKeysInterceptHelper()
    {
        if (emuSess != null)
        {
            // get/free keys intercept
            startNotify((short) 24, keysInterceptType, keysIntercept);
        }
        else
            Log.ds_log.m_log(null, 900, "setKeysInterceptHelper(): null", "1010", null);
    }

    /** setKeysInterceptType() setter.
    */
    public void setKeysInterceptType(int keysInterceptType)
    {
        if (this.keysInterceptType != keysInterceptType)
        {
            Integer oldValue = new Integer(this.keysInterceptType);
            Integer newValue = new Integer(keysInterceptType);

            this.keysInterceptType = keysInterceptType;
            changes.firePropertyChange("keysInterceptType", oldValue, newValue);

            // do not start anything at design time
            if (!java.beans.Beans.isDesignTime())
            {
                Log.ds_log.m_info("HOBSession - setKeysInterceptType(" + keysInterceptType + ") called at run time");
                // get keys intercept
		        setKeysInterceptTypeHelper();
            }
            else
            {
                Log.ds_log.m_info("HOBSession - setKeysInterceptType(" + keysInterceptType + ") called at design time");
            }
        }
    }

    /**
     * While interception is on, the old keys are released with type 0 before the new type is
     * requested. While it is off, the new type is only stored and is used at the next enable.
     */
    private void setKeysInterceptTypeHelper()
    {
        if ((emuSess != null) && keysIntercept)
        {
		    // get/free keys intercept
		    // free old keys
		    startNotify( (short) 24, 0, false );
		    // get new keys
		    startNotify( (short) 24, keysInterceptType, true );
	    }
    }

    /** setPSUpdateType() setter.
    */
    public void setPSUpdateType(int psUpdateType)
    {
        // Only the mode is stored; firePSEvent reads it on each event, so the change applies from
        // the next notification. A delayed event already pending still fires from onTimer.
        if (this.psUpdateType != psUpdateType)
        {
            Integer oldValue = new Integer(this.psUpdateType);
            Integer newValue = new Integer(psUpdateType);

            this.psUpdateType = psUpdateType;
            changes.firePropertyChange("psUpdateType", oldValue, newValue);

            if (!java.beans.Beans.isDesignTime())
            {
                Log.ds_log.m_info("HOBSession - setPSUpdateType(" + psUpdateType + ") called at run time");
            }
            else
            {
                Log.ds_log.m_info("HOBSession - setPSUpdateType(" + psUpdateType + ") called at design time");
            }
        }
    }

    /** setCloseIntercept() setter.
    */
    public void setCloseIntercept(boolean closeIntercept)
    {
        if (this.closeIntercept != closeIntercept)
        {
            Boolean oldValue = new Boolean(this.closeIntercept);
            Boolean newValue = new Boolean(closeIntercept);

            this.closeIntercept = closeIntercept;
            changes.firePropertyChange("closeIntercept", oldValue, newValue);

            // do not start anything at design time
            if (!java.beans.Beans.isDesignTime())
            {
                Log.ds_log.m_info("HOBSession - setCloseIntercept(" + closeIntercept + ") called at run time");
                // get/free close intercept
                setCloseInterceptHelper();
            }
            else
            {
                Log.ds_log.m_info("HOBSession - setCloseIntercept(" + closeIntercept + ") called at design time");
            }
        }
    }

    /**
     * Uses code 23 with no type. Without a session nothing happens and nothing is logged; run()
     * calls this again after a session starts.
     */
    private void setCloseInterceptHelper()
    {
        if (emuSess != null)
        {
            // get/free close intercept
            startNotify((short) 23, -1, closeIntercept);
	    }
    }

    /**
     * Runs on the thread started by setSessNameHelper. It makes sure the shared system exists,
     * starts the named session and, on success, reapplies the connect, key-intercept and
     * close-intercept properties that may have been set before a session existed. If getEmuSystem
     * fails, startSession sees a null system and returns null.
     */
    public void run()
    {
        getEmuSystem();
        // start the sess
        if (startSession(sessName, null) != null)
        {
            setConnectHelper();
            setKeysInterceptHelper();
            setCloseInterceptHelper();
        }
        else
            Log.ds_log.m_log(null, 900, "startSessionn() returns null", "1012", null);
    }

    /** Load the main emu system.
    */
    protected EmuSystem getEmuSystem()
    {
        // The system is created lazily once per process under ds_emu_lock, using the applet stored
        // by the constructor (null when none was given). If start fails, the field is reset to
        // null so a later call tries again.
        synchronized(ds_emu_lock)
        {
	        if(emuSys == null)
            {
                emuSys = new EmuSystem( ((java.applet.Applet) HobContext.getFeature("applet")));
                if(emuSys.start(0, "127.0.0.1", 4111) != true)
                {
                    Log.ds_log.m_log(null, 900, "HOBSession - getEmuSystem():  Could not connect to launcher", "1003", null);
                    emuSys = null;
                    return emuSys;
                }
                Log.ds_log.m_log(null, 300, "HOBSession - getEmuSystem(): emusys=" + System.identityHashCode(emuSys) + " loaded successfully - hashcode=" + System.identityHashCode(this), null, null);

	        }
            Log.ds_log.m_info("HOBSession - getEmuSystem(): emusys=" + System.identityHashCode(emuSys) + " - hashcode=" + System.identityHashCode(this));
	        return emuSys;
        }
    }

    /** Start session.
    */
    protected EmuSession startSession( String sessName, hob.tools.PNode [] pnAllSessInfo )
    {
        // ds_emu_lock is held throughout, including the one-second pause, so starts from several
        // beans run one at a time. Callers may pass the session list to skip the query.
        synchronized(ds_emu_lock)
	    {
            if (emuSys == null || sessName == null)
            {
                 Log.ds_log.m_log(null, 900, "HOBSession - startSession(null, null): invalid parameters", "1007", null);
                 return null;
            }

            if( pnAllSessInfo == null ) pnAllSessInfo = getAllSessInfo();
            if( (pnAllSessInfo == null) )
            {
                Log.ds_log.m_log(null, 900, "HOBSession - startSession(" + sessName + ", null): Could not retrieve session information", "1004", null);
                return null;
            }

            pnSessInfo = getSessInfo(pnAllSessInfo, sessName);
            if( (pnSessInfo == null) )
            {
                Log.ds_log.m_log(null, 900, "HOBSession - startSession(" + sessName + ", " +pnAllSessInfo[0].getName()+ "): Invalid session name ", "1005", null);
                return null;
            }

            Log.ds_log.m_log(null, 300, "HOBSession startSession(), before session with sessName=" + sessName + ", SessID=" + pnSessInfo.readInt("ID", 0) + " is started, autoconn=" + pnSessInfo.readBool("Autoconn", true) + " - hashcode=" + System.identityHashCode(this), null, null);

            // Any session this bean already holds has its notifications stopped and its reference
            // dropped, without being closed, before the new one is taken.
            synchronized(this)
            {
                resetEmuSess(false);
            }

            // wait before starting the session
            try
            {
                // An interruption only ends the one-second wait early.
                Thread.sleep(1000);
            }
            catch(Exception e){}

            // start the session
            emuSess = emuSys.startSession(pnSessInfo.readString("LO", ""),
                                          pnSessInfo.readInt("ID", 0),
                                          pnSessInfo.readInt("Typ", 0), false);
            if (emuSess == null)
            {
                Log.ds_log.m_log(null, 900, "HOBSession - startSession(): Error in starting requested session with SessID=" + pnSessInfo.readInt("ID", 0), "1006", null);
                return null;
            }

            Log.ds_log.m_log(null, 300, "HOBSession - startSession(): SessID=" + pnSessInfo.readInt("ID", 0) + " loaded successfully - hashcode=" + System.identityHashCode(this), null, null);

            // Registers this bean as the callback target together with the session ID; onNotify
            // logs its last argument as sessID.
            emuSess.setNotifyProc(this, pnSessInfo.readInt("ID", 0));

            // start emu session notification
            startNotify((short) 19, -1, true);
            // Codes 19, 20 and 21 are the PS, OIA and cursor notifications, matching the names
            // startNotify logs. The PS call also asks for attribute data.
            startNotify((short) 20, -1, true);
            startNotify((short) 21, -1, true);

            // store the height and width of the PS
            nPSwidth = pnSessInfo.readInt("Width", 80);
            // The size from the session list is stored so the full-screen events below cover
            // Width*Height cells; 80*24 gives End 1919.
            nPSheight = pnSessInfo.readInt("Height", 24);

            // States 2, 3 and 4 count as connected. Any other value, including the default 6 when
            // State is absent, counts as not connected.
            switch ( pnSessInfo.readInt("State", 6 ) ) {
                case 2:
                case 3:
                case 4:
                    bSessConnected = true;
                    break;
                default:
                    bSessConnected = false;
                    break;
            }

            Log.ds_log.m_log(null, 300, "HOBSession startSession(), after session with SessID=" + pnSessInfo.readInt("ID", 0) + " is started, bSessConnected=" + bSessConnected + " - hashcode=" + System.identityHashCode(this), null, null);

            fireCOMMEvent( new COMMEvent( this, true, bSessConnected ) );

            // When the "eclipse" feature is "yes", the initial full-screen PS event is skipped;
            // the COMM and OIA events fire in both cases.
            String str_feat = (String) HobContext.getFeature("eclipse");
            if ((str_feat == null) || !str_feat.equals("yes"))
            {
                firePSEvent( new PSEvent( this, 0, nPSwidth * nPSheight - 1, false, true, false ) );
            }

            fireOIAEvent( new OIAEvent( this, "" ) );

            return emuSess;
	    }
    }

    /** Free emulation session and session notification and cursor position.
    */
    protected void resetEmuSess(boolean bCloseSess)
    {
        // Does nothing without a session. All five notifications are stopped before the reference
        // is dropped, and stopping code 21 also resets img_curpos to -1 inside startNotify. Only
        // setStart(false), and close through it, pass true to close the session in the shared
        // system. The cached node, attributes and text are then cleared so the next session starts
        // with no stale screen.
        if (emuSess != null)
        {
            // stop emu session notification
            startNotify((short) 19, -1, false);
            startNotify((short) 20, -1, false);
            startNotify((short) 21, -1, false);
            // free keys intercept
            startNotify((short) 24, 0, false);
            // free close intercept
            startNotify((short) 23, -1, false);

            if (bCloseSess)
            {
                // close the ps
                emuSys.closeSession(emuSess);
            }

            emuSess = null;
            pnPS = null;
            attr = null;
            psScreen = "";
        }
    }

    /** Get all sessions information.
    */
    protected hob.tools.PNode [] getAllSessInfo()
    {
        // Returns null when there is no system, the query fails or Cnt is 0, so callers can treat
        // null as no sessions. Children "0" to Cnt-1 are detached with delNode into an array
        // indexed like the list; Cnt 3 yields nodes "0", "1" and "2".
        if( emuSys == null )
        {
            Log.ds_log.m_info("HOBSession - getAllSessInfo() emuSys=null");
            return null;
        }
        hob.tools.PNode pnRet = new hob.tools.PNode();

        if( !emuSys.getSessionsInformation(pnRet) )
        {
            Log.ds_log.m_info("HOBSession - getSessionInformation() returns false");
            return null;
        }

        int iNumOfSess = pnRet.readInt("Cnt", 0);
        if( iNumOfSess == 0 )
        {
            Log.ds_log.m_info("HOBSession - getAllSessInfo() sessionNumber=" + iNumOfSess);
            return null;
        }

        hob.tools.PNode[] pnAllSessInfo = new hob.tools.PNode[iNumOfSess];
        for(int i = 0; i < iNumOfSess; i++)
        {
            pnAllSessInfo[i] = pnRet.delNode(Integer.toString(i));
        }

        return pnAllSessInfo;
    }


    /** Get session informatin.
    */
    protected hob.tools.PNode getSessInfo(hob.tools.PNode [] pnAllSessInfo, String sessName)
    {
        // Names match ignoring case, and the first match in list order wins. null means no such
        // session and is logged.
        for( int i = 0; i < pnAllSessInfo.length; i++ )
        {
            String name = pnAllSessInfo[i].readString("Name", "");
            if( name.equalsIgnoreCase(sessName) )
                return pnAllSessInfo[i];
        }

        Log.ds_log.m_log(null, 900, "HOBSession - getSessInfo(" + sessName + ")", "1032", null);
        return null;
    }

    /**
     * Asks the system for current details of the session held in pnSessInfo, which startSession
     * sets; sendFunction reads the State field of the result when connecting.
     */
    protected hob.tools.PNode getSessInfo()
    {
        if (emuSys == null)
        {
            Log.ds_log.m_log(null, 900, "HOBSession - getSessInfo()  emuSys=null", "1018", null);
            return null;
        }

        hob.tools.PNode pnRet = new hob.tools.PNode();

        if( emuSys.getSessionInformation(pnSessInfo, pnRet) )
            return pnRet;
        else
            return null;
    }

    /** Start notification
    */
    protected boolean startNotify(short sNotify, int nType, boolean bStart)
    {
        // Code 19 goes to the PS-specific call with attribute data requested, and code 24 to the
        // key call with nType as the key set. All other codes, including 21 after img_curpos is
        // reset on stop, go to the generic startNotify. Without a session it logs the notification
        // name and returns false; a code outside the listed ones logs an empty name.
        if (emuSess != null)
        {
            switch (sNotify)
            {
                case 19:
                    // attr data is passed down with PS
                    return emuSess.startPSNotify(bStart, true);
                case 21:
                    if(!bStart) img_curpos = -1;
                    break;
	            case 24:
		            return emuSess.startKeysNotify(nType, bStart);
                default:
                    // continue
                    break;
            }

            return emuSess.startNotify(sNotify, bStart);
        }
        else
        {
            String notif  = "";

            switch (sNotify)
            {
                case 19:
                    notif = "PS";
                    break;
                case 20:
                    notif = "OIA";
                    break;
                case 21:
                    notif = "CURSOR";
                    break;
            case 23:
                    notif = "CLOSE";
                    break;
                case 24:
                    notif = "KEYS";
                    break;
                default:
                    // continue
                    break;
            }
            Log.ds_log.m_log(null, 900, "HOBSession - startNotify(): Cannot start " + notif + " notification before a session is started", "1006", null);
            return false;
        }
    }

    /**
     * Packs a 32-bit function key ID into a two-char resource key, high 16 bits first and low 16
     * bits second. Example: 0x00020005 becomes chars 0x0002 and 0x0005. For IDs that convertKey
     * returned through its char cast, the first char is 0.
     */
    protected String rcID(int fkID)
    {
        return new String(new char [] { (char)(fkID >> 16), (char)(fkID & 0xffff) });
    }

    /** convertCodeKey
    */
    public String convertCodeKey(java.awt.event.KeyEvent keyEvent)
    {
        // The result is one of three forms. A key found in the tables gives "#" or "%" followed by
        // a token from the RcHA bundle. A key with a defined char gives "'" followed by that char.
        // Otherwise, or when either table is missing, the result is null. The emulation table is
        // searched before the common one, so an emulation-specific mapping overrides a common one
        // for the same key and modifiers.
        int nFunctKeyID = -1;

        // get common keys
        if( keyCommonBuffer == null )
            keyCommonBuffer = (int [])getTable((short) 2008);

        // get emu specific keys
        short tableID;
        // The common table 2008 is loaded once and kept; the emulation table is reloaded on every
        // key, following the current session's type. Types 3 and 7 share table 2003, and types 0,
        // 1 and any unknown type use 2001.
        switch( getEmuType() )
        {
            case 2:
                tableID = 2002;
                break;
            case 3:
            case 7:
                tableID = 2003;
                break;
            case 4:
                tableID = 2004;
                break;
            case 5:
                tableID = 2005;
                break;
            case 6:
                tableID = 2006;
                break;
            default:
                tableID = 2001;
        }
        keyEmuBuffer = (int [])getTable(tableID);

        if (keyCommonBuffer == null || keyEmuBuffer == null) return null;

        // look first on emu key table
        nFunctKeyID = convertKey(keyEvent, keyEmuBuffer);
        // if no key found - look in common key table
        if (nFunctKeyID == -1)
            nFunctKeyID = convertKey(keyEvent, keyCommonBuffer);

        // Check if function (RC_HA) keys
        if( nFunctKeyID != -1 )
        {
            ResourceBundle resBundle = ResourceBundle.getBundle("hob.te.res.RcHA");
            try
            {
                // The bundle entry must be a String array, and element 2 is the token sent. Bit
                // 0x20000000 of the ID selects the "#" prefix; without it "%" is used.
                Object obj = resBundle.getObject(rcID(nFunctKeyID));

                if((obj == null) || !(obj instanceof String [])) return null;

                if ((nFunctKeyID & 0x20000000) != 0)
                    return "#" + ((String [])obj) [2];
                else
                    return "%" + ((String [])obj) [2];
            }
            catch( MissingResourceException mre )
            {
                Log.ds_log.m_log(null, 900, "HOBSession - convertCodeKey()", "1007", mre);
                return null;
            }
        }

        // Check if char key
        if( keyEvent.getKeyChar() != java.awt.event.KeyEvent.CHAR_UNDEFINED )
        {
            // A printable key is sent as a quote plus the char, so 'A' becomes "'A". For space and
            // delete, the modifier state and the character under the cursor are logged first.
            int im_keycode = keyEvent.getKeyCode();

            // log space and delete keys
            if ((im_keycode == java.awt.event.KeyEvent.VK_SPACE) || (im_keycode == java.awt.event.KeyEvent.VK_DELETE))
            {
                if (keyEvent.isControlDown())
                    Log.ds_log.m_log(null, 300, "HOBSession convertCodeKey(): ctrl key down time=" + keyEvent.getWhen() + " - hashcode=" + System.identityHashCode(this), null, null);
                if (keyEvent.isAltDown())
                    Log.ds_log.m_log(null, 300, "HOBSession convertCodeKey(): alt key down time=" + keyEvent.getWhen() + " - hashcode=" + System.identityHashCode(this), null, null);
                if (keyEvent.isControlDown() && keyEvent.isAltDown())
                    Log.ds_log.m_log(null, 300, "HOBSession convertCodeKey(): ctrl alt keys down time=" + keyEvent.getWhen() + " - hashcode=" + System.identityHashCode(this), null, null);

                String str_chrsent = "delete";
                if (im_keycode == java.awt.event.KeyEvent.VK_SPACE) str_chrsent = "space";
                Log.ds_log.m_log(null, 300, "HOBSession convertCodeKey(): " + str_chrsent + " will be sent to host time=" + keyEvent.getWhen() + " - hashcode=" + System.identityHashCode(this), null, null);

                if (pnPS != null)
                {
                    String str_ps = pnPS.readString("Txt", "");
                    if ((str_ps != null) && ((img_curpos >= 0) && (img_curpos < str_ps.length())))
                        Log.ds_log.m_log(null, 300, "HOBSession convertCodeKey(): character=" + str_ps.charAt(img_curpos) + " at pos=" + img_curpos +  " will be overridden with space or deleted - hashcode=" + System.identityHashCode(this), null, null);
                }
            }

            return "'" + keyEvent.getKeyChar();
        }

        return null;
    }

    /** convertKey
    */
    protected int convertKey(java.awt.event.KeyEvent key, int [] keyArray)
    {
        // Tables are flat triples of key code, modifier mask and result, ended by a zero key code,
        // which the loop needs in order to stop. Only the low four modifier bits are compared (the
        // old AWT Shift, Ctrl, Meta and Alt masks), and the match is exact: Ctrl+Shift does not
        // match an entry for Ctrl alone.
        int keyMod = key.getModifiers();
        int keyCode = key.getKeyCode();

        int caMask = keyMod & 0xF;

        for(int index = 0; keyArray[index] != 0; index += 3)
        {
            if ((keyArray[index] == keyCode) && (keyArray[index+1] == caMask))
            {
                // A result with its top four bits clear is cut to its low 16 bits by the char
                // cast; 0x00030041 becomes 0x0041. Results with any of those bits set, such as the
                // 0x20000000 flag, are kept whole so convertCodeKey can test them.
                if ((keyArray[index+2] & 0xf0000000) == 0)
                    return (char) keyArray[index+2];
                else
                    return keyArray[index+2];
            }
        }

        return -1;
    }

    /** getEmuType
    */
    public int getEmuType()
    {
        // The protocol is read from the cached PS node, and the session is asked only when that
        // value is absent or 0. It is then mapped to a table index: 1 to 5 stay unchanged, 7
        // becomes 6, 16 becomes 7, anything else 0.
        if (emuSess == null)
        {
            Log.ds_log.m_log(null, 900, "HOBSession - getEmuType(): No session available for getting emulation type", "1008", null);
            return 0;
        }

        int emuTyp = 0;
        if (pnPS != null)
            emuTyp = pnPS.readInt("Pro", 0);

        if( emuTyp == 0 )
        {
            hob.tools.PNode pnPSinfo = new hob.tools.PNode();
            if (!emuSess.getPSInfo(pnPSinfo))
            {
                Log.ds_log.m_log(null, 900, "HOBSession - getEmuType(): Error in getting emulation type", "1009", null);
                return 0;
            }

            emuTyp = pnPSinfo.readInt("Pro", 0);
        }

        switch (emuTyp)
        {
            case 1:
                emuTyp = 1;
                break;
            case 2:
                emuTyp = 2;
                break;
            case 3:
                emuTyp = 3;
                break;
            case 4:
                emuTyp = 4;
                break;
            case 5:
                emuTyp = 5;
                break;
            case 7:
                emuTyp = 6;
                break;
            case 16:
                emuTyp = 7;
                break;
            default:
                emuTyp = 0;
                break;
        }

        return emuTyp;
    }

    /**
     * Replaces the recognition book; null turns recognition off. Recognition runs immediately only
     * when requested and SCR listeners exist, firing the matched name with the book's SSName. With
     * no session the PS read fails and the fired name is empty.
     */
    public void setScrRecognitionPNode(hob.tools.PNode pnScrRecog, boolean bDoScrRecog)
    {
        pnScrRecognition = pnScrRecog;

        if (scrListeners.size() > 0 && isScrRecognitionStarted() && bDoScrRecog)
        {
            scrName = doRecognition(readPS());
            String prjName = pnScrRecognition.readString("SSName", "");
            fireSCREvent(new SCREvent( this, scrName, prjName));
        }
    }

    /**
     * Recognition counts as started whenever a book node is installed, whether or not a session
     * exists.
     */
    public boolean isScrRecognitionStarted()
    {
        return pnScrRecognition != null;
    }

    /** getTable()
    */
    public Object getTable(short wID)
    {
        // Returns the array for table wID, typed by the element size stored in the file, or null
        // if the file or table is missing. Exceptions are logged and also yield null. Callers cast
        // to the expected array type.
        Object oArray = null;

        try
        {
            byte[] byTable = getTabFile(wID);
            if (byTable != null)
                oArray = getTabElements(byTable, wID);
        }
        catch(Exception dsl_e)
        {
            Log.ds_log.m_log(null, 900, "HOBSession - getTable() exception=" + dsl_e.getMessage(), "1012", null);
        }

        return oArray;
    }

    /** getTabFile()
    */
    public byte[] getTabFile(short wID)
    {
        byte[] byTable = null;

        // IDs of 2000 and up each have their own resource, and IDs up to 1000 all come from the
        // common file loaded as 100. IDs from 1001 to 1999 give null.
        if (wID >= 2000)
            byTable = loadFile(wID);
        else if (wID <= 1000)
            byTable = loadFile(100);

        return byTable;
    }

    /** loadFile()
    */
    public byte[] loadFile(int iTable)
    {
        String sTabName = null;
        byte[] byTabFile = null;

        try
        {
            // Resource names are built from the ID: 2008 becomes /hob/tab/key2008.gif and 100
            // becomes /hob/tab/tabcmn.gif, both loaded relative to the PNode class. Any other
            // value loads nothing. Every failure, thrown or not, ends with the not-loaded log and
            // null.
            if (iTable >= 2000)
                sTabName = "/hob/tab/key" + iTable + ".gif";
            else if (iTable == 100)
                sTabName = "/hob/tab/tabcmn.gif";

            if (sTabName != null)
            {
                byTabFile = CHM.getResourceAsByte(hob.tools.PNode.class, sTabName);
            }
        }
        catch (Exception dsl_e)
        {
            Log.ds_log.m_log(null, 900, "HOBSession - loadFile(): Conversion tables not loaded, exception=" + dsl_e.getMessage(), "1014", dsl_e);
        }
        if (byTabFile == null)
            Log.ds_log.m_log(null, 900, "HOBSession - loadFile(): Conversion tables not loaded", "1015", null);
        return byTabFile;
    }

    /** getTabElements()
    */
    public Object getTabElements(byte[] tables, short wID)
    {
        // The data is a sequence of records, each a short table ID, an int byte length, a short
        // element count and a short element size, followed by the payload. Records are scanned
        // until the wanted ID is found. Element sizes 1, 2 and 4 give byte, char and int arrays;
        // size 4 with length 24 and count 6 reads six ints, which is two key triples. An unknown
        // size leaves no array but still ends the scan.
        short wTabID = 0;
        Object oArray = null;
        DataInputStream m_dis = null;
        ByteArrayInputStream m_bis;

        try
        {
            m_bis = new ByteArrayInputStream(tables);
            m_dis = new DataInputStream(m_bis);
        }
        catch (Exception dsl_e)
        {
            Log.ds_log.m_log(null, 900, "HOBSession - getTabElements()", "1015", dsl_e);
            return null;
        }

        try
        {
            while(true)
            {
                // Reaching the end of the data shows up as an EOFException from this readShort;
                // the outer catch logs it at info level with the last ID read.
                wTabID = m_dis.readShort();
                try
                {
                    int iTabLen = m_dis.readInt();
                    short wElements = m_dis.readShort();
                    short wElementSize = m_dis.readShort();

                    if(wTabID == wID)
                    {
                        switch(wElementSize)
                        {
                            case 1: oArray = new byte[wElements];
                                    m_dis.readFully((byte [])oArray, 0, iTabLen);
                                    break;
                            case 2: oArray = new char[wElements];
                                    for(int i = 0; i < iTabLen/wElementSize; i++)
                                        ((char [])oArray)[i] = m_dis.readChar();
                                    break;
                            case 4: oArray = new int[wElements];
                                    for(int i = 0; i < iTabLen/wElementSize; i++)
                                        ((int [])oArray)[i] = m_dis.readInt();
                                    break;
                        }
                        break;
                    }
                    else
                    {
                        if( m_dis.available() < iTabLen )
                        {
                            oArray = new byte[wElements];
                            m_dis.readFully((byte [])oArray, 0, iTabLen);
                        }
                        else
                            m_dis.skip(iTabLen);
                    }
                }
                catch (Exception dsl_e)
                {
                    Log.ds_log.m_log(null, 900, "HOBSession - getTabElements()", "1016", dsl_e);
                    break;
                }
            }
        }
        catch (Exception dsl_e)
        {
            if (dsl_e instanceof EOFException)
                Log.ds_log.m_info("HOBSession - getTabElements(): EOF-ID=" + wTabID);
            else
                Log.ds_log.m_log(null, 900, "HOBSession - getTabElements()", "1017", dsl_e);
        }

        // close everything down
        try
        {
            // Closing byte-array streams releases nothing, so an exception here is simply ignored.
            m_dis.close();
            m_bis.close();
        }
        catch (Exception dsl_e) {}

        return oArray;
    }

    /** sendFunction
    */
    public boolean sendFunction(String function)
    {
        // The function is sent as "#" plus its name. conn and disconnect also update
        // bSessConnected and fire a COMM event; other functions may then wait for the host to go
        // quiet.
        if((function == null) || (function.length() == 0))
        {
            Log.ds_log.m_log(null, 900, "HOBSession - sendFunction(): Invalid function key supplied", "1020", null);
            return false;
        }

        Log.ds_log.m_log(null, 300, "HOBSession sendFunction() called with Function key=#" + function + " bSessConnected=" + bSessConnected + " - hashcode=" + System.identityHashCode(this), null, null);

        boolean bRet = send("#" + function);

        if (bRet)
        {
            if (function.equals("conn") || function.equals("disconnect"))
            {
                if (function.equals("conn"))
                {
                    // A conn on an unconnected session is confirmed by querying it. State 0
                    // returns false without a COMM event; any other state, including the default
                    // 6, counts as connected.
                    if (!bSessConnected)
                    {
                        hob.tools.PNode pnSessInfo = getSessInfo();
                        if (pnSessInfo.readInt("State", 6) != 0)
                            bSessConnected = true;
                        else
                            return false;
                    }
                }
                else
                {
                    if (bSessConnected)
                        bSessConnected = false;
                }

                fireCOMMEvent(new COMMEvent(this, true, bSessConnected));
            }
            else
            {
                // The wait happens only when hostQuietFreeTime is positive, and its maximum is
                // never below the free time. Free 500 with timeout 200 waits with 500 and 500;
                // free 500 with timeout 2000 waits with 500 and 2000.
                if (hostQuietFreeTime > 0)
                {
                    Log.ds_log.m_log(null, 300, "waitHostQuiet - KeyboardFreeTime=" +  hostQuietFreeTime + " MaximumTime=" + hostQuietTimeOut, null, null);
                    emuSess.waitHostQuiet(hostQuietFreeTime, (hostQuietTimeOut < hostQuietFreeTime)? hostQuietFreeTime: hostQuietTimeOut);
                }
            }
        }

        return bRet;
    }

    /** send
    */
    public boolean send(String data)
    {
        // Data carries a one-char prefix: "'" for a typed char, "#" or "%" for a function. The
        // checks before the session test only log, except for one case: a quote followed by the
        // DEL character (127) and nothing else is refused with false. Longer strings starting that
        // way are still sent.
        if (data != null)
        {
            int im_datalen = data.length();

            if (data.startsWith("#delete"))
            {
                Log.ds_log.m_log(null, 300, "HOBSession send(): delete function being sent to host, function=" + data + " time=" + System.currentTimeMillis() + " - hashcode=" + System.identityHashCode(this), null, null);
            }
            else
            {
                if ((im_datalen > 1) && (data.charAt(0) == '\''))
                {
                    if (data.charAt(1) == '\177') // delete sequence
                    {
                        Log.ds_log.m_log(null, 300, "HOBSession send(): Delete (Alt+Del or Ctrl+Del) being sent to host, datalen=" + im_datalen + " time=" + System.currentTimeMillis() + " - hashcode=" + System.identityHashCode(this), null, null);

                        // a lone delete character is not sent
                        if (im_datalen == 2)
                        {
                            Log.ds_log.m_log(null, 300, "HOBSession send(): Delete (Alt+Del or Ctrl+Del) blocked and not sent to host time=" + System.currentTimeMillis() + " - hashcode=" + System.identityHashCode(this), null, null);
                            return false;
                        }
                    }
                    else if (data.charAt(1) == ' ') // space sequence
                    {
                        Log.ds_log.m_log(null, 300, "HOBSession send(): Space being sent to host datalen=" + im_datalen + " time=" + System.currentTimeMillis() + " - hashcode=" + System.identityHashCode(this), null, null);
                    }
                }
            }
        }

        if( emuSess == null )
        {
            Log.ds_log.m_log(null, 900, "HOBSession - send(): No session available for sending keys", "1026", null);
            return false;
        }

        // Keys reach the session as a node with Cnt 1 and the data under child "0"; a false result
        // from sendKeys is reported as false.
        hob.tools.PNode pnSrcNode = new hob.tools.PNode();
        pnSrcNode.writeInt("Cnt", 1, 0);
        pnSrcNode.writeString("0", data, "");

        if (!emuSess.sendKeys(pnSrcNode))
        {
            Log.ds_log.m_log(null, 900, "HOBSession - send(): Error in sending data to session", "1027", null);
            return false;
        }

        return true;
    }

    /** readPS
    */
    public String readPS()
    {
        // The text cached from the last PS notification is preferred, and the session is asked
        // only when that text is missing or empty. null means no session or a failed read.
        if (emuSess == null)
        {
            Log.ds_log.m_log(null, 900, "HOBSession - readPS(): No session available for reading from PS", "1028", null);
            return null;
        }

        String ps = null;
        if (pnPS != null)
            ps = pnPS.readString("Txt", "");

        if ((ps != null) && (ps.length() > 0))
            return ps;

        Object[] objPSText = new Object[1];
        if (emuSess.readPS(objPSText))
            return (String)objPSText[0];
        else
        {
            Log.ds_log.m_log(null, 900, "HOBSession - readPS(): Error in reading from PS", "1030", null);
            return null;
        }
    }

    /** readPS
    */
    public String readPS(int beginIndex, int endIndex)
    {
        // The end index is inclusive: readPS(0, 79) returns the first 80 characters, the top row
        // of an 80-wide screen. An end at or past the text length, or a begin after the end, gives
        // null.
        String ps = readPS();

        if ((ps != null) && (beginIndex <= endIndex) && (beginIndex < ps.length()) && (endIndex < ps.length()))
            return ps.substring(beginIndex, endIndex + 1);
        else
            return null;
    }

    /** Close the bean
    */
    public void close()
    {
        // Goes through setStart(false), which closes the session only when start was true or no
        // emulation system exists. The shared system itself stays up until dispose.
        setStart(false);
    }
}
