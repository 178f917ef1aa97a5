/*
 * Sends a method call whose parameter array travels as one compressed byte array. It overrides the
 * two parameter hooks that MethodCallMessage calls, so the header, interface version and method
 * are written just as in the base class. Both ends must use this class, because the reading hook
 * casts the object it reads to byte[].
 */
package com.dorratra.isengard.messageprimitives;

import com.dorratra.isengard.postofficehub.link.v1.IsengardObjectInputStream;
import com.dorratra.isengard.postofficehub.link.v1.IsengardObjectOutputStream;
import com.dorratra.isengard.util.SerializationUtils;

import java.io.IOException;
import java.lang.reflect.Method;

/**
 * Method call variant for compressed params to remote invocations
 */
public class CompressedMethodCallMessage extends MethodCallMessage
{
   private static final long serialVersionUID = -4190349184669369276L;
   public CompressedMethodCallMessage()
   { super(); }
   public CompressedMethodCallMessage(final Method method, final int interfaceVersion, final Object[] params)
   { super(method, interfaceVersion, params); }

   protected Object getParamsForWriting(final IsengardObjectOutputStream out, final Object[] params)
      throws IOException
   {
      // Returning a byte[] lets MethodCallMessage.writeExternal drop the byte-array class from the
      // stream's cache when it was cached only during this call.
      return SerializationUtils.serializeObjectToCompressedByteArray(out, params);
   }

   protected Object[] getParamsForReading(final IsengardObjectInputStream in, final Object params)
      throws IOException, ClassNotFoundException
   {
      return (Object[])SerializationUtils.getCompressedSerializedObjectFromByteArray(in, (byte[])params);
   }
}
