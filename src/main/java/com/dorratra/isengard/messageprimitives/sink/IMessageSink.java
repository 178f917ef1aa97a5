/*
 * Marker type for the handlers that a sink routes incoming method calls to.
 */
package com.dorratra.isengard.messageprimitives.sink;

public interface IMessageSink
	{
	}
