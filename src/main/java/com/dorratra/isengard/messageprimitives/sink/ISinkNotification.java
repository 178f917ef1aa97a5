package com.dorratra.isengard.messageprimitives.sink;

import com.dorratra.isengard.postoffice.Address;

/**
 * Control channel for MessageSink; the sink returned on start receives every later data call from
 * that publisher.
 */
public interface ISinkNotification
	{
	/**
	* The required interface for a message sink notification callback.  This
	* callback is passed into MessageSink as a way for MessageSink users to
	* handle publish notifications.
	* <p>
	* This interface must be implemented on all classes that are passed into
	* MessageSink as control channels.
	*/
	public IMessageSink sinkPublisherStarted( Address publisher );
	
	/**
	 * Called before the publisher is dropped from the sink, including when its post office goes
	 * away.
	 */
	public void sinkPublisherStopped( Address publisher );
	}
