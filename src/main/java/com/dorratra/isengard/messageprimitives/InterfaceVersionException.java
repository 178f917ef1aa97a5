/*
 * Holds the name of a method and an interface version. MethodCallMessage.readExternal catches this
 * exception and copies both values into the message when the method cannot be resolved.
 */
package com.dorratra.isengard.messageprimitives;

public class InterfaceVersionException extends Exception
{
   private static final long serialVersionUID = -5030566351535559799L;

   private final String fMethodName;
   private final int fVersion;

   public InterfaceVersionException(final String methodName, final int version)
   {
      fMethodName = methodName;
      fVersion = version;
   }
   public String getMethodName()
   {
      return fMethodName;
   }

   public int getVersion()
   {
      return fVersion;
   }
}
