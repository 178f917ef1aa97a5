/*
 * Remote call interface through which a subscriber reaches a stream publisher: it fetches the
 * published interface name, then subscribes or unsubscribes by its own address.
 */
package com.dorratra.isengard.messageprimitives.stream;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;
import com.dorratra.isengard.postoffice.Address;

/**
 * Internal call interface for communication between a publisher and a subscriber
 */

public interface IMessageStreamPublisherService extends IMessageService
{
	public static final int kInterfaceVersion = 1;
	
	public String getInterfaceName() throws ConnectionException;
	public Object subscribeToStream(Address subscriber) throws ConnectionException;
	public void unsubscribeToStream(Address subscriber) throws ConnectionException;
	/**
	 * Signals that all expected subscribers have joined; a registered publisher's constructor
	 * blocks until this call arrives.
	 */
	public void SubscriptionsFinished() throws ConnectionException;
}
