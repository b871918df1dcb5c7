package hob.beans;

import java.util.EventListener;

/*  COMMListener is a class interface that describes the methods a client must implement
*  in order to be able to receive COMMEvents. 
*  
*/
public interface COMMListener extends EventListener
{

/**
*This handler is called when the communication state changes.
*/
   public void commChange( COMMEvent ev_comm );

}
