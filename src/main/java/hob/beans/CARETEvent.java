package hob.beans;

import java.util.EventObject;

/** CARETEvent is the event associated with changes in the cursor (caret) position.
* @see CARETListener
*
*/
public class CARETEvent extends EventObject
{
   private int nPos= 0;
   private String oiaText= null;

/**
*Constructor. Accepts a reference to the Bean originating the event, the new caret position and String oiaText.
*/
   public CARETEvent(Object source, int nPos, String oiaText)
   {
      // The position is stored without any range check, and oiaText may be null; both are passed
      // to listeners as given.
      super(source);
      this.nPos= nPos;
      this.oiaText= oiaText;
   }

/** 
*Returns the new caret position
*/
   public int getCaret()
   {
      return nPos;
   }

/**
*Returns the OIA text passed with the event.
*/    
    public String getOiaText()
    {
	return oiaText;
    }

}
