package com.dorratra.isengard.message;

/**
 * Base class for control messages.  Automatically sets the low latency flag.
 */
public abstract class AControlMessage extends AMessage
{
   public AControlMessage()
   {
      super();
      // Every control message is low latency without the subclass setting it.
      setLowLatency();
   }
}
