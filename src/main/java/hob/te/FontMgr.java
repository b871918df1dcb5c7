package hob.te;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

/**
* Picks the fonts the screen is drawn with: the largest font of a name
* and style whose characters fit a character cell.
*/
public class FontMgr
{
    /** Graphics to measure with when the component has none yet.
    */
    private static final Graphics scratch = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).getGraphics();

    /** Constructor; fontDir is the directory of HOB's raster fonts, which the panes
    * do not draw with: the fonts given out are the system's fonts by name.
    */
    public FontMgr(String fontDir)
    {
    }

    /** The largest font of that name and style whose characters fit the cell
    * by the font metrics of g; null for an empty cell.
    */
    public Font getNormalFont(String name, int style, Dimension cell, Graphics g)
    {
        if (cell.width <= 0 || cell.height <= 0)
            return null;
        if (g == null)
            g = scratch;

        // Binary search over the point sizes 1..cell height
        int lo = 1;
        int hi = cell.height;
        while (lo < hi)
        {
            int mid = (lo + hi + 1) / 2;
            FontMetrics fm = g.getFontMetrics(new Font(name, style, mid));
            if (fm.charWidth('W') <= cell.width && fm.getHeight() <= cell.height)
                lo = mid;
            else
                hi = mid - 1;
        }
        return new Font(name, style, lo);
    }
}
