package com.dorratra.isengard.messageprimitives;

import java.lang.reflect.Method;

/**
 * Interface for call handlers that handle method calls themselves instead of having them invoked by reflection.
 */
public interface IRawMethodHandler
{
   /**
    * Handles a method call.
    * @param method the actual method being requested by the caller
    * @param version the interface version of the call
    * @param pParams the array of parameters to be passed to this method
    * @return the result of the method call
    */
   public Object rawMethodHandler(final Method method, final int version, final Object[] pParams)
      throws ConnectionException, Throwable;
}
