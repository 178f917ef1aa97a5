package com.dorratra.isengard.messageprimitives.stream;

/**
 * Interface implemented by all streams subscriptions.
 */

public interface IMessageStream
{
}
