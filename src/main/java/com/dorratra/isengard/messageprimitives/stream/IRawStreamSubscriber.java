package com.dorratra.isengard.messageprimitives.stream;

import com.dorratra.isengard.messageprimitives.IRawMethodHandler;

/**
 * Interface implemented by all call handlers for a stream subscription which
 * want to receive method calls rather than the actual arguments.
 */

public interface IRawStreamSubscriber extends IRawMethodHandler, IMessageStream
{
}
