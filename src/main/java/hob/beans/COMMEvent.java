package hob.beans;

import java.util.EventObject;

/** COMMEvent encapsulates events relating to the state of the communications on the line.
*
*/
public class COMMEvent extends EventObject
{
	private boolean bSessOpened;
	private boolean bSessConnected;

/**
*Constructor. Accepts a reference to the Bean originating the event, bSessOpened and bSessConnected. 
*/
	public COMMEvent(Object source, boolean bSessOpened, boolean bSessConnected)
	{
		super(source);
		// The two flags are independent. HOBOia.commChange treats the session as down unless both
		// are true.
		this.bSessOpened= bSessOpened;
		this.bSessConnected= bSessConnected;
	}

/** 
*Indicates if a session is started.
*Returns the value of bSessOpened.
*/
	public boolean isSessOpened()
	{
		return bSessOpened;
	}

/** 
*Indicates if a client application is connected to a host.
*Returns the value of bSessConnected.
*/
	public boolean isSessConnected()
	{
		return bSessConnected;
	}

}
