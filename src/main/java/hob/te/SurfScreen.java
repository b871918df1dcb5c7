package hob.te;

import java.util.Vector;

/**
* A recorded host screen: the texts that recognize it, each at a position
* of the screen (-1 for anywhere).
*/
public class SurfScreen
{
    /** Screen ID.
    */
    public int id;

    /** Screen name.
    */
    public String name;

    /** Emulation type.
    */
    public int emuType;

    /** Attribute protection type.
    */
    public int attrProtType;

    /** Number of columns.
    */
    public int width;

    /** Number of rows.
    */
    public int height;

    /** The screen was changed and is not yet saved.
    */
    public boolean bMarked = false;

    /** Positions of the recognition texts.
    */
    private Vector<Integer> recogPos = new Vector<>();

    /** Recognition texts.
    */
    private Vector<String> recogText = new Vector<>();

    /** Constructor
    */
    public SurfScreen(int id, String name, int emuType, int attrProtType, int width, int height)
    {
        this.id = id;
        this.name = name;
        this.emuType = emuType;
        this.attrProtType = attrProtType;
        this.width = width;
        this.height = height;
    }

    /** Adds a recognition text at a position (-1 for anywhere).
    */
    public void addRecognition(int pos, String text)
    {
        recogPos.addElement(pos);
        recogText.addElement(text);
    }

    /** Number of recognition texts.
    */
    public int getNoOfRecog()
    {
        return recogText.size();
    }

    /** Position of a recognition text.
    */
    public int getRecogTextPos(int i)
    {
        return recogPos.elementAt(i);
    }

    /** A recognition text.
    */
    public String getRecogText(int i)
    {
        return recogText.elementAt(i);
    }

    /** Removes a recognition text.
    */
    public void removeRecognition(int i)
    {
        recogPos.removeElementAt(i);
        recogText.removeElementAt(i);
    }

    /** Removes all recognition texts.
    */
    public void removeAllRecognitions()
    {
        recogPos.removeAllElements();
        recogText.removeAllElements();
    }
}
