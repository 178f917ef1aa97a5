/*
 * Empty marker type required of pipe interfaces and of the handlers that take their calls.
 */
package com.dorratra.isengard.messageprimitives.pipe;

public interface IMessagePipeData
{ }
