package com.dorratra.isengard.messageprimitives.pipe;

/**
 * A pipe's method handler implements this to be told when the local endpoint closes, whether this
 * side or the peer started it.
 */
public interface IMessagePipeNotification
{
        // Called when the client on the otherside of the pipe is closed.
        public void pipeClosed();
}
