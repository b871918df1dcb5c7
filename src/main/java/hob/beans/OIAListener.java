package hob.beans;

import java.util.EventListener;

/**
 * A listener that is notified each time the OIA text is changed.
 */
public interface OIAListener extends EventListener
{

   /**
    * Called with the new OIA text after a change.
    */
   void oiaChange(OIAEvent event);


}
