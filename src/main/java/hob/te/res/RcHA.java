package hob.te.res;

import java.util.ListResourceBundle;

/**
* The function keys of the emulation (RC_HA).
* <p>
* The key of each entry is HOBSession.rcID(functionID): two chars, the high
* and the low 16 bits of the function ID that the key tables
* /hob/tab/key2001.gif ... key2008.gif map a key to. The value is a String[]
* of a short label [0], a description [1] and the function name [2], which
* HOBSession.convertCodeKey sends as "#name" (ID with 0x20000000 set) or
* "%name".
* <p>
* Function IDs: 0x20000000 | n, with n 0x11 - 0x1A for enter, tab, backtab,
* backspace, delete, home, up, down, left, right and n 0x100 + k for pf k
* (k = 1 - 24). The values of n avoid 0x0A, 0x0D, 0x22 and 0x5C, whose
* unicode escapes would break the string literals below.
*
*/
public class RcHA extends ListResourceBundle
{
    /** The entries: rcID of the function ID, then label, description, name.
    */
    private static final Object[][] contents =
    {
        { "\u2000\u0011", new String[] { "Enter", "Send the screen to the host", "enter" } },
        { "\u2000\u0012", new String[] { "Tab", "Cursor to the next input field", "tab" } },
        { "\u2000\u0013", new String[] { "Backtab", "Cursor to the previous input field", "backtab" } },
        { "\u2000\u0014", new String[] { "Backspace", "Delete the character left of the cursor", "backspace" } },
        { "\u2000\u0015", new String[] { "Delete", "Delete the character at the cursor", "delete" } },
        { "\u2000\u0016", new String[] { "Home", "Cursor to the first input field", "home" } },
        { "\u2000\u0017", new String[] { "Up", "Cursor up", "up" } },
        { "\u2000\u0018", new String[] { "Down", "Cursor down", "down" } },
        { "\u2000\u0019", new String[] { "Left", "Cursor left", "left" } },
        { "\u2000\u001a", new String[] { "Right", "Cursor right", "right" } },
        { "\u2000\u0101", new String[] { "PF1", "Program function key 1", "pf1" } },
        { "\u2000\u0102", new String[] { "PF2", "Program function key 2", "pf2" } },
        { "\u2000\u0103", new String[] { "PF3", "Program function key 3", "pf3" } },
        { "\u2000\u0104", new String[] { "PF4", "Program function key 4", "pf4" } },
        { "\u2000\u0105", new String[] { "PF5", "Program function key 5", "pf5" } },
        { "\u2000\u0106", new String[] { "PF6", "Program function key 6", "pf6" } },
        { "\u2000\u0107", new String[] { "PF7", "Program function key 7", "pf7" } },
        { "\u2000\u0108", new String[] { "PF8", "Program function key 8", "pf8" } },
        { "\u2000\u0109", new String[] { "PF9", "Program function key 9", "pf9" } },
        { "\u2000\u010a", new String[] { "PF10", "Program function key 10", "pf10" } },
        { "\u2000\u010b", new String[] { "PF11", "Program function key 11", "pf11" } },
        { "\u2000\u010c", new String[] { "PF12", "Program function key 12", "pf12" } },
        { "\u2000\u010d", new String[] { "PF13", "Program function key 13", "pf13" } },
        { "\u2000\u010e", new String[] { "PF14", "Program function key 14", "pf14" } },
        { "\u2000\u010f", new String[] { "PF15", "Program function key 15", "pf15" } },
        { "\u2000\u0110", new String[] { "PF16", "Program function key 16", "pf16" } },
        { "\u2000\u0111", new String[] { "PF17", "Program function key 17", "pf17" } },
        { "\u2000\u0112", new String[] { "PF18", "Program function key 18", "pf18" } },
        { "\u2000\u0113", new String[] { "PF19", "Program function key 19", "pf19" } },
        { "\u2000\u0114", new String[] { "PF20", "Program function key 20", "pf20" } },
        { "\u2000\u0115", new String[] { "PF21", "Program function key 21", "pf21" } },
        { "\u2000\u0116", new String[] { "PF22", "Program function key 22", "pf22" } },
        { "\u2000\u0117", new String[] { "PF23", "Program function key 23", "pf23" } },
        { "\u2000\u0118", new String[] { "PF24", "Program function key 24", "pf24" } },
    };

    /** getContents
    */
    protected Object[][] getContents()
    {
        return contents;
    }
}
