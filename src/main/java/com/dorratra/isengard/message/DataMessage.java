package com.dorratra.isengard.message;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Simple message that carries an object around.
 * <p>
 * The data object is written to and read from the stream as an object after the message header.
 */
public class DataMessage extends AMessage
{
   private static final long serialVersionUID = 734193391583330195L;

   /** the data for this message */
   private Object 	fData;

   /**
    * Public no-arg constructor needed so Externalizable can recreate the message before
    * readExternal.
    */
   public DataMessage()
   {
      super();
   }

   /**
    * Constructs a data message
    * @param data the data of the message
    */
   public DataMessage(final Object data)
   {
      fData = data;
   }
   
   /**
    * getter used to return the data for this message.
    * @return the data used by this message
    */
   public Object getData()
   {
      return fData;
   }

   public boolean equals(Object obj)
   {
      if (obj == this)
         return true;

      if (!(obj instanceof DataMessage))
         return false;

      DataMessage message = (DataMessage) obj;
      // Two null payloads are equal.
      if (message.getData() == null)
      {
         if (getData() == null)
            return true;
         else
            return false;
      }
      // Otherwise equality is whatever the data object's own equals decides.
      return message.getData().equals(getData());
   }

   public int hashCode()
   {
      int result = 17;
      // A null payload hashes to 37*17 = 629. Otherwise the data's own hashCode feeds in,
      // consistent with equals.
      result = 37*result + (getData() == null ? 0 : getData().hashCode());
      return result;
   }
   
   public String toString()
   {
      return new StringBuffer(super.toString()).append(" DataMessage: {").append(fData).append("}").toString();
   }

   /**
    * Externalization method.
    * @param out the output stream for which this message is being written to
    * @exception IOException thrown if there is an error writing the message
    */
   public void writeExternal(final ObjectOutput out)
      throws IOException
   {
      super.writeExternal(out);
      // The payload follows the header, matching the read order in readExternal.
      out.writeObject(fData);
   }

   /** Externalization method.
    * @param in the input stream for which this message is being read from
    * @exception IOException thrown if there is an error reading in the message
    * @exception ClassNotFoundException thrown if the class of the data was not found
    */
   public void readExternal(final ObjectInput in)
      throws IOException, ClassNotFoundException
   {
      super.readExternal(in);
      fData = in.readObject();
   }
}
