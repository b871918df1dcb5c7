package hob.te;

import hob.tools.Member;
import hob.tools.PNode;

/**
* The local print scheme (scheme type 1): how a screen is printed.
*/
public class SchLocalPrn extends Scheme
{
    /** Font name.
    */
    public String fontName;

    /** Font style (Font.PLAIN, BOLD, ITALIC).
    */
    public int fontStyle;

    /** Font size.
    */
    public int fontSize;

    /** Print area: 0 the font's cell at most, 1 the cell fitted to the page, 2 the font's cell.
    */
    public int printArea;

    /** Colours: 1 gray scale, 2 black and white, else the colour scheme's colours.
    */
    public int colorType;

    /** Center the screen on the page.
    */
    public boolean centerPrint;

    /** Print the text only, without attributes.
    */
    public boolean rawPrint;

    /** Swap black and white.
    */
    public boolean invertBlk;

    /** Constructor: reads the values of the data node, defaults for a null node or a missing value.
    */
    public SchLocalPrn(int id, PNode data, Member member)
    {
        super(id, member);
        if (data == null)
            data = new PNode();
        fontName = data.readString("fontName", "Monospaced");
        fontStyle = data.readInt("fontStyle", 0);
        fontSize = data.readInt("fontSize", 10);
        printArea = data.readInt("printArea", 1);
        colorType = data.readInt("colorType", 3);
        centerPrint = data.readBool("centerPrint", true);
        rawPrint = data.readBool("rawPrint", false);
        invertBlk = data.readBool("invertBlk", true);
    }
}
