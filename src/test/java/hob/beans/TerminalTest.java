/*
 * Checks that listeners added to a HOBTerminal hear the PS, OIA, caret and send-key events of its
 * session and screen, with the terminal itself as the source of each event. After connecting to
 * DEMO, it types text through send and a key through the screen, then checks the update range, the
 * caret and the KeyEvent that was passed on. The frame is disposed in finally.
 */
package hob.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.util.EventObject;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

/**
* A program that holds a HOBTerminal hears its PS, OIA, caret and send-key events.
*/
public class TerminalTest
{
    @Test
    public void listenersOfTheTerminalHearItsSessionAndScreen() throws Exception
    {
        TestSupport.useSettings();
        HOBTerminal term = new HOBTerminal();
        List<EventObject> ps = new Vector<>(), oia = new Vector<>(), caret = new Vector<>(), keys = new Vector<>();
        term.addPSListener(ps::add);
        term.addOIAListener(oia::add);
        term.addCARETListener(caret::add);
        term.addSendKeyListener(keys::add);
        Frame frame = new Frame();
        frame.add(term);
        frame.setSize(700, 500);
        frame.setVisible(true);
        try
        {
            term.setConnect(true);
            term.setSessName("DEMO");
            // An OIA text beginning with "4A" marks a connected session.
            TestSupport.waitFor("connected OIA", () -> oia.stream().anyMatch(e -> ((OIAEvent) e).getOiaText().startsWith("4A")));
            assertTrue(ps.stream().anyMatch(e -> ((PSEvent) e).isFullScrUpdt()));

            term.send("'ab");
            int field = 8 * 80 + 21;
            // Typing "ab" at 661 gives a partial update covering 661 to 662, and the caret moves
            // to 663.
            PSEvent typed = (PSEvent) ps.stream().filter(e -> !((PSEvent) e).isFullScrUpdt()).findFirst().get();
            assertEquals(field, typed.getStart());
            assertEquals(field + 1, typed.getEnd());
            assertEquals(field + 2, ((CARETEvent) caret.get(caret.size() - 1)).getCaret());

            KeyEvent key = new KeyEvent(term.hobScr, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_C, 'c');
            term.hobScr.dispatchEvent(key);
            // The send-key event carries the very KeyEvent that was dispatched.
            assertSame(key, ((SendKeyEvent) keys.get(0)).getKeyEvent());

            // Every collected event in all four lists must come from the terminal.
            for (List<EventObject> events : List.of(ps, oia, caret, keys))
            {
                for (EventObject e : events)
                    assertSame(term, e.getSource());
            }
        }
        finally
        {
            frame.dispose();
        }
    }
}
