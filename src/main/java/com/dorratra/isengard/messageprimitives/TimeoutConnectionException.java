/*
 * ConnectionException subtype for timeouts, so callers can catch them apart from other connection
 * failures; each constructor passes its arguments straight to the matching superclass one.
 */
package com.dorratra.isengard.messageprimitives;

public class TimeoutConnectionException extends ConnectionException
{
        private static final long serialVersionUID = 7823895575904509575L;
        
        public TimeoutConnectionException()
        { }

        public TimeoutConnectionException(String message)
        {
                super(message);
        }

        public TimeoutConnectionException(Throwable t)
        {
                super(t);
        }

        public TimeoutConnectionException(String message, Throwable t)
        {
                super(message, t);
        }
}
