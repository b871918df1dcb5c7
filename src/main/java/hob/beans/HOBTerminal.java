package hob.beans;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Panel;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.beans.Beans;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Vector;

public class HOBTerminal extends Panel implements CARETListener, COMMListener,
        CloseInterceptListener, KeysInterceptListener, OIAListener, PSListener,
        SCRListener, SendKeyListener, FocusListener, PropertyChangeListener {

    // Data fields.
    protected boolean oiaShown = true;
    protected HOBSession hobSess = null;
    protected HOBScreen hobScr = null;
    protected HOBOia hobOia = null;
    private PropertyChangeSupport changes = null;
    private int pclCnt;
    private Vector psListeners = null;
    private Vector oiaListeners = null;
    private Vector caretListeners = null;
    private Vector scrListeners = null;
    private Vector commListeners = null;
    private Vector keyListeners = null;
    private Vector keysInterceptListeners = null;
    private Vector closeInterceptListeners = null;

    // Constructors
    public HOBTerminal() {
        this(null);
    }

    public HOBTerminal(Applet userApplet) {
        super();
        changes = new PropertyChangeSupport(this);
        pclCnt = 0;
        psListeners = new Vector();
        oiaListeners = new Vector();
        caretListeners = new Vector();
        scrListeners = new Vector();
        commListeners = new Vector();
        keyListeners = new Vector();
        keysInterceptListeners = new Vector();
        closeInterceptListeners = new Vector();

        // Create the session, screen and OIA.
        hobSess = new HOBSession(userApplet);
        hobScr = new HOBScreen();
        hobOia = new HOBOia();
        hobScr.setOiaShown(false);

        // Form the relationships for the listeners.
        hobSess.addPSListener(hobScr);
        hobSess.addOIAListener(hobOia);
        hobSess.addCARETListener(hobScr);
        hobSess.addCARETListener(hobOia);
        hobSess.addCommListener(hobScr);
        hobSess.addCommListener(hobOia);
        hobScr.addSendKeyListener(hobSess);

        // Layout the panels for screen and OIA.
        setLayout(new BorderLayout());
        setSize(200, 100);
        add(hobScr, "Center");
        add(hobOia, "South");

        // Is the panel in the design time or runtime?
        if (!Beans.isDesignTime()) {
            // Run time initialization.
            addFocusListener(this);	// Listen to the focus events.
            System.out.println("HOBTerminal constructor called at run time");
        } else {
            // Design time initialization.
            System.out.println("HOBTerminal constructor called at design time");
        }
    }

    // Destroy all the associated objects and close the session.
    public void dispose() {
        hobSess.dispose();
    }

    public boolean isFocusTraversable() {
        return true;
    }

    public void focusGained(FocusEvent e) {
        hobScr.requestFocus();
    }

    public void focusLost(FocusEvent e) {
    }

    // Methods to deal with properties.
    public void setSessName(String sessName) {
        hobSess.setSessName(sessName);

        return;
    }

    public void setConnect(boolean bConnect) {
        hobSess.setConnect(bConnect);

        return;
    }

    public void setStart(boolean bStart) {
        hobSess.setStart(bStart);

        return;
    }

    public void setScrRecognitionName(String scrRecognitionName) {
        hobSess.setScrRecognitionName(scrRecognitionName);

        return;
    }

    public void setKeysIntercept(boolean keysIntercept) {
        hobSess.setKeysIntercept(keysIntercept);

        return;
    }

    public void setKeysInterceptType(int keysInterceptType) {
        hobSess.setKeysInterceptType(keysInterceptType);

        return;
    }

    public void setPSUpdateType(int psUpdateType) {
        hobSess.setPSUpdateType(psUpdateType);

        return;
    }

    public void setOiaShown(boolean oiaShown) {
        if (this.oiaShown != oiaShown) {
            Boolean oldValue = new Boolean(this.oiaShown);
            Boolean newValue = new Boolean(oiaShown);
            this.oiaShown = oiaShown;
            // fire a change in the property.
            changes.firePropertyChange("oiaShown", oldValue, newValue);

            // Is the panel in the design time or runtime?
            if (!Beans.isDesignTime()) {
                // Run time initialization.
                System.out.println("HobTerminal setOiaShown called at run time");
                if (oiaShown) {
                    add(hobOia, "South");
                } else {
                    remove(hobOia);
                }
                validate();
            } else {
                System.out.println("HobTerminal setOiaShown  called at design time");
            }
        }
        return;
    }

    public void setGuiShown(boolean bGuiShown) {
        hobScr.setGuiShown(bGuiShown);

        return;
    }

    public void setCloseIntercept(boolean closeIntercept) {
        hobSess.setCloseIntercept(closeIntercept);

        return;
    }

    public void propertyChange(PropertyChangeEvent event) {
        // Pass the property change to the listeners.
        if (event.getSource() == hobSess || event.getSource() == hobScr) {
            changes.firePropertyChange(event.getPropertyName(), event.getOldValue(), event.getNewValue());
        }

        return;
    }

    // Events passing method, for outside listeners.
    public void psChange(PSEvent evt) {
        if (evt.getSource() == hobSess) {
            firePSEvent(new PSEvent(this, evt.getStart(), evt.getEnd(), evt.isLocal(), evt.isFullScrUpdt(), evt.isFormatChg()));
        } else {
            // Pass to the other internal components only.
            hobScr.psChange(evt);
        }

        return;
    }

    public void oiaChange(OIAEvent evt) {
        if (evt.getSource() == hobSess) {
            fireOIAEvent(new OIAEvent(this, evt.getOiaText()));
        } else {
            // Pass to the other internal components only.
            hobOia.oiaChange(evt);
        }

        return;
    }

    public void caretChange(CARETEvent evt) {
        if (evt.getSource() == hobSess) {
            fireCaretEvent(new CARETEvent(this, evt.getCaret(), evt.getOiaText()));
        } else {
            // Pass to the other internal components only.
            hobScr.caretChange(evt);
            hobOia.caretChange(evt);
        }

        return;
    }

    public void screenNameChange(SCREvent evt) {
        if (evt.getSource() == hobSess) {
            fireSCREvent(new SCREvent(this, evt.getScreenName(), evt.getProjectName()));
        }

        return;
    }

    public void commChange(COMMEvent evt) {
        if (evt.getSource() == hobSess) {
            fireCOMMEvent(new COMMEvent(this, evt.isSessOpened(), evt.isSessConnected()));
        }

        return;
    }

    public void sendKeyTyped(SendKeyEvent evt) {
        if (evt.getSource() == hobScr) {
            fireSendKeyEvent(new SendKeyEvent(this, evt.getKeyEvent()));
        } else {
            // Pass to the other internal components only.
            hobSess.sendKeyTyped(evt);
        }

        return;
    }

    public void keyIntercepted(KeysInterceptEvent evt) {
        if (evt.getSource() == hobSess) {
            fireKeysInterceptEvent(new KeysInterceptEvent(this, evt.getKey(), evt.isAid()));
        }

        return;
    }

    public void closeIntercepted(CloseInterceptEvent evt) {
        if (evt.getSource() == hobSess) {
            fireCloseInterceptEvent(new CloseInterceptEvent(this));
        }

        return;
    }

    // Methods to deal with listeners, Bound.
    public void addPropertyChangeListener(PropertyChangeListener pcl) {
        changes.addPropertyChangeListener(pcl);
        pclCnt++;
        if (pclCnt == 1) {
            // We need our own property support.
            hobSess.addPropertyChangeListener(this);
            hobScr.addPropertyChangeListener(this);
        }
        return;
    }

    public void removePropertyChangeListener(PropertyChangeListener pcl) {
        if (pclCnt == 1) {
            // We need our own property support.
            hobSess.removePropertyChangeListener(this);
            hobScr.removePropertyChangeListener(this);
        }
        pclCnt--;
        changes.removePropertyChangeListener(pcl);
        return;
    }

    // Methods to deal with listeners.
    public void addPSListener(PSListener psl) {
        // See whether the new listener is already registered.
        if (!psListeners.contains(psl)) {
            // It's new, so register the new listener.
            psListeners.addElement(psl);
            // Also add this panel as a listener to the hobSess.
            hobSess.addPSListener(this);
        }

        return;
    }

    public void addOIAListener(OIAListener oial) {
        // See whether the new listener is already registered.
        if (!oiaListeners.contains(oial)) {
            // It's new, so register the new listener.
            oiaListeners.addElement(oial);
            // Also add this panel as a listener to the hobSess.
            hobSess.addOIAListener(this);
        }

        return;
    }

    public void addCARETListener(CARETListener caretl) {
        // See whether the new listener is already registered.
        if (!caretListeners.contains(caretl)) {
            // It's new, so register the new listener.
            caretListeners.addElement(caretl);
            // Also add this panel as a listener to the hobSess.
            hobSess.addCARETListener(this);
        }

        return;
    }

    public void addSendKeyListener(SendKeyListener skl) {
        // See whether the new listener is already registered.
        if (!keyListeners.contains(skl)) {
            // It's new, so register the new listener.
            keyListeners.addElement(skl);
            // Also add this panel as a listener to the hobScr.
            hobScr.addSendKeyListener(this);
        }

        return;
    }

    public void addSCRListener(SCRListener scrl) {
        // See whether the new listener is already registered.
        if (!scrListeners.contains(scrl)) {
            // It's new, so register the new listener.
            scrListeners.addElement(scrl);
            // Also add this panel as a listener to the hobSess.
            hobSess.addSCRListener(this);
        }

        return;
    }

    public void addCommListener(COMMListener comml) {
        // See whether the new listener is already registered.
        if (!commListeners.contains(comml)) {
            // It's new, so register the new listener.
            commListeners.addElement(comml);
            // Also add this panel as a listener to the hobSess.
            hobSess.addCommListener(this);
        }

        return;
    }

    public void addKeysInterceptListener(KeysInterceptListener kil) {
        // See whether the new listener is already registered.
        if (!keysInterceptListeners.contains(kil)) {
            // It's new, so register the new listener.
            keysInterceptListeners.addElement(kil);
            // Also add this panel as a listener to the hobSess.
            hobSess.addKeysInterceptListener(this);
        }

        return;
    }

    public void addCloseInterceptListener(CloseInterceptListener cil) {
        // See whether the new listener is already registered.
        if (!closeInterceptListeners.contains(cil)) {
            // It's new, so register the new listener.
            closeInterceptListeners.addElement(cil);
            // Also add this panel as a listener to the hobSess.
            hobSess.addCloseInterceptListener(this);
        }

        return;
    }

    // Events deliver method.
    void firePSEvent(PSEvent evt) {
        Vector currentListeners = null;

        synchronized (this) {
            currentListeners = (Vector) psListeners.clone();
        }

        for (int i = 0; i < currentListeners.size(); i++) {
            PSListener listener = (PSListener) currentListeners.elementAt(i);
            listener.psChange(evt);
        }

        return;
    }

    void fireOIAEvent(OIAEvent evt) {
        Vector currentListeners = null;

        synchronized (this) {
            currentListeners = (Vector) oiaListeners.clone();
        }

        for (int i = 0; i < currentListeners.size(); i++) {
            OIAListener listener = (OIAListener) currentListeners.elementAt(i);
            listener.oiaChange(evt);
        }

        return;
    }

    void fireCaretEvent(CARETEvent evt) {
        Vector currentListeners = null;

        synchronized (this) {
            currentListeners = (Vector) caretListeners.clone();
        }

        for (int i = 0; i < currentListeners.size(); i++) {
            CARETListener listener = (CARETListener) currentListeners.elementAt(i);
            listener.caretChange(evt);
        }

        return;
    }

    void fireSCREvent(SCREvent evt) {
        Vector currentListeners = null;

        synchronized (this) {
            currentListeners = (Vector) scrListeners.clone();
        }

        for (int i = 0; i < currentListeners.size(); i++) {
            SCRListener listener = (SCRListener) currentListeners.elementAt(i);
            listener.screenNameChange(evt);
        }

        return;
    }

    void fireCOMMEvent(COMMEvent evt) {
        Vector currentListeners = null;

        synchronized (this) {
            currentListeners = (Vector) commListeners.clone();
        }

        for (int i = 0; i < currentListeners.size(); i++) {
            COMMListener listener = (COMMListener) currentListeners.elementAt(i);
            listener.commChange(evt);
        }

        return;
    }

    void fireSendKeyEvent(SendKeyEvent evt) {
        Vector currentListeners = null;

        synchronized (this) {
            currentListeners = (Vector) keyListeners.clone();
        }

        for (int i = 0; i < currentListeners.size(); i++) {
            SendKeyListener listener = (SendKeyListener) currentListeners.elementAt(i);
            listener.sendKeyTyped(evt);
        }

        return;
    }

    void fireKeysInterceptEvent(KeysInterceptEvent evt) {
        Vector currentListeners = null;

        synchronized (this) {
            currentListeners = (Vector) keysInterceptListeners.clone();
        }

        for (int i = 0; i < currentListeners.size(); i++) {
            KeysInterceptListener listener = (KeysInterceptListener) currentListeners.elementAt(i);
            listener.keyIntercepted(evt);
        }

        return;
    }

    void fireCloseInterceptEvent(CloseInterceptEvent evt) {
        Vector currentListeners = null;

        synchronized (this) {
            currentListeners = (Vector) closeInterceptListeners.clone();
        }

        for (int i = 0; i < currentListeners.size(); i++) {
            CloseInterceptListener listener = (CloseInterceptListener) currentListeners.elementAt(i);
            listener.closeIntercepted(evt);
        }

        return;
    }

    // Terminal access methods.

    public boolean send(String data) {
        return (hobSess.send(data));
    }

    public String readPS(int beginIndex, int endIndex) {
        return hobSess.readPS(beginIndex, endIndex);
    }

    public void close() {
        hobSess.close();

        return;
    }
}
