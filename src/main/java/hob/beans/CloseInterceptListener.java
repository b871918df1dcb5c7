package hob.beans;

import java.util.EventListener;

/*  CloseInterceptListener is a class interface that describes the methods a client must implement
*  in order to be able to receive CloseInterceptEvents. 
*
*/
public interface CloseInterceptListener extends EventListener
{

/**
*This handler is called whenever a window closing event is intercepted.
*/
   public void closeIntercepted( CloseInterceptEvent ev_cinter);
   
}
