/*
 * Sink handler type that is also an IRawMethodHandler.
 */
package com.dorratra.isengard.messageprimitives.sink;

import com.dorratra.isengard.messageprimitives.IRawMethodHandler;

public interface IRawMessageSink
	extends IMessageSink,IRawMethodHandler
{
}
