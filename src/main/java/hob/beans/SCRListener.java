package hob.beans;

import java.util.EventListener;

/**
 * A listener that is notified each time the screen name has changed
 */
public interface SCRListener extends EventListener
{

   /**
    * Called when the screen name changes.
    */
   void screenNameChange(SCREvent event);
   

}
