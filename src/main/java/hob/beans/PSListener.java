package hob.beans;

import java.util.EventListener;

/**
 * A listener that is notified each time a Presentation Space is changed
 */
public interface PSListener extends EventListener
{
    /**
     * Called with the changed range and flags.
     */
    void psChange(PSEvent event);
}
