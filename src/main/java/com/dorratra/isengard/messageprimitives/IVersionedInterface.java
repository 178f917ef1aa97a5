package com.dorratra.isengard.messageprimitives;

/**
 * Interface used by an Isengard invocation handler to support older versions of interfaces.
 */
public interface IVersionedInterface
{
   /**
    * Name of the field expected to hold an interface's version number.
    */
   public static final String kVersionNameField = "kInterfaceVersion";
   /**
    * Returns the object that handles calls made with an older interface version.
    * @param version the interface version of the call
    * @return the handler for that interface version
    */
   public Object getOldVersionHandler(final int version)
      throws ConnectionException;
}
