package hob.te;

import java.util.Arrays;

/**
* The presentation space: the characters and attributes of a host screen,
* row by row, and the cursor position.
* <p>An attribute int is laid out as follows:</p>
* <ul>
* <li>bits 0-3 (0xF): foreground colour index;</li>
* <li>bits 16-19 (0xF0000): background colour index, with 0x200000 set when a background is given;</li>
* <li>0x10 reverse, 0x20 underline, 0x40 blink, 0x80 strike, 0x100 intensified, 0x1000 invisible;</li>
* <li>0x400000 not drawn;</li>
* <li>0x20000000 protected (on a protected field's attribute position and on its data);</li>
* <li>0x80000000 a field attribute position.</li>
* </ul>
*/
public class PS
{
    /** Number of columns.
    */
    private int width;

    /** Number of rows.
    */
    private int height;

    /** Characters, width * height.
    */
    private char[] chars;

    /** Attributes, width * height.
    */
    private int[] attrs;

    /** Text of the operator information area, one row.
    */
    private char[] oiaText;

    /** Cursor position.
    */
    private int caret = 0;

    /** Constructor: a blank presentation space of that size.
    */
    public PS(int width, int height)
    {
        this.width = width;
        this.height = height;
        chars = new char[width * height];
        attrs = new int[width * height];
        oiaText = new char[width];
        Arrays.fill(chars, ' ');
        Arrays.fill(oiaText, ' ');
    }

    /** The characters, filled and drawn in place.
    */
    public char[] getChars()
    {
        return chars;
    }

    /** The attributes, filled and drawn in place.
    */
    public int[] getAttrs()
    {
        return attrs;
    }

    /** The OIA text, filled and drawn in place.
    */
    public char[] getOIAtext()
    {
        return oiaText;
    }

    /** The cursor position.
    */
    public int getCaret()
    {
        return caret;
    }

    /** Sets the cursor position.
    */
    public void setCaret(int pos)
    {
        caret = pos;
    }

    /** Position of a row and column.
    */
    public int posOf(int row, int col)
    {
        return row * width + col;
    }

    /** Row of a position.
    */
    public int rowOf(int pos)
    {
        return pos / width;
    }

    /** Column of a position.
    */
    public int colOf(int pos)
    {
        return pos % width;
    }

    /** Number of columns.
    */
    public int getWidth()
    {
        return width;
    }

    /** Number of rows.
    */
    public int getHeight()
    {
        return height;
    }

    /** Number of positions.
    */
    public int getLength()
    {
        return chars.length;
    }

    /** Attribute at a position.
    */
    public int getAttr(int pos)
    {
        return attrs[pos];
    }

    /** Foreground colour index of an attribute.
    */
    public static int getForeground(int attr)
    {
        return attr & 0xF;
    }

    /** Background colour index of an attribute.
    */
    public static int getBackground(int attr)
    {
        return (attr >> 16) & 0xF;
    }
}
