/*
* Stand-in for HOB's emulation engine, a host program that is not available
* here. A session keeps its 3270 screen in process: the screens, their input
* fields and the screen each AID key leads to come from the settings that
* EmuSystem.start() loaded; notifications go to the IdhomApp synchronously,
* on the caller's thread.
*/
package hob.emudhom;

import hob.dhom.IdhomApp;
import hob.tools.PNode;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
* One emulation session: presentation space, cursor, OIA and notifications.
*/
public class EmuSession
{
    /** Attribute bit of a field attribute position.
    */
    private static final int FA = 0x80000000;

    /** Attribute bit of a protected field.
    */
    private static final int PROT = 0x20000000;

    /** Protected data: turquoise.
    */
    private static final int PROT_DATA = PROT | 5;

    /** Input field data: green, underlined.
    */
    private static final int INPUT_DATA = 0x20 | 4;

    /** The session's settings.
    */
    private final PNode cfg;

    /** The screens of the settings.
    */
    private final PNode screens;

    /** Session ID.
    */
    final int id;

    /** PS format.
    */
    private final int width, height, len, pro;

    /** PS characters and attribute ints.
    */
    private final char[] chars;
    private final int[] attrs;

    /** Cursor position.
    */
    private int cursor = 0;

    /** The screen shown.
    */
    private PNode screen = null;

    /** Connected to the (stand-in) host.
    */
    volatile boolean connected = false;

    /** Input inhibited: the last key typed onto a protected position.
    */
    private boolean inhibit = false;

    /** Changed range of the key being run, and whether a new screen came.
    */
    private int chgStart, chgEnd;
    private boolean newScreen;

    /** Notification receiver and its parameter.
    */
    private volatile IdhomApp app = null;
    private int param = 0;

    /** Notifications turned on.
    */
    private volatile boolean psOn, psAttrs, oiaOn, cursorOn, closeOn, keysOn;

    /** Keys intercept type: 0 the AID keys, else every function key.
    */
    private volatile int keysType = 0;

    /** Constructor: formats the session's first screen.
    */
    EmuSession(PNode cfg, PNode screens)
    {
        this.cfg = cfg;
        this.screens = screens;
        id = cfg.readInt("ID", 0);
        width = cfg.readInt("Width", 80);
        height = cfg.readInt("Height", 24);
        pro = cfg.readInt("Pro", 1);
        len = width * height;
        chars = new char[len];
        attrs = new int[len];
        show(cfg.readString("Screen", ""));
    }

    /** Sets the receiver of the notifications.
    */
    public void setNotifyProc(IdhomApp app, int param)
    {
        this.param = param;
        this.app = app;
    }

    /** Turns PS notification on or off; withAttrs passes the attribute ints.
    */
    public boolean startPSNotify(boolean on, boolean withAttrs)
    {
        psOn = on;
        psAttrs = withAttrs;
        return true;
    }

    /** Turns a notification on or off: 20 OIA, 21 cursor, 23 close.
    */
    public boolean startNotify(short which, boolean on)
    {
        switch (which)
        {
            case 20:
                oiaOn = on;
                return true;
            case 21:
                cursorOn = on;
                return true;
            case 23:
                closeOn = on;
                return true;
            default:
                return false;
        }
    }

    /** Turns the keys intercept on or off.
    */
    public boolean startKeysNotify(int type, boolean on)
    {
        keysType = type;
        keysOn = on;
        return true;
    }

    /** Runs the keys of a node with Cnt and "0".."n-1"; false at the first refused.
    */
    public boolean sendKeys(PNode keys)
    {
        int cnt = keys.readInt("Cnt", 0);
        for (int i = 0; i < cnt; i++)
        {
            if (!sendKey(keys.readString(Integer.toString(i), "")))
                return false;
        }
        return true;
    }

    /** The whole screen text into text[0].
    */
    public synchronized boolean readPS(Object[] text)
    {
        text[0] = new String(chars);
        return true;
    }

    /** The attribute ints into attrs[0] and the PS info (Txt, Width, ...) into info;
    * what is 3 (text and attributes) where the beans call it.
    */
    public synchronized boolean readPS(int what, Object[] attrs, PNode info)
    {
        attrs[0] = this.attrs.clone();
        psInfo(info);
        return true;
    }

    /** PS info: Txt, Width, Height, Len, Cursor, Pro, AttrPro.
    */
    public boolean getPSInfo(PNode ret)
    {
        psInfo(ret);
        return true;
    }

    /** OIA: Txt, Conn, Cursor.
    */
    public boolean readOIA(PNode ret)
    {
        oiaInfo(ret);
        return true;
    }

    /** The fields into fields[0], four ints each: attribute, attribute position,
    * first data position, length; ret gets Cnt.
    */
    public synchronized boolean getFields(Object[] fields, PNode ret)
    {
        int cnt = 0;
        int[] flds = new int[len * 4];
        for (int p = 0; p < len; p++)
        {
            if ((attrs[p] & FA) != 0)
            {
                int next = (p + 1) % len;
                while ((attrs[next] & FA) == 0)
                    next = (next + 1) % len;
                flds[cnt * 4] = attrs[p];
                flds[cnt * 4 + 1] = p;
                flds[cnt * 4 + 2] = (p + 1) % len;
                flds[cnt * 4 + 3] = (next - p - 1 + len) % len;
                cnt++;
            }
        }
        fields[0] = Arrays.copyOf(flds, cnt * 4);
        ret.writeInt("Cnt", cnt, 0);
        return true;
    }

    /** Moves the cursor and notifies it.
    */
    public boolean setCursorPos(int pos)
    {
        synchronized (this)
        {
            cursor = pos;
        }
        notifyCursor();
        return true;
    }

    /** ID, LO and a child Data with the session's settings for that scheme type.
    */
    public boolean getScheme(int type, PNode ret, boolean b)
    {
        PNode data = cfg.getNode("Schemes." + type);
        ret.writeInt("ID", type, 0);
        ret.writeString("LO", cfg.readString("LO", ""), "");
        ret.addNode("Data", (data == null) ? new PNode() : data);
        return true;
    }

    /** Names of the schemes of a type: 10, the session's macros (Cnt, "0".."n-1").
    */
    public boolean getSchemeNames(int type, PNode ret)
    {
        if (type != 10)
            return false;

        int cnt = cfg.readInt("Macros.Cnt", 0);
        ret.writeInt("Cnt", cnt, 0);
        for (int i = 0; i < cnt; i++)
        {
            ret.writeString(Integer.toString(i), cfg.readString("Macros." + i + ".Name", ""), "");
        }
        return true;
    }

    /** Plays the macro of that name, or with a null name the one of that number.
    */
    public boolean playMacro(String name, int id, String owner, boolean b)
    {
        int cnt = cfg.readInt("Macros.Cnt", 0);
        for (int i = 0; i < cnt; i++)
        {
            PNode macro = cfg.getNode("Macros." + i);
            if ((name != null) ? name.equals(macro.readString("Name", "")) : (i == id))
                return sendKeys(macro.getNode("Keys"));
        }
        return false;
    }

    /** Returns at once: the stand-in answers synchronously.
    */
    public boolean waitHostQuiet(int freeMs, int maxMs)
    {
        return true;
    }

    /** Notifies the close when its notification is on; true then.
    */
    boolean notifyClose()
    {
        if (!closeOn)
            return false;

        notify(0x10, new PNode(), null);
        return true;
    }

    /** Ends the session and tells its application.
    */
    void end()
    {
        IdhomApp app = this.app;
        this.app = null;
        connected = false;
        if (app != null)
            app.onDisconnect(param);
    }

    /** Runs one key: 'text or #function; false when refused.
    */
    private boolean sendKey(String key)
    {
        String fn = key.startsWith("#") ? key.substring(1) : null;
        if ((fn == null) ? !key.startsWith("'") : !isFunction(fn))
            return false;

        boolean aid = (fn != null) && isAid(fn);
        if ((fn != null) && keysOn && (aid || (keysType != 0)))
        {
            PNode node = new PNode();
            node.writeString("Key", key, "");
            node.writeString("Aid", Boolean.toString(aid), "");
            notify(0x20, node, null);
            return true;
        }

        if (!connected && !"conn".equals(fn))
            return false;

        boolean ok, oiaChg, full;
        int oldCursor, start, end;
        synchronized (this)
        {
            oldCursor = cursor;
            boolean oldConn = connected, oldInhibit = inhibit;
            chgStart = len;
            chgEnd = -1;
            newScreen = false;
            inhibit = false;
            ok = (fn == null) ? type(key.substring(1)) : run(fn);
            oiaChg = (oldConn != connected) || (oldInhibit != inhibit);
            full = newScreen;
            start = chgStart;
            end = chgEnd;
        }

        // the connection is reported before the screen, as a host does
        if (oiaChg)
            notifyOIA();
        if (full)
            notifyPS(0, len - 1, false);
        else if (end >= 0)
            notifyPS(start, end, true);
        if (cursor != oldCursor)
            notifyCursor();
        return ok;
    }

    /** Types text into the input field at the cursor, advancing it.
    */
    private boolean type(String text)
    {
        for (char c : text.toCharArray())
        {
            if (!isInput(cursor))
            {
                inhibit = true;
                return false;
            }
            chars[cursor] = c;
            changed(cursor, cursor);
            cursor = (cursor + 1) % len;
            if ((attrs[cursor] & FA) != 0)
                cursor = nextInput(cursor - 1);
        }
        return true;
    }

    /** Runs a function.
    */
    private boolean run(String fn)
    {
        switch (fn)
        {
            case "conn":
                if (!connected)
                {
                    connected = true;
                    show(cfg.readString("Screen", ""));
                    newScreen = true;
                }
                return true;
            case "disconnect":
                connected = false;
                return true;
            case "tab":
                cursor = nextInput(cursor);
                return true;
            case "backtab":
                cursor = prevInput();
                return true;
            case "home":
                cursor = nextInput(len - 1);
                return true;
            case "up":
                cursor = (cursor - width + len) % len;
                return true;
            case "down":
                cursor = (cursor + width) % len;
                return true;
            case "left":
                cursor = (cursor - 1 + len) % len;
                return true;
            case "right":
                cursor = (cursor + 1) % len;
                return true;
            case "backspace":
                if (!isInput((cursor - 1 + len) % len))
                {
                    inhibit = true;
                    return false;
                }
                cursor = (cursor - 1 + len) % len;
                return delete();
            case "delete":
                return delete();
            default:
                // an AID key: enter, clear, pf1-pf24
                String next = screen.readString("Keys." + fn, null);
                if (next != null)
                {
                    show(next);
                    newScreen = true;
                }
                return true;
        }
    }

    /** Deletes the character at the cursor, shifting the rest of its field left.
    */
    private boolean delete()
    {
        if (!isInput(cursor))
        {
            inhibit = true;
            return false;
        }
        int p = cursor;
        for (int next = (p + 1) % len; (attrs[next] & FA) == 0; next = (next + 1) % len)
        {
            chars[p] = chars[next];
            p = next;
        }
        chars[p] = ' ';
        changed(cursor, p);
        return true;
    }

    /** Shows a screen of the settings, formatted the 3270 way: an input field
    * attribute before each input field, a protected one after it, protected
    * fields for the text between; the cursor goes to the first input field.
    */
    private void show(String name)
    {
        PNode scr = (screens == null) ? null : screens.getNode(name);
        screen = (scr == null) ? new PNode() : scr;

        Arrays.fill(chars, ' ');
        Arrays.fill(attrs, 0);
        for (int r = 0; r < height; r++)
        {
            String row = screen.readString("Rows." + r, "");
            row.getChars(0, Math.min(row.length(), width), chars, r * width);
        }

        int cnt = screen.readInt("Fields.Cnt", 0);
        int[] ends = new int[cnt];
        for (int i = 0; i < cnt; i++)
        {
            String fld = "Fields." + i + ".";
            int pos = screen.readInt(fld + "Row", 0) * width + screen.readInt(fld + "Col", 0);
            attrs[(pos - 1 + len) % len] = FA | INPUT_DATA;
            ends[i] = (pos + screen.readInt(fld + "Len", 1)) % len;
        }
        for (int end : ends)
        {
            if (attrs[end] == 0)
                attrs[end] = FA | PROT_DATA;
        }
        if (cnt == 0)
            attrs[0] = FA | PROT_DATA;

        int first = 0;
        while ((attrs[first] & FA) == 0)
            first++;
        int field = attrs[first];
        for (int i = 0; i < len; i++)
        {
            int p = (first + i) % len;
            if ((attrs[p] & FA) != 0)
            {
                field = attrs[p];
                chars[p] = ' ';
            }
            else
                attrs[p] = field & ~FA;
        }
        cursor = nextInput(len - 1);
    }

    /** Whether the position holds input field data.
    */
    private boolean isInput(int pos)
    {
        return (attrs[pos] & (FA | PROT)) == 0;
    }

    /** First position of the next input field after from, wrapping; 0 when none.
    */
    private int nextInput(int from)
    {
        for (int i = 1; i <= len; i++)
        {
            int p = (from + i) % len;
            if ((attrs[p] & (FA | PROT)) == FA)
                return (p + 1) % len;
        }
        return 0;
    }

    /** Backtab target: the start of the cursor's input field, or when the cursor
    * is there or in no input field, the start of the one before; 0 when none.
    */
    private int prevInput()
    {
        for (int i = 2; i <= len + 1; i++)
        {
            int p = (cursor - i + 2 * len) % len;
            if ((attrs[p] & (FA | PROT)) == FA)
                return (p + 1) % len;
        }
        return 0;
    }

    /** Widens the changed range of the key being run.
    */
    private void changed(int start, int end)
    {
        chgStart = Math.min(chgStart, Math.min(start, end));
        chgEnd = Math.max(chgEnd, Math.max(start, end));
    }

    /** Whether it is a function the stand-in runs.
    */
    private static boolean isFunction(String fn)
    {
        switch (fn)
        {
            case "conn":
            case "disconnect":
            case "tab":
            case "backtab":
            case "up":
            case "down":
            case "left":
            case "right":
            case "home":
            case "backspace":
            case "delete":
                return true;
            default:
                return isAid(fn);
        }
    }

    /** Whether it is an AID key: enter, clear, pf1-pf24.
    */
    private static boolean isAid(String fn)
    {
        if (fn.equals("enter") || fn.equals("clear"))
            return true;
        return fn.matches("pf([1-9]|1[0-9]|2[0-4])");
    }

    /** Writes the PS info: Txt, Width, Height, Len, Cursor, Pro, AttrPro.
    */
    private synchronized void psInfo(PNode n)
    {
        n.writeString("Txt", new String(chars), "");
        n.writeInt("Width", width, 80);
        n.writeInt("Height", height, 24);
        n.writeInt("Len", len, 1920);
        n.writeInt("Cursor", cursor, 0);
        n.writeInt("Pro", pro, 1);
        n.writeInt("AttrPro", pro, 1);
    }

    /** Writes the OIA: Txt ("4A" when connected, "X Protected" while inhibited,
    * the cursor row/column at the right), Conn, Cursor.
    */
    private synchronized void oiaInfo(PNode n)
    {
        char[] txt = new char[width];
        Arrays.fill(txt, ' ');
        if (connected)
            "4A".getChars(0, 2, txt, 0);
        if (inhibit)
            "X Protected".getChars(0, 11, txt, 8);
        String.format("%02d/%03d", cursor / width + 1, cursor % width + 1).getChars(0, 6, txt, width - 8);
        n.writeString("Txt", new String(txt), "");
        n.writeString("Conn", Boolean.toString(connected), "");
        n.writeInt("Cursor", cursor, 0);
    }

    /** The attribute ints, 4 bytes each, big-endian.
    */
    private synchronized byte[] rawAttrs()
    {
        ByteBuffer buf = ByteBuffer.allocate(len * 4);
        buf.asIntBuffer().put(attrs);
        return buf.array();
    }

    /** PS notification (mask 1): child PS with the PS info, Start, End and Local.
    */
    private void notifyPS(int start, int end, boolean local)
    {
        if (!psOn)
            return;

        PNode ps = new PNode();
        psInfo(ps);
        ps.writeInt("Start", start, 0);
        ps.writeInt("End", end, 0);
        ps.writeString("Local", Boolean.toString(local), "");
        PNode node = new PNode();
        node.addNode("PS", ps);
        notify(1, node, psAttrs ? rawAttrs() : null);
    }

    /** OIA notification (mask 2): child OIA.
    */
    private void notifyOIA()
    {
        if (oiaOn)
            notify(2, oiaNode(), null);
    }

    /** Cursor notification (mask 4): child OIA.
    */
    private void notifyCursor()
    {
        if (cursorOn)
            notify(4, oiaNode(), null);
    }

    /** A node with the child OIA.
    */
    private PNode oiaNode()
    {
        PNode oia = new PNode();
        oiaInfo(oia);
        PNode node = new PNode();
        node.addNode("OIA", oia);
        return node;
    }

    /** Hands a notification to the application.
    */
    private void notify(int mask, PNode node, byte[] raw)
    {
        IdhomApp app = this.app;
        if (app != null)
            app.onNotify(mask, node, raw, param);
    }
}
