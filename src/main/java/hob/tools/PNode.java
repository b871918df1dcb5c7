package hob.tools;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
* A parameter tree: named values and named child nodes.
* The text form is read as java.util.Properties reads it; a dotted name
* a.b.c stands for value c of child b of child a.
*/
public class PNode
{
    /** Text of the node itself.
    */
    public String nodeText = null;

    /** Name of the node.
    */
    private String name = "";

    /** Values of the node.
    */
    private Map values = new LinkedHashMap();

    /** Child nodes.
    */
    private Map children = new LinkedHashMap();

    /** Constructor
    */
    public PNode()
    {
    }

    /** Constructor: parses the text form.
    */
    public PNode(byte[] text)
    {
        Properties props = new Properties();
        try
        {
            props.load(new ByteArrayInputStream(text));
        }
        catch (IOException e)
        {
            return;
        }
        for (Map.Entry e : props.entrySet())
            writeString((String) e.getKey(), (String) e.getValue(), "");
    }

    /** Name of the node.
    */
    public String getName()
    {
        return name;
    }

    /** The child node of that (dotted) name, or null.
    */
    public PNode getNode(String name)
    {
        PNode node = this;
        for (String part : name.split("\\."))
        {
            node = (PNode) node.children.get(part);
            if (node == null)
                return null;
        }
        return node;
    }

    /** Puts a child node under that name, replacing one of that name.
    */
    public void addNode(String name, PNode child)
    {
        child.name = name;
        children.put(name, child);
    }

    /** Removes and returns the child node of that name.
    */
    public PNode delNode(String name)
    {
        return (PNode) children.remove(name);
    }

    /** Read a string value.
    */
    public String readString(String name, String def)
    {
        int dot = name.lastIndexOf('.');
        PNode node = (dot < 0) ? this : getNode(name.substring(0, dot));
        String value = (node == null) ? null : (String) node.values.get(name.substring(dot + 1));
        return (value == null) ? def : value;
    }

    /** Read an int value.
    */
    public int readInt(String name, int def)
    {
        try
        {
            return Integer.decode(readString(name, "").trim());
        }
        catch (NumberFormatException e)
        {
            return def;
        }
    }

    /** Read a boolean value.
    */
    public boolean readBool(String name, boolean def)
    {
        String value = readString(name, "").trim();
        if (value.equalsIgnoreCase("true") || value.equals("1"))
            return true;
        if (value.equalsIgnoreCase("false") || value.equals("0"))
            return false;
        return def;
    }

    /** Write a string value; def stands in for a null value.
    */
    public void writeString(String name, String value, String def)
    {
        PNode node = this;
        String[] parts = name.split("\\.");
        for (int i = 0; i < parts.length - 1; i++)
        {
            PNode child = (PNode) node.children.get(parts[i]);
            if (child == null)
                node.addNode(parts[i], child = new PNode());
            node = child;
        }
        node.values.put(parts[parts.length - 1], (value == null) ? def : value);
    }

    /** Write an int value.
    */
    public void writeInt(String name, int value, int def)
    {
        writeString(name, Integer.toString(value), Integer.toString(def));
    }
}
