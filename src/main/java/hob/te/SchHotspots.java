package hob.te;

import hob.tools.Member;
import hob.tools.PNode;

/**
* The hotspot scheme (scheme type 8): which texts in protected fields become
* buttons, and what clicking the screen does.
* <p>A PF key format is matched against the screen: <code>#fn#</code> stands for a
* function number 1-24, <code>#nn#</code> for any number, <code>##</code> for a
* literal #, any other character for itself. Its action is 0 to send the PF key,
* 1 to type the number, 2 to type the number and press Enter.</p>
*/
public class SchHotspots extends Scheme
{
    /** Number of emulation types with PF key formats (the panes' types 0-6).
    */
    private static final int EMU_TYPES = 7;

    /** Look for the user defined hotspots.
    */
    public boolean userDefined;

    /** Look for PF key texts.
    */
    public boolean pfKeys;

    /** Look for macro names.
    */
    public boolean macro;

    /** Hotspots show as 3D buttons taking a single click; off, they are invisible and take a double click.
    */
    public boolean hs3d;

    /** A double click on a word outside any hotspot types the word and presses Enter.
    */
    public boolean writeStrAndEnter;

    /** A double click outside any hotspot moves the cursor there and presses Enter.
    */
    public boolean setCursorandEnter;

    /** Names of the user defined hotspots.
    */
    private String[] hsNames;

    /** Actions of the user defined hotspots, "type,data".
    */
    private String[] hsActions;

    /** PF key formats per emulation type.
    */
    private String[][] pfFormats = new String[EMU_TYPES][];

    /** PF key actions per emulation type.
    */
    private int[][] pfActions = new int[EMU_TYPES][];

    /** Constructor: reads the values of the data node, defaults for a null node or a missing value.
    */
    public SchHotspots(int id, PNode data, Member member)
    {
        super(id, member);
        if (data == null)
            data = new PNode();
        userDefined = data.readBool("userDefined", false);
        pfKeys = data.readBool("pfKeys", true);
        macro = data.readBool("macro", false);
        hs3d = data.readBool("hs3d", true);
        writeStrAndEnter = data.readBool("writeStrAndEnter", false);
        setCursorandEnter = data.readBool("setCursorandEnter", false);

        int cnt = data.readInt("hotspots.Cnt", 0);
        hsNames = new String[cnt];
        hsActions = new String[cnt];
        for (int i = 0; i < cnt; i++)
        {
            hsNames[i] = data.readString("hotspots." + i + ".Name", "");
            hsActions[i] = data.readString("hotspots." + i + ".Action", "");
        }

        for (int t = 0; t < EMU_TYPES; t++)
        {
            String key = "pfFormats." + t + ".";
            if (data.getNode("pfFormats." + t) == null)
            {
                // Defaults: PF key texts "PFn" for the 3270 and 5250 emulations
                pfFormats[t] = (t == 1 || t == 2) ? new String[] {"PF#fn#"} : new String[0];
                pfActions[t] = new int[pfFormats[t].length];
                continue;
            }
            cnt = data.readInt(key + "Cnt", 0);
            pfFormats[t] = new String[cnt];
            pfActions[t] = new int[cnt];
            for (int i = 0; i < cnt; i++)
            {
                pfFormats[t][i] = data.readString(key + i + ".Format", "");
                pfActions[t][i] = data.readInt(key + i + ".Action", 0);
            }
        }
    }

    /** Number of user defined hotspots.
    */
    public int getNoOfUserHotspots()
    {
        return hsNames.length;
    }

    /** Name (the screen text) of a user defined hotspot.
    */
    public String getHotspotName(int i)
    {
        return hsNames[i];
    }

    /** Action of a user defined hotspot: "type,data".
    */
    public String getHotspotActionStr(int i)
    {
        return hsActions[i];
    }

    /** Number of PF key formats of an emulation type.
    */
    public int getNoOfPFKeys(int emuType)
    {
        return pfFormats[emuType].length;
    }

    /** A PF key format of an emulation type.
    */
    public String getPFKeyFormat(int emuType, int i)
    {
        return pfFormats[emuType][i];
    }

    /** The action of a PF key format: 0 the PF key, 1 the number, 2 the number and Enter.
    */
    public int getPFKeyAction(int emuType, int i)
    {
        return pfActions[emuType][i];
    }
}
