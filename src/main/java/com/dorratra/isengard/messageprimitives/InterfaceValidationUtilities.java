package com.dorratra.isengard.messageprimitives;

import java.lang.reflect.Method;

/**
 * Utilities used to validate an Isengard interface
 */
public class InterfaceValidationUtilities
{
   /**
    * Loaded lazily and unsynchronized. Concurrent first callers may each load it, but they get the
    * same Class.
    */
   static Class connectionExceptionClass;

   /**
    * Checks that a class implements the base class and that each of its methods throws ConnectionException.
    * @param clazzToValidate the class to be validated
    * @param baseClass the base class that the class must implement
    * @exception InvalidIsengardInterface thrown if the class
    *                                     doesn't meet these requirements
    */
   public static void validateInterface(final Class clazzToValidate, final Class baseClass)
      throws InvalidIsengardInterface
   {
      if (!baseClass.isAssignableFrom(clazzToValidate))
         throw new InvalidIsengardInterface(new StringBuffer("The class ").append(clazzToValidate).append(" must implement ").append(baseClass).toString());

      // getMethods includes inherited public methods, so every one of them must pass the check.
      final Method methods[] = clazzToValidate.getMethods();
      for (int ii = 0; ii < methods.length; ii++)
      {
         final Class exceptionClass[] = methods[ii].getExceptionTypes();
         boolean throwsException = false;
         for (int jj = 0; jj < exceptionClass.length; jj++)
         {
            final Class exceptionType = exceptionClass[jj];
            Class cachedClass = connectionExceptionClass;
            if (cachedClass == null)
            {
               try
               {
                  cachedClass = Class.forName("com.dorratra.isengard.messageprimitives.ConnectionException");
               }
               catch (final ClassNotFoundException e)
               {
                  // Rethrown as an Error, so InvalidIsengardInterface stays the only checked
                  // exception.
                  throw new NoClassDefFoundError(e.getMessage());
               }
               connectionExceptionClass = cachedClass;
            }

            // Exact class match. A method that declares only Exception or a ConnectionException
            // subclass fails validation.
            if (exceptionType == cachedClass)
            {
               throwsException = true;
               break;
            }
         }

         if (!throwsException)
            throw new InvalidIsengardInterface(new StringBuffer("The method ").append(methods[ii]).append(" of class ").append(clazzToValidate).append(" must throw ConnectionException").toString());
      }
   }
}
