/*
 * Opens an 800 by 500 frame holding a HOBTerminal, names its session DEMO and connects it; closing
 * the window closes and disposes of the terminal and the frame, then exits.
 */
import hob.beans.HOBTerminal;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
* A frame holding a HOBTerminal on the demo session of the engine stand-in.
*/
public class TerminalExample
{
    public static void main(String[] args)
    {
        final Frame frame = new Frame("HOB Terminal");
        final HOBTerminal terminal = new HOBTerminal();
        frame.add(terminal);
        frame.setSize(800, 500);
        frame.addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                // The terminal is closed before it is disposed of, and System.exit follows because
                // the AWT event thread would otherwise keep the JVM running.
                terminal.close();
                terminal.dispose();
                frame.dispose();
                System.exit(0);
            }
        });
        frame.setVisible(true);
        terminal.setSessName("DEMO");
        terminal.setConnect(true);
    }
}
