package hob.beans;

import java.util.EventObject;

/**
 * This class represents an event object for intercepted keys
 */
public class KeysInterceptEvent extends EventObject
{

    /**
     * bAid is reported by isAid(); key is the key string given by the sender.
     */
    private String  key;
    private boolean bAid;

    /*
     * Default constructor
     */
    public KeysInterceptEvent(  Object source,
                                String key,
                                boolean bAid
    ){
        // Values are stored as given, with no checks.
        super(source);
        this.key = key;
        this.bAid = bAid;
    }

    /*
     * Gets the intercepted key
     */
    public String getKey() { return key; }


    /*
     * Is AID flag set
     */
    public boolean isAid() { return bAid; }
}
