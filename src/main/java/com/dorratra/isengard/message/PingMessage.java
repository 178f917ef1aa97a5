package com.dorratra.isengard.message;

/**
 * Control message used to test the connection to a postoffice.
 */
public class PingMessage extends AControlMessage
{
   private static final long serialVersionUID = 7589781676667516187L;

   /**
    * Carries only the header. Low latency comes from AControlMessage.
    */
   public PingMessage()
   {}

   public String toString()
   {
      return new StringBuffer(super.toString()).append("[PingMessage]").toString();
   }
}
