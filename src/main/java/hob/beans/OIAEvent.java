package hob.beans;

import java.util.EventObject;

/**
 * This class represents an event object for the OIA change
 */
public class OIAEvent extends EventObject
{
    /**
     * Set to true by the constructor; no getter reads it.
     */
    private boolean bOIAchanged = false;
    private String  oiaText = null;

    /*
     * Default constructor
     */
    public OIAEvent(Object source, String oiaText)
    {
        super(source);
        bOIAchanged = true;
        // The text is kept as passed in and may be null.
        this.oiaText = oiaText;
    }

    /*
     * Gets the OIA text
     */
    public String getOiaText() { return oiaText; }
}
