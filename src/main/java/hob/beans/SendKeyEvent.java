package hob.beans;

import java.awt.event.KeyEvent;
import java.util.EventObject;

/**
 * This class represents an event object for the external key pressing
 */
public class SendKeyEvent extends EventObject
{
    private KeyEvent keyEvent = null;

    /*
     * Default constructor
     */
    public SendKeyEvent(Object source, KeyEvent keyEvent)
    {
        super(source);
        // Holds the key event as passed, possibly null.
        this.keyEvent = keyEvent;
    }

    /*
     * Gets the external key event
     */
    public KeyEvent getKeyEvent() { return keyEvent; }
}
