/*
 * Checks two helpers: PNode parses and writes numbered, dotted key=value text, and CHM.getLFile
 * reads a byte range of a file, giving null when the range or file is unavailable.
 */
package hob.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class ToolsTest
{
    /** The text form as a screen recognition file has it: nested, numbered nodes.
    */
    @Test
    public void pnodeReadsNestedNodesOfTheTextForm() throws Exception
    {
        // The text pads "Pos = 0x10" with spaces and writes it in hex, and escapes a leading space
        // with a backslash; the asserts below expect 16 and "  User ID".
        PNode book = new PNode(("SSName=Project\n"
            + "Screens.Count=1\n"
            + "Screens.0.Name=LOGON\n"
            + "Screens.0.0.Pos = 0x10\n"
            + "Screens.0.0.Text=\\  User ID\n"
            + "Screens.0.Open=yes\n").getBytes("ISO-8859-1"));

        assertEquals("Project", book.readString("SSName", ""));
        PNode screen = book.getNode("Screens").getNode("0");
        assertEquals("LOGON", screen.readString("Name", ""));
        assertEquals(16, screen.getNode("0").readInt("Pos", 0));
        assertEquals("  User ID", screen.readString("0.Text", ""));
        // absent or unreadable values give the default
        assertEquals(7, screen.readInt("Count", 7));
        assertTrue(screen.readBool("Open", true));
        // "Name" holds LOGON, which is not a number, so readInt falls back to -1.
        assertEquals(-1, screen.readInt("Name", -1));
        assertNull(book.getNode("Screens.1"));
    }

    /** A dotted write creates the child nodes; delNode takes a child out.
    */
    @Test
    public void pnodeDottedWriteIsReadBackThroughGetNode()
    {
        PNode node = new PNode();
        node.writeInt("0.Width", 80, 0);
        // Writing a null value is expected to read back as the given default, "none".
        node.writeString("0.Name", null, "none");
        node.writeString("Conn", "true", "");

        assertEquals(80, node.getNode("0").readInt("Width", 0));
        assertEquals("none", node.getNode("0").readString("Name", ""));
        assertTrue(node.readBool("Conn", false));

        PNode child = node.delNode("0");
        assertEquals("0", child.getName());
        assertNull(node.getNode("0"));
        // Once "0" is removed, the dotted path no longer resolves, so the default false comes
        // back.
        assertFalse(node.readBool("0.Width", false));
    }

    @Test
    public void getLFileReadsFromOffsetForLengthOrToTheEnd() throws Exception
    {
        File file = File.createTempFile("lfile", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), "0123456789".getBytes("ISO-8859-1"));

        // A length of -1 reads from the offset to the end of the file.
        assertArrayEquals("0123456789".getBytes("ISO-8859-1"), CHM.getLFile(file.getPath(), 0, -1));
        assertArrayEquals("789".getBytes("ISO-8859-1"), CHM.getLFile(file.getPath(), 7, -1));
        assertArrayEquals("234".getBytes("ISO-8859-1"), CHM.getLFile(file.getPath(), 2, 3));
        // Offset 8 plus length 5 passes the 10-byte end, so null is expected rather than a shorter
        // array.
        assertNull(CHM.getLFile(file.getPath(), 8, 5));
        assertNull(CHM.getLFile(file.getPath() + ".missing", 0, -1));
    }
}
