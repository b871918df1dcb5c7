package hob.te;

import hob.tools.Member;
import hob.tools.PNode;

import java.awt.Color;

/**
* The colour scheme (scheme type 11): the 16 colours of the colour indices
* in 3270 order (0 black, 1 blue, 2 red, 3 pink, 4 green, 5 turquoise,
* 6 yellow, 7 white, 8 black, 9 deep blue, 10 orange, 11 purple,
* 12 pale green, 13 pale turquoise, 14 grey, 15 white), the same for the
* GUI mode (dark colours on light fields), and the colours of the marks,
* the cursor, the GUI fields and the OIA.
*/
public class SchColor extends Scheme
{
    /** Default colours of the colour indices.
    */
    private static final int[] COLORS = {0x000000, 0x5080FF, 0xFF0000, 0xFF00FF, 0x00FF00, 0x00FFFF, 0xFFFF00, 0xFFFFFF,
        0x000000, 0x0000CD, 0xFFA500, 0xA020F0, 0x98FB98, 0xAFEEEE, 0xBEBEBE, 0xFFFFFF};

    /** Default GUI colours of the colour indices.
    */
    private static final int[] GUI_COLORS = {0x000000, 0x000080, 0x800000, 0x800080, 0x006400, 0x008080, 0x806000, 0x000000,
        0x000000, 0x000060, 0xA05000, 0x500070, 0x407040, 0x306060, 0x505050, 0x000000};

    /** Colours of the colour indices.
    */
    private Color[] colors = new Color[16];

    /** GUI colours of the colour indices.
    */
    private Color[] guiColors = new Color[16];

    /** Colours of the marks, the cursor, the GUI fields and the OIA.
    */
    private Color ruler, trimRect, graphCursor, guiRuler, guiTrimRect, guiGraphCursor, guiProtectedFld, guiInputFld, guiSelectedFld,
        oiaText, oiaBg, oiaSep;

    /** Constructor: reads the values of the data node, defaults for a null node or a missing value.
    */
    public SchColor(int id, PNode data, Member member)
    {
        super(id, member);
        if (data == null)
            data = new PNode();
        for (int i = 0; i < 16; i++)
        {
            colors[i] = new Color(data.readInt("color" + i, COLORS[i]));
            guiColors[i] = new Color(data.readInt("guiColor" + i, GUI_COLORS[i]));
        }
        ruler = new Color(data.readInt("ruler", 0xFFFF00));
        trimRect = new Color(data.readInt("trimRect", 0x00FFFF));
        graphCursor = new Color(data.readInt("graphCursor", 0xFFFFFF));
        guiRuler = new Color(data.readInt("guiRuler", 0x0000FF));
        guiTrimRect = new Color(data.readInt("guiTrimRect", 0xFF0000));
        guiGraphCursor = new Color(data.readInt("guiGraphCursor", 0x000000));
        guiProtectedFld = new Color(data.readInt("guiProtectedFld", 0xD4D0C8));
        guiInputFld = new Color(data.readInt("guiInputFld", 0xFFFFFF));
        guiSelectedFld = new Color(data.readInt("guiSelectedFld", 0xFFFFE0));
        oiaText = new Color(data.readInt("oiaText", 0x00FFFF));
        oiaBg = new Color(data.readInt("oiaBg", 0x000000));
        oiaSep = new Color(data.readInt("oiaSep", 0x808080));
    }

    /** Colour of a colour index.
    */
    public Color getColor(int i)
    {
        return colors[i];
    }

    /** GUI mode colour of a colour index.
    */
    public Color getGUIColor(int i)
    {
        return guiColors[i];
    }

    /** Colour of the recognition marks at known positions.
    */
    public Color getRulerColor()
    {
        return ruler;
    }

    /** Colour of the recognition marks found anywhere on the screen.
    */
    public Color getTrimRectColor()
    {
        return trimRect;
    }

    /** Colour of the cursor.
    */
    public Color getGraphCursorColor()
    {
        return graphCursor;
    }

    /** GUI mode colour of the recognition marks at known positions.
    */
    public Color getGUIRulerColor()
    {
        return guiRuler;
    }

    /** GUI mode colour of the recognition marks found anywhere on the screen.
    */
    public Color getGUITrimRectColor()
    {
        return guiTrimRect;
    }

    /** GUI mode colour of the cursor.
    */
    public Color getGUIGraphCursorColor()
    {
        return guiGraphCursor;
    }

    /** GUI mode colour of the protected fields (the screen's background).
    */
    public Color getGUIProtectedFldColor()
    {
        return guiProtectedFld;
    }

    /** GUI mode colour of the input fields.
    */
    public Color getGUIInputFldColor()
    {
        return guiInputFld;
    }

    /** GUI mode colour of the input field holding the cursor.
    */
    public Color getGUISelectedFldColor()
    {
        return guiSelectedFld;
    }

    /** Colour of the OIA text.
    */
    public Color getOIATextColor()
    {
        return oiaText;
    }

    /** Colour of the OIA background.
    */
    public Color getOIABgColor()
    {
        return oiaBg;
    }

    /** Colour of the line between the screen and the OIA.
    */
    public Color getOIASepColor()
    {
        return oiaSep;
    }
}
