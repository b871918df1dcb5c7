package hob.beans;

import java.util.EventListener;

/*  CARETListener is a class interface that describes the methods a client must implement
*  in order to be able to receive CARETEvents. 
*
*/
public interface CARETListener extends EventListener
{

/**
*This handler is called whenever the caret position changes.
*/
   public void caretChange( CARETEvent ev_carch );
   
}
