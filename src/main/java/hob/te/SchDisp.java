package hob.te;

import hob.tools.Member;
import hob.tools.PNode;

/**
* The display scheme (scheme type 4): the screen font and the cursor.
*/
public class SchDisp extends Scheme
{
    /** Draw with HOB's raster font instead of fntName.
    */
    public boolean rasterFnt;

    /** Font name.
    */
    public String fntName;

    /** Font style (Font.PLAIN, BOLD, ITALIC).
    */
    public int fntStyle;

    /** Font size, used when autoFntSize is off.
    */
    public int fntSize;

    /** Cursor shape: 0 underline, 1 vertical bar, 2 block, 3 upper half, 4 lower half.
    */
    public int curShape;

    /** Center the screen in the view.
    */
    public boolean centerView;

    /** Size the font to the view; off, the screen shows at fntSize and scrolls.
    */
    public boolean autoFntSize;

    /** Constructor: reads the values of the data node, defaults for a null node or a missing value.
    */
    public SchDisp(int id, PNode data, Member member)
    {
        super(id, member);
        if (data == null)
            data = new PNode();
        rasterFnt = data.readBool("rasterFnt", false);
        fntName = data.readString("fntName", "Monospaced");
        fntStyle = data.readInt("fntStyle", 0);
        fntSize = data.readInt("fntSize", 14);
        curShape = data.readInt("curShape", 0);
        centerView = data.readBool("centerView", true);
        autoFntSize = data.readBool("autoFntSize", true);
    }
}
