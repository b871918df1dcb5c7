package hob.beans;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.Toolkit;

/**
 * Keeps one off-screen image per panel, reused across paints while its size stays suitable.
 */
public final class DblBuffAid 
{                          
    private Image     offscreen= null;                   
    private Dimension sizeImage= new Dimension(); 
    public  boolean   bDblBuff= true;   
    private Image     img= null;
    private Rectangle rcClip= null;
     
/** Returns the graphics to paint into: the off-screen graphics when double
 *  buffering is enabled, otherwise the given graphics.
 */
   public Graphics startPaint(Graphics g, Panel parent)
   {
        if (bDblBuff)
            g= getDblBuffGraphics(g, parent);
            
        return g;
   }
   
/**	Returns the graphics of the off-screen image, prepared with the clip, colors
 *	and font of the given graphics. Disables double buffering if no image
 *	can be created.
 */
    public Graphics getDblBuffGraphics(Graphics g, Panel parent)
    {
        img= getOffscreen(parent);
        if (null == img) {
            // Once cleared, double buffering stays off unless the public field is set again.
            bDblBuff= false;
            return g;
        }
        Graphics dblg= img.getGraphics();
        
        rcClip= g.getClipBounds();
        dblg.setClip(rcClip);
        dblg.setColor(parent.getBackground());
        dblg.fillRect(rcClip.x, rcClip.y, rcClip.width, rcClip.height);  
        dblg.setColor(parent.getForeground());   
        dblg.setFont(g.getFont());
        
        return dblg;
    }

    public void endPaint(Graphics dblg, Graphics g, Panel parent)
    {
        // Depends on the img and rcClip set by the matching startPaint call, so dblg must be the
        // graphics that call returned.
        if (bDblBuff) {
            dblg.dispose();
            // Copies the clip rectangle, extended by one pixel on its far edges, to the same place
            // on screen.
            g.drawImage(img, rcClip.x, rcClip.y, rcClip.x + rcClip.width + 1, rcClip.y + rcClip.height + 1,
                      rcClip.x, rcClip.y, rcClip.x + rcClip.width + 1, rcClip.y + rcClip.height + 1, parent);
        }
    }
    
    public final Image getOffscreen(Panel parent)
    {
      Dimension size = parent.getSize();
      // Drop the image if it is too small or much too large
      if (null != offscreen 
              && (sizeImage.width * sizeImage.height > 2 * size.width * size.height
                                || sizeImage.width < size.width 
                                || sizeImage.height < size.height))
      {
         offscreen.flush();
         offscreen = null;
      }

      // Create the image        
      if (null == offscreen)
      {
         // Over-allocates by a quarter so small growth reuses the image. For example, a 400x300
         // panel gets 500x375.
         sizeImage.width  = size.width * 5 / 4;  
         sizeImage.height = size.height * 5 / 4;
         Toolkit tk = parent.getToolkit();
                  if( null == tk)
                     tk = Toolkit.getDefaultToolkit();
         if( tk != null)
         {
             Dimension screen= tk.getScreenSize();
             if( null != screen)
             {
                 // Clamps to the screen only when the panel itself fits, so the image is never
                 // smaller than the panel.
                 if (size.width <= screen.width  &&   screen.width < sizeImage.width)
                     sizeImage.width = screen.width;
                 if (size.height <= screen.height    &&   screen.height < sizeImage.height)
                     sizeImage.height = screen.height;
             }
         }
         // If creation fails, offscreen stays null and getDblBuffGraphics turns double buffering
         // off.
         try
         {
             offscreen = parent.createImage (sizeImage.width, sizeImage.height);
         }
         catch(Exception ex) {}
      }
      return offscreen;
   }
}
