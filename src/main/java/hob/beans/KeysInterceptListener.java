package hob.beans;

import java.util.EventListener;

/**
 * A listener that is notified each time a key is intercepted
 */
public interface KeysInterceptListener extends EventListener
{

    /**
     * Called with the event for each intercepted key.
     */
    void keyIntercepted(KeysInterceptEvent event);


}
