package hob.beans;

import java.util.EventObject;

/**
 * This class represents an event object for the Presentation Space change
 */
public class PSEvent extends EventObject
{
    private boolean bPSchanged = true;
    /**
     * nStart and nEnd are Presentation Space positions of the change. No order between them is
     * enforced.
     */
    private int nStart = 0;
    private int nEnd = 0;
    private boolean bLocal = false;
    private boolean bFullScrUpdt = false;
    private boolean bFormatChg = false;

    /*
     * Default constructor
     */
    public PSEvent(Object source, int nStart, int nEnd, boolean bLocal, boolean bFullScrUpdt, boolean bFormatChg)
    {
        // All flags are stored exactly as passed; callers decide whether local, full-screen and
        // format-change combine.
        super(source);
        this.nStart = nStart;
        this.nEnd = nEnd;
        this.bLocal = bLocal;
        this.bFullScrUpdt = bFullScrUpdt;
        this.bFormatChg = bFormatChg;
    }

    /*
     * Gets the start position of the changed Presentation Space
     */
    public int getStart() { return nStart; }

    /*
     * Gets the end position of the changed Presentation Space
     */
    public int getEnd() { return nEnd; }

    /*
     * Is the Presentation Space changed from local/external source then true
     */
    public boolean isLocal() { return bLocal; }

    /*
     * Is the Presentation Space fully changed from external/local source then true
     */
    public boolean isFullScrUpdt() { return bFullScrUpdt; }

    /*
     * Is the format of the document changed then true
     */
    public boolean isFormatChg() { return bFormatChg; }

}
