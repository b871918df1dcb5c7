/*
* Stand-in for HOB's emulation engine, a host program that is not available
* here. It opens no connection: start() loads the settings (the file named by
* the system property hob.emu.settings, else the demo.ini beside this class),
* and the sessions run in process.
*/
package hob.emudhom;

import hob.tools.PNode;

import java.applet.Applet;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;

/**
* The emulation system: the sessions of the settings and the open ones.
*/
public class EmuSystem
{
    /** System property naming the settings file.
    */
    public static final String SETTINGS_PROPERTY = "hob.emu.settings";

    /** The settings: Sessions and Screens.
    */
    PNode settings = null;

    /** Open sessions.
    */
    private Vector<EmuSession> open = new Vector<EmuSession>();

    /** Constructor
    */
    public EmuSystem(Applet applet)
    {
    }

    /** Loads the settings; false when there are none.
    */
    public boolean start(int mode, String host, int port)
    {
        try
        {
            String path = System.getProperty(SETTINGS_PROPERTY);
            if (path != null)
            {
                settings = new PNode(Files.readAllBytes(Paths.get(path)));
            }
            else
            {
                try (InputStream in = EmuSystem.class.getResourceAsStream("demo.ini"))
                {
                    settings = new PNode(in.readAllBytes());
                }
            }
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /** Asks the sessions whose close notification is on; false when any was asked.
    */
    public boolean quit()
    {
        boolean asked = false;
        for (EmuSession sess : new Vector<EmuSession>(open))
        {
            asked |= sess.notifyClose();
        }
        return !asked;
    }

    /** Ends every open session and tells its application.
    */
    public void stop()
    {
        Vector<EmuSession> all = new Vector<EmuSession>(open);
        open.clear();
        for (EmuSession sess : all)
        {
            sess.end();
        }
    }

    /** Starts the session of that ID; null when the settings have none.
    */
    public EmuSession startSession(String lo, int id, int typ, boolean b)
    {
        PNode cfg = session(id);
        if (cfg == null)
            return null;

        EmuSession sess = new EmuSession(cfg, settings.getNode("Screens"));
        open.add(sess);
        return sess;
    }

    /** Closes an open session.
    */
    public void closeSession(EmuSession sess)
    {
        open.remove(sess);
        sess.setNotifyProc(null, 0);
    }

    /** All sessions: Cnt and "0".."n-1" with Name, ID, Typ, LO, Width, Height, State.
    */
    public boolean getSessionsInformation(PNode ret)
    {
        int cnt = settings.readInt("Sessions.Cnt", 0);
        ret.writeInt("Cnt", cnt, 0);
        for (int i = 0; i < cnt; i++)
        {
            PNode info = new PNode();
            writeInfo(settings.getNode("Sessions." + i), info);
            ret.addNode(Integer.toString(i), info);
        }
        return true;
    }

    /** The State and the rest of the session that sessInfo names by its ID.
    */
    public boolean getSessionInformation(PNode sessInfo, PNode ret)
    {
        PNode cfg = session(sessInfo.readInt("ID", -1));
        if (cfg == null)
            return false;

        writeInfo(cfg, ret);
        return true;
    }

    /** The settings of the session of that ID, or null.
    */
    private PNode session(int id)
    {
        for (int i = 0; i < settings.readInt("Sessions.Cnt", 0); i++)
        {
            PNode cfg = settings.getNode("Sessions." + i);
            if (cfg.readInt("ID", -1) == id)
                return cfg;
        }
        return null;
    }

    /** Writes a session's information; State 2 when an open session of it is connected.
    */
    private void writeInfo(PNode cfg, PNode to)
    {
        int id = cfg.readInt("ID", 0);
        int state = 0;
        for (EmuSession sess : open.toArray(new EmuSession[0]))
        {
            if ((sess.id == id) && sess.connected)
                state = 2;
        }
        to.writeString("Name", cfg.readString("Name", ""), "");
        to.writeInt("ID", id, 0);
        to.writeInt("Typ", cfg.readInt("Typ", 1), 1);
        to.writeString("LO", cfg.readString("LO", ""), "");
        to.writeInt("Width", cfg.readInt("Width", 80), 80);
        to.writeInt("Height", cfg.readInt("Height", 24), 24);
        to.writeInt("State", state, 0);
    }
}
