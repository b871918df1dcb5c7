package hob.beans;

import java.util.EventObject;

/** CloseInterceptEvent is the event associated with intercepting a window closing event.
* @see CloseInterceptListener
*
*/
public class CloseInterceptEvent extends EventObject
{
    /**
     * Carries only the source, so listeners learn nothing else about the close.
     */
    public CloseInterceptEvent(Object source) 
    {
	super(source);
    }
    
}
