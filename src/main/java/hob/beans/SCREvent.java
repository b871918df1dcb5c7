package hob.beans;

import java.util.EventObject;

/**
 * This class represents an event object for the screen name change
 */
public class SCREvent extends EventObject
{
    private boolean bSCRchanged = true;
    /**
     * Defaults are overwritten by the constructor, even with null.
     */
    private String scrName = "";
    private String prjName = "";

    /*
     * Default constructor
     */
    public SCREvent(Object source, String scrName, String prjName)
    {
        // Names are stored as given.
        super(source);
        this.scrName = scrName;
        this.prjName = prjName;
    }

    /*
     * Gets the new screen name
     */
    public String getScreenName() { return scrName; }

    /*
     * Gets the project name
     */
    public String getProjectName() { return prjName; }
}
