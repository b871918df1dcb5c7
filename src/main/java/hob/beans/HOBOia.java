/*
 * Draws a status line panel that listens for OIA, caret and communication events and redraws
 * itself from a HobOiaPane. The OIA and caret handlers find the HOBSession behind the event
 * source, pass it with the event's OIA text to updatePSinfo, and repaint; the communication
 * handler turns a closed or disconnected session into an OIA event. The pane, font manager and
 * double buffer helper are created only outside design time, and paint relies on them then; at
 * design time it draws a grey frame around a black box instead.
 */
package hob.beans;

import hob.te.FontMgr;
import hob.tools.CHM;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Panel;
import java.beans.Beans;
import java.util.ResourceBundle;

public class HOBOia extends Panel implements    CARETListener,
                                                COMMListener,
                                                OIAListener
{
    private FontMgr     fntMgr= null;
    
    private HobOiaPane  hobOiaPane= null;
    /**
     * Caret position of the last successful caretChange; starting at 0 means a first event at
     * position 0 is ignored.
     */
    private int         oldCtPos= 0;
    private int         nBorderSize= 4;
    private Color       borderClr= Color.lightGray;
    /**
     * Only the height is used by getPreferredSize.
     */
    protected Dimension preferedSize= null;
    private DblBuffAid  dbAid= null;

    public HOBOia()
    {
        setLayout(new BorderLayout());
        preferedSize= new Dimension(200, 20);
        setSize(preferedSize.width, preferedSize.height);
        
        if (!Beans.isDesignTime()) {
            System.out.println("HOBOia constructor called at run time");
            dbAid= new DblBuffAid();
            fntMgr= new FontMgr("/hob/fonts");
            hobOiaPane= new HobOiaPane(this, fntMgr);
        } else
            System.out.println("HOBOia constructor called at design time");
    }
    
    public boolean isFocusTraversable()
    {
        return true;
    }
    
    public Dimension getPreferredSize()
    {
        // Keeps the width from the layout and fixes the height, 20 as set in the constructor.
        Dimension dim= super.getPreferredSize();
        dim.height= preferedSize.height;
        return dim;
    }

    public void oiaChange(OIAEvent event)
    {
        synchronized(this) {
            try {
                                
                HOBSession tmpHOBSess= null;
                // A terminal carries its session in hobSess; any other source is cast to
                // HOBSession, and a source of another type throws, which the catch below reports.
                if (event.getSource() instanceof HOBTerminal) {
                    tmpHOBSess= ((HOBTerminal) event.getSource()).hobSess;
                }
                else {
                    tmpHOBSess= (HOBSession) event.getSource();
                }

                // A failed update still repaints, unlike caretChange.
                if (!hobOiaPane.updatePSinfo(tmpHOBSess, event.getOiaText())) {
                    System.out.println("oiaChange was unsuccessful");
                    repaint();
                    return;
                }
            }
            catch (Exception e) {
                System.out.println("oiaChange was unsuccessful " + e);
                return;
            }
            repaint();
        }
    }
    
    public void caretChange(CARETEvent event)
    {
        synchronized(this) {
            int newCtPos= event.getCaret();
            // An event at the same position returns without updating the pane, even if its OIA
            // text differs.
            if (oldCtPos == newCtPos)
                return;
            try {
                HOBSession tmpHOBSess= null;
                if (event.getSource() instanceof HOBTerminal) {
                    tmpHOBSess= ((HOBTerminal) event.getSource()).hobSess;
                }
                else {
                    tmpHOBSess= (HOBSession) event.getSource();
                }
                
                if (!hobOiaPane.updatePSinfo(tmpHOBSess,event.getOiaText())) {
                    System.out.println("caretChange was unsuccessful");
                    return;
                }
            }
            catch (Exception e) {
                System.out.println("caretChange was unsuccessful " + e);
                return;
            }
            repaint();
            // Recorded only after a successful update, so a failed one is retried by the next
            // event at the same position.
            oldCtPos= newCtPos;
        }
    }
    
    public void commChange(COMMEvent evt)
    {
        // Only a session that is not connected or not opened is handled; it becomes an OIA event
        // with the same source and a text from the tools resource bundle, fed through oiaChange.
        if (!evt.isSessConnected() || !evt.isSessOpened()) {
            ResourceBundle rcTools= CHM.getResourceBundle("hob.tools.res.ResTools");
            OIAEvent oiaEvt= new OIAEvent(evt.getSource(), CHM.getResourceString(rcTools,"\u025b"));
            oiaChange(oiaEvt);
        }
    }
    
    public void update(Graphics g)
    {
        paint(g);
    }
    
    public void paint(Graphics g)
    {
        if (!Beans.isDesignTime()) {
            Graphics dblg= dbAid.startPaint(g, this);
            // If the pane cannot draw, the whole panel is filled black instead.
            if (!hobOiaPane.repaint(dblg)) {
                dblg.setColor(Color.black);
                dblg.fillRect(0, 0, getSize().width, getSize().height);
            }
            // Copies the clip area of the off-screen image onto the real graphics.
            dbAid.endPaint(dblg, g, this);
        }
        else {
            g.setColor(borderClr);
            g.fillRect(0, 0, getSize().width, getSize().height);
            g.setColor(Color.black);
            // A 200 by 20 panel with a border of 4 leaves a 192 by 12 black area.
            g.fillRect(nBorderSize,
                       nBorderSize,
                       getSize().width - (2 * nBorderSize),
                       getSize().height - (2 * nBorderSize));
        }
    }
}
