/*
 * Joins the stream and sink interfaces into one type that adds no members of its own.
 */
package com.dorratra.isengard.messageprimitives.synchronizer;

import com.dorratra.isengard.messageprimitives.sink.IMessageSink;
import com.dorratra.isengard.messageprimitives.stream.IMessageStream;

public interface IMessageSynchronizer extends IMessageStream, IMessageSink	{
}
