package com.dorratra.isengard.message;

import com.dorratra.isengard.messageprimitives.ConnectionException;

/**
 * Exception thrown if a message cannot be delivered.
 */

public class MessageUndeliverableException extends ConnectionException
{
   /**
    * As a ConnectionException subclass, this is caught by any handler for ConnectionException.
    */
   private static final long serialVersionUID = 4007470063223893130L;

    /** Constructs the exception without a message.
    */
   public MessageUndeliverableException()
   {}

   /**
    * Constructs the exception with a basic message string
    * @param message a string that describes the cause of the exception.
    */
   public MessageUndeliverableException(final String message)
   {
      super(message);
   }

   /**
    * Constructs the exception with a basic message string and a base exception
    * @param message a string that describes the cause of the exception.
    * @param t the base exception that caused this exception
    */
   public MessageUndeliverableException(final String message, final Throwable t)
   {
      // Keeps the underlying cause, so the original failure stays visible in the chain.
      super(message, t);
   }
}
