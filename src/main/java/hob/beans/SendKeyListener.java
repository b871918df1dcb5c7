package hob.beans;

import java.util.EventListener;

/**
 * A listener that is notified each time a key is sent
 */
public interface SendKeyListener extends EventListener
{
    /**
     * Called with each externally sent key event.
     */
    void sendKeyTyped(SendKeyEvent event);
}
