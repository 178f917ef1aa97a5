/*
 * Carries a method result that is serialized and compressed through SerializationUtils, then
 * written as a length-prefixed block of bytes after the standard message header. Both methods cast
 * the stream to the Isengard stream types, so any other ObjectOutput or ObjectInput fails with
 * ClassCastException.
 */
package com.dorratra.isengard.messageprimitives;

import com.dorratra.isengard.postofficehub.link.v1.IsengardObjectInputStream;
import com.dorratra.isengard.postofficehub.link.v1.IsengardObjectOutputStream;
import com.dorratra.isengard.util.SerializationUtils;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Compressed byte array output for remote calls
 */
public final class CompressedMethodResultMessage extends MethodResultMessage
{
   private static final long serialVersionUID = 3956825270833352860L;
   public CompressedMethodResultMessage()
   { super(); }
   public CompressedMethodResultMessage(final Object result)
   { super(result); }

   public String toString()
   {
     return new StringBuffer("CompressedMethodResultMessage: {").append(fResult).append("}").toString();
   }

   public void writeExternal(final ObjectOutput out)
      throws IOException
   {
      // The header is written first because readExternal reads it first, so the order of steps in
      // the two methods must match.
      writeAMessage(out);
      byte[] outputBytes = SerializationUtils.serializeObjectToCompressedByteArray((IsengardObjectOutputStream)out, fResult);
      // The length prefix lets the reader allocate an exact buffer, and readFully then waits until
      // that many bytes have arrived.
      out.writeInt(outputBytes.length);
      out.write(outputBytes);
  }

   public void readExternal(final ObjectInput in)
      throws IOException, ClassNotFoundException
   {
      readAMessage(in);
      int dataLen = in.readInt();
      byte[] inData = new byte[dataLen];
      in.readFully(inData);
      fResult = SerializationUtils.getCompressedSerializedObjectFromByteArray((IsengardObjectInputStream)in, inData);
   }
}
