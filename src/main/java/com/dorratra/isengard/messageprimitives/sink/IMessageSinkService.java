/*
 * Control interface of a sink: a publisher registers its own address to get back the address it
 * should send its method call messages to, and deregisters that address when done.
 */
package com.dorratra.isengard.messageprimitives.sink;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;
import com.dorratra.isengard.postoffice.Address;

/**
 * Interface to the MessageSink.<p>
 */
public interface IMessageSinkService
	extends IMessageService
	{
	public Address startPublishing( Address fromAddress ) throws ConnectionException;
	
	public void stopPublishing( Address fromAddress ) throws ConnectionException;
	}
