package com.dorratra.isengard.messageprimitives;

import java.lang.reflect.Method;

/**
 * Error thrown if a method is not found in a class.
 */
public class MethodNotFoundError extends Error
{
   private static final long serialVersionUID = -8516439018909119147L;

   /**
    * An Error, so it is unchecked. The message names both the method and the class.
    */
   public MethodNotFoundError(final Method m, final Class clazz)
   {
      super(new StringBuffer("Method ").append(m).append(" not found in class ").append(clazz).toString());
   }
}
