/*
 * Pairs a message with its destination address, optionally keeping an exception captured by the
 * caller to record where delivery was requested.
 */
package com.dorratra.isengard.postofficehub;

import com.dorratra.isengard.message.AMessage;
import com.dorratra.isengard.postoffice.Address;

public final class DeliveryItem
{
    public final AMessage fMessage;

	public final Address fAddress;

    /**
     * Stays null when the two-argument constructor is used.
     */
    public Exception fCallerStackTrace;
    
	public DeliveryItem( AMessage message, Address address )
	{
		fMessage = message;
		fAddress = address;
	}

    public DeliveryItem( AMessage message, Address address, Exception callerStack )
    {
        fMessage = message;
        fAddress = address;
        
        fCallerStackTrace = callerStack;
    }
}
