package hob.te;

import java.util.Vector;

/**
* The recorded host screens of a screen recognition project.
*/
public class SchSurfers
{
    /** ID of the next screen to be recorded.
    */
    public int nextScrID = 0;

    /** The screens.
    */
    private Vector<SurfScreen> screens = new Vector<>();

    /** The screens, an empty array when none.
    */
    public SurfScreen[] getSurfScreens()
    {
        return screens.toArray(new SurfScreen[0]);
    }

    /** Adds a screen; bMark marks it as changed and not yet saved.
    */
    public void addSurfScreen(SurfScreen scr, boolean bMark)
    {
        scr.bMarked = bMark;
        screens.addElement(scr);
    }
}
