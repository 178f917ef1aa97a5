/*
 * Pipe data handler that also takes raw calls as method, interface version and arguments.
 */
package com.dorratra.isengard.messageprimitives.pipe;

import com.dorratra.isengard.messageprimitives.IRawMethodHandler;

public interface IRawMessagePipeData extends IMessagePipeData, IRawMethodHandler
{ }
