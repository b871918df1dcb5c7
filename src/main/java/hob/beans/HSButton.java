package hob.beans;

import hob.tools.C_jvmsupport;
import hob.tools.HobContext;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.MalformedURLException;
import java.net.URL;

////////////////////////////////////////////////////////////////////////////////
//
// Implementation of a bean button on a host screen
//
////////////////////////////////////////////////////////////////////////////////
public class HSButton extends Component implements FocusListener, MouseListener {

    // Public data fields.
    public int nPos;
    public int nLen;
    public HOBScreen pane;
    protected boolean rasterMode = false;
    protected Font normalFont = null;
    public boolean bPressed = false;
    private boolean mouseOver = false;
    public int nAction = -1;
    public String actionData = null;
    public String actionCommand = null;
    public int mode;

    public HSButton(int nPos, int nLen, HOBScreen pane, int mode) {
        this.nPos = nPos;
        this.nLen = nLen;
        this.pane = pane;
        this.mode = mode;
        setForeground(SystemColor.controlText);
        addMouseListener(this);
        addFocusListener(this);		// We will request to transfer the focus back to the panel.
    }

    // Draw the button in the specified graphics context.
    public void paint(Graphics g) {
        if (mode == 1) {
            return;
        }
        // Draw the boundary of the button - get the bounds.
        Rectangle bounds = getBounds();

        if (bounds == null) {
            return;
        }

        // Draw the boundary of the button - fill the button.
        g.setColor(SystemColor.control);
        g.fillRect(0, 0, bounds.width, bounds.height);

        // Draw the boundary of the button - top/left outline.
        if (isPressed()) {
            g.setColor(Color.black);
        } else {
            g.setColor(Color.white);
        }
        g.drawLine(0, 0, bounds.width, 0);
        g.drawLine(0, 0, 0, bounds.height);

        // Draw the boundary of the button - bottom/right outline.
        if (isPressed()) {
            g.setColor(Color.white);
        } else {
            g.setColor(Color.black);
        }
        g.drawLine(bounds.width - 1, 0, bounds.width - 1, bounds.height - 1);
        g.drawLine(0, bounds.height - 1, bounds.width - 1, bounds.height - 1);

        // Depress the contents of the button if it's pushed.
        int pressed = 0;	// shift flag

        if (isPressed()) {
            pressed++;
        }

        if (!rasterMode && normalFont != null) {
            g.setFont(normalFont);
            FontMetrics fontMetrics = g.getFontMetrics(normalFont);

            // Center the contents of the button within the button, x-wise.
            int offsetX = (bounds.width - (fontMetrics.charWidth('A') * nLen)) / 2 + pressed;

            // Center the contents of the button within the button, y-wise.
            int offsetY = bounds.height - (bounds.height - fontMetrics.getAscent()) / 2 + pressed;

            char[] chars = pane.hobScrPane.ps.getChars();
            g.setColor(getForeground());
            g.drawChars(chars, nPos, nLen, offsetX, offsetY);
        }
    }

    protected void fireAction() {
        executeAction();
    }

    // Event handlers.
    public void mouseClicked(MouseEvent me) {
        // Consume the event so it won't be processed in the default manner by the source which originated it.
        me.consume();
    }

    public void mousePressed(MouseEvent me) {
        // Consume the event so it won't be processed in the default manner by the source which originated it.
        me.consume();

        // Mark this button as having been pressed.
        bPressed = true;

        // Force the button to be drawn.
        repaint();
    }

    public void mouseReleased(MouseEvent me) {
        // Consume the event so it won't be processed in the default manner by the source which originated it.
        me.consume();

        // Is the mouse inside the button? ie, did a MOUSE_ENTERED event previously occur?
        if (isPressed()) {
            // Notify any interested parties (when the mouse is released and 
            // the release occured in the boundaries of the button).
            if ((mode == 1) && (me.getClickCount() == 2)) {
                fireAction();
            } else if ((mode == 0) && (me.getClickCount() == 1)) {
                fireAction();
            }
        }

        // Mark this button as no longer having been pressed.
        bPressed = false;

        // Redraw this button, in it's undepressed state.
        repaint();
    }

    public void mouseEntered(MouseEvent me) {
        // Indicate that the mouse pointer has been dragged into the button.
        mouseOver = true;

        if (bPressed) {
            // Redraw this button, in it's depressed state.
            repaint();
        }
    }

    public void mouseExited(MouseEvent me) {
        // Indicate that the mouse pointer has been dragged out of the button.
        mouseOver = false;

        if (bPressed) {
            // Redraw this button, in it's undepressed state.
            repaint();
        }
    }

    public void focusGained(FocusEvent fe) {
        pane.requestFocus();
    }

    public void focusLost(FocusEvent fe) {
    }

    public void executeAction() {
        if (nAction == -1 || actionData == null || pane.hobScrPane == null) {
            return;
        }

        switch (nAction) {
            case 1:
                if (actionData.endsWith("\n")) {
                    pane.hobScrPane.emuSessSend("'" + actionData.substring(0, actionData.length() - 1));
                    pane.hobScrPane.emuSessSend("#enter");
                } else {
                    pane.hobScrPane.emuSessSend("'" + actionData);
                }
                break;
            case 2:
                pane.hobScrPane.emuSessSend("#" + actionData);
                break;
            case 3:
                pane.hobScrPane.emuSessSend("%" + actionData);
                break;
            case 4:
                doURL(actionData);
                break;
            case 5:
                String macroName = null;
                int macroId = -1;
                String macroOwner = null;
                if (actionData.length() > 0 && actionData.charAt(0) == '#') {
                    String strMacroId;
                    if (actionData.indexOf(",") == -1) {
                        strMacroId = actionData.substring(1);
                        macroOwner = "";
                    } else {
                        strMacroId = actionData.substring(1, actionData.indexOf(","));
                        macroOwner = actionData.substring(actionData.indexOf(",") + 1);
                    }
                    try {
                        macroId = Integer.parseInt(strMacroId);
                    } catch (Exception e) {
                        return;
                    }
                } else {
                    macroName = actionData;
                }
                pane.hobScrPane.emuSess.playMacro(macroName, macroId, macroOwner, false);
                break;
            case 8:
                pane.hobScrPane.emuSessSend("^" + actionData);
                break;
        }
    }

    public boolean isPressed() {
        return (bPressed && mouseOver);
    }

    public boolean isInButton(int pos) {
        return (getStartPos() <= pos && pos <= getEndPos());
    }

    public int getStartPos() {
        return nPos;
    }

    public int getEndPos() {
        return nPos + nLen - 1;
    }

    public void setHobFont(Font fnt) {
        rasterMode = false;
        normalFont = fnt;
    }

    private boolean doURL(String urlName) {
        Applet userApplet = (Applet) HobContext.getFeature("applet");

        if (userApplet == null || urlName == null) {
            try {
                C_jvmsupport.get_tools().m_browse(urlName);
            } catch (Exception e) {
            }
            return false;
        }

        try {
            userApplet.getAppletContext().showDocument(new URL(urlName), "_blank");
            return true;
        } catch (MalformedURLException e) {
            try {
                userApplet.getAppletContext().showDocument(new URL("http://" + urlName), "_blank");
                return true;
            } catch (MalformedURLException me) {
                System.out.println("Invalid url - " + urlName);
                return false;
            }
        }
    }
}
