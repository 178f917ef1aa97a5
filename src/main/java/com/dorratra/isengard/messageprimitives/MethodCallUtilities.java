package com.dorratra.isengard.messageprimitives;

import com.dorratra.isengard.IsengardError;
import com.dorratra.util.exception.UnexpectedExceptionError;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.MessageFormat;

/**
 * Utilities class that assists in generic method calls.
 */
public class MethodCallUtilities
{
   /** is enabled logging for remote calls */
   private static final boolean sLog = Boolean.getBoolean("log.remotecalls");
   /** Object used to synch log events */
   private static final Object  sLogLock = new Object();

   /**
    * Calls a method on an object using a MethodCallMessage.
    * @param callHandler the object that handles the call
    * @param message the message representing a method call
    * @return the result of the method call
    */
   public static Object callInterface(final Object callHandler, final MethodCallMessage message)
      throws Throwable
   {
      return callInterface(callHandler, message.getMethod(), message.getMethodName(), message.getInterfaceVersion(), message.getParams());
   }


   private static void log(final Method method,
                           final String methodName,
                           final Object[] params)
   {
      // Holds the lock so the pieces of one call's line are not mixed with another thread's
      // output.
      synchronized (sLogLock)
      {
         System.out.print("Calling ");
         System.out.print(method == null ? methodName : method.getDeclaringClass().getName() + "." + method.getName());
         System.out.print("(");
         if (params != null)
         {
            for (int ii = 0; ii < params.length; ii++)
            {
               System.out.print("[" + params[ii] + "]");
               if (ii < params.length - 1)
                  System.out.print(", ");
            }
         }
         System.out.println(")");
      }
   }

   /**
    * Calls a method on an object.  Raw method handlers get the call directly, other objects get it by reflection;
    * if the arguments don't fit the method, the call is delivered to the handler for the old interface version.
    * @param callHandler the object that handles the call
    * @param method the method to invoke
    * @param methodName the name of the method, used for old interface versions
    * @param version the version of the interface to invoke - if nonversioned, use 1
    * @param params the parameters of the call
    * @return the result of the method call
    */
   public static Object callInterface(final Object callHandler, final Method method, final String methodName, final int version, final Object[] params)
         throws Throwable
   {
      if (sLog)
      {
         log(method, methodName, params);
      }

      try
      {
         // A raw handler gets every call, even one with a null method. A null method means
         // unresolved, so it goes by name to the old version handler.
         if (callHandler instanceof IRawMethodHandler)
            return (((IRawMethodHandler)callHandler).rawMethodHandler(method, version, params));
         else if (method == null)
            return deliverToOldInterface(callHandler, methodName, version, params);
         else
         {
            // Lets methods declared in non-public classes be invoked.
            method.setAccessible(true);
   	    return method.invoke(callHandler, params);
         }
      }
      catch (final InvocationTargetException e)
      {
         // unwrap the exception thrown by the called method
         throw (e.getTargetException());
      }
      catch (final IllegalArgumentException e)
      {
         // Arguments that do not fit the method, or a handler that is not an instance of its
         // class, fall back to delivery by name. An IllegalArgumentException thrown by
         // rawMethodHandler lands here too.
         return deliverToOldInterface(callHandler, methodName, version, params);
      }
      catch (final IllegalAccessException e)
      {
         // Only the reflective call throws this, so method is not null here.
         throw new UnexpectedExceptionError(new StringBuffer("The method ").append(method).append(" of class ").append(method.getDeclaringClass()).append(" is not accessible for message delivery.").toString(), e);
      }
      catch (final Error e)
      {
         // Errors thrown inside an invoked method arrive wrapped in InvocationTargetException. So
         // only errors from the raw handler or the invocation machinery reach here.
         throw new IsengardError(new StringBuffer("Error while invoking method ").append(method == null ? methodName : method + " of class " + method.getDeclaringClass()).toString(), e);
      }
   }

   /**
    * The handler must implement IVersionedInterface; otherwise the ClassCastException becomes an
    * UnexpectedExceptionError.
    */
   private static Object deliverToOldInterface(final Object callHandler, final String methodName, final int version, final Object[] params)
      throws Throwable
   {
      try
      {
         final IVersionedInterface versionedInterface = (IVersionedInterface)callHandler;
         final Object deliveryObject = versionedInterface.getOldVersionHandler(version);
         // the parameter classes of the call are not known, so each public method of that name and arity is tried
         final Method methods[] = deliveryObject.getClass().getMethods();
         for (int ii = 0; ii < methods.length; ii++)
         {
            // Null params count as zero arguments.
            if (methods[ii].getName().equals(methodName) && methods[ii].getParameterTypes().length == (params == null ? 0 : params.length))
            {
               try
               {
                  methods[ii].setAccessible(true);
                  // The first method that accepts the arguments wins; the order of getMethods is
                  // unspecified.
                  return methods[ii].invoke(deliveryObject, params);
               }
               catch (final IllegalArgumentException e)
               {
                  // the arguments fit another method of that name
               }
            }
         }
         // Caught below and wrapped in UnexpectedExceptionError, like any other failure in the
         // lookup.
         throw new NoSuchMethodException(methodName);
      }
      catch (final InvocationTargetException e)
      {
         // unwrap the exception thrown by the called method
         throw (e.getTargetException());
      }
      catch (final ClassCastException e)
      {
         throw new UnexpectedExceptionError(MessageFormat.format("Unable to deliver message {0} to the invocation handler {1}, probably because of a versioning problem", methodName, callHandler.getClass().getName()), e);
      }
      catch (final Throwable e)
      {
         throw new UnexpectedExceptionError(e);
      }
   }
}
