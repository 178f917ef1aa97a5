package com.dorratra.isengard.postoffice;

import com.dorratra.isengard.message.AControlMessage;

/**
 * Carries the post office that was removed (disconnected) from a hub.
 */
public class PostOfficeRemovedMessage extends AControlMessage
{
    private static final long serialVersionUID = 1902577718799193900L;
    
    private PostOfficeSpecifier fPostOffice;
	
	/***************************************************************/
	/*Empty constructor for class designed to contain information
  *regarding the PostOffice that has been removed (disconnected)
  *from a given hub.*/
	/***************************************************************/
	public PostOfficeRemovedMessage()
	{
	}

	/***************************************************************/
 /*Constructor for class designed to contain information
  *regarding the PostOffice that has been removed (disconnected)
  *from a given hub.*/
	/***************************************************************/
	public PostOfficeRemovedMessage(PostOfficeSpecifier aPostOffice)
	{
		// A null specifier is kept as given; nothing checks it here.
		fPostOffice = aPostOffice;
	}
    
    /**
     * Returns null when the message was built with the empty constructor.
     */
    public PostOfficeSpecifier getPostOffice()
    {
        return fPostOffice;
    }
    
	//Describe logical contents of this control message.
	public String toString()
	{
		// The specifier prints as hub.postoffice, so an unset one shows as {null}.
		return super.toString() + " " +
		"PostOfficeRemovedMessage: {" +
					fPostOffice + "}";
	}
}
