package com.dorratra.isengard.messageprimitives;

import com.dorratra.isengard.message.AMessage;
import com.dorratra.isengard.postofficehub.link.v1.IsengardObjectInputStream;
import com.dorratra.isengard.postofficehub.link.v1.IsengardObjectOutputStream;
import com.dorratra.wilyassert.Assertion;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.Method;

/**
 * Method call message used to invoke methods on the remote side.
 <p>
 */
public class MethodCallMessage extends AMessage
{
   /**
    * Fixed UID; the field layout is handled by writeExternal and readExternal.
    */
   private static final long serialVersionUID = -7453473739997317730L;
   /** The method for this call */
   private Method 	     fMethod;
   /** The interface version expected for this method call */
   private int               fInterfaceVersion;
   /** The parameters for the call */
   private Object 	     fParams[];
   /** The method name, set when the method could not be resolved for the sent interface version */
   transient String          fMethodName;

   /**
    * Method call message that invokes a method on the remote side
    */
   public MethodCallMessage()
   {
      // Used when the message is read back; readExternal then fills the fields.
      super();
   }
   public MethodCallMessage(final Method method, final int interfaceVersion, final Object[] params)
   {
      fMethod = method;
      fInterfaceVersion = interfaceVersion;
      fParams = params;
   }

   /**
    * Method used to generate the string representation of the method call.
    * @return the class name, method, interface version and parameters of this call
    */
   public String toString()
   {
      // Example: params {"a", null} give [a, null]; null params give [].
      String values = "[";

      if (fParams == null)
      {}
      else
      {
         for (int ii = 0; ii < fParams.length; ii++)
         {
            if (fParams[ii] == null)
               values += "null";
            else
               values += fParams[ii].toString();

            if (ii < fParams.length - 1)
               values += ", ";
         }
      }
      values += "]";

      // When the method could not be resolved, the name kept from reading is shown instead.
      return new StringBuffer(getClass().getName()).append(": {").append(fMethod == null ? fMethodName : fMethod.getDeclaringClass().getName() + "." + fMethod.getName()).append(", v").append(fInterfaceVersion).append(", ").append(values).append("}").toString();
   }

   /**
    * Filled lazily with the class of byte[].
    */
   static Class byteArrayClass;
   /**
    * Externalization method.
    * @param pOut the output stream for which this message is being written to
    * @exception IOException thrown if there is an error writing the message
    */
   public void writeExternal(final ObjectOutput pOut)
      throws IOException
   {
       super.writeExternal(pOut);
       // Works only with an IsengardObjectOutputStream; any other ObjectOutput throws
       // ClassCastException.
       final IsengardObjectOutputStream out = (IsengardObjectOutputStream)pOut;
       // Write order is version, method, params; readExternal reads in the same order, so change
       // both together.
       out.writeInt  (fInterfaceVersion);
       out.writeMethod(fMethod);
       boolean hadCachedByteArray;
          Class arrayClass = byteArrayClass;
          if (arrayClass == null)
          {
             try
             {
                arrayClass = Class.forName("[B");
             }
             catch (final ClassNotFoundException e)
             {
                throw new NoClassDefFoundError(e.getMessage());
             }
             byteArrayClass = arrayClass;
          }

          // Records whether the byte[] class was cached before the params are converted.
          hadCachedByteArray = out.isCached(arrayClass);
      // Subclasses may turn the params into another object, such as a byte[]. The base class
      // passes the array through unchanged.
      final Object params = getParamsForWriting(out, fParams);
      // a byte array class cached only while writing the params is removed from the cache again
      if (!hadCachedByteArray && (params instanceof byte[]))
      {
          Class arrayClassCheck = byteArrayClass;
          if (arrayClassCheck == null)
          {
             try
             {
                arrayClassCheck = Class.forName("[B");
             }
             catch (final ClassNotFoundException e)
             {
                throw new NoClassDefFoundError(e.getMessage());
             }
             byteArrayClass = arrayClassCheck;
          }

         if (out.isCached(arrayClassCheck))
         {
            Class arrayClassRemove = byteArrayClass;
            if (arrayClassRemove == null)
            {
               try
               {
                  arrayClassRemove = Class.forName("[B");
               }
               catch (final ClassNotFoundException e)
               {
                  throw new NoClassDefFoundError(e.getMessage());
               }
               byteArrayClass = arrayClassRemove;
            }
            out.removeCache(arrayClassRemove);
         }
      }

      out.writeObject(params);
   }

   /**
    * Override together with getParamsForReading, which must undo whatever this produces.
    */
   protected Object getParamsForWriting(final IsengardObjectOutputStream out,
                                        final Object[] params)
      throws IOException
   {
      return params;
   }
   protected Object[] getParamsForReading(final IsengardObjectInputStream in,
                                          final Object params)
      throws IOException, ClassNotFoundException
   {
      // The base class expects an Object[]; anything else throws ClassCastException.
      return (Object[])params;
   }

   /**
    * Externalization method.
    * @param pIn the input stream for which this message is being read from
    * @exception IOException thrown if there is an error reading in the message
    * @exception ClassNotFoundException thrown if a class needed to read the message was not found
    */
   public void readExternal(final ObjectInput pIn)
      throws IOException, ClassNotFoundException
   {
      super.readExternal(pIn);
      // Needs an IsengardObjectInputStream, as writeExternal does.
      final IsengardObjectInputStream in = (IsengardObjectInputStream)pIn;
      try
      {
         fInterfaceVersion = in.readInt();
         // The version is read first because the method is resolved for that version.
         fMethod = in.readMethod(fInterfaceVersion);
         Assertion.wilyAssert(fMethod != null);
      }
      catch (final InterfaceVersionException e)
      {
         // The message is still read: version and method name come from the exception and the
         // method stays null. The params below are read either way.
         fInterfaceVersion = e.getVersion();
         fMethod = null;
         fMethodName = e.getMethodName();
      }

      final Object params = in.readObject();
      fParams = getParamsForReading(in, params);
   }

   /**
    * Getter method, returns the method for this message
    * @return the method contained in the message
    */
   public Method getMethod()
   {
      return fMethod;
   }

   /**
    * Getters method, returns the parameters for this message
    * @return the params contained within the method
    */
   public Object[] getParams()
   {
      return fParams;
   }

   public int getInterfaceVersion()
   {
      return fInterfaceVersion;
   }

   public String getMethodName()
   {
      return fMethodName;
   }

}
