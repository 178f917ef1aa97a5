package com.dorratra.isengard.message;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Message class that carries unchecked throwables.
 * <p>
 * The implementation of the unchecked throwable message is similar to the CheckedThrowableMessage.
 */
public class UncheckedThrowableMessage extends AMessage
{
   /**
    * Same wire layout and equality rules as CheckedThrowableMessage, differing only in class.
    */
   private static final long serialVersionUID = 6288274189387182709L;
   
   
   /** the throwable for this message */
   private Throwable 	     fThrowable;

   /**
    * Public no-arg constructor needed so Externalizable can recreate the message before
    * readExternal.
    */
   public UncheckedThrowableMessage()
   {
      super();
   }

   /**
    * Constructs an unchecked throwable message
    * @param throwable the throwable that is supposed to be sent
    */
   public UncheckedThrowableMessage(final Throwable throwable)
   {
      fThrowable = throwable;
   }
   
   /**
    * getter used to return the throwable for this message.
    * @return the throwable from this message
    */
   public Throwable getThrowable()
   {
      return fThrowable;
   }

   public boolean equals(Object obj)
   {
      if (obj == this)
         return true;

      if (!(obj instanceof UncheckedThrowableMessage))
         return false;

      UncheckedThrowableMessage message = (UncheckedThrowableMessage) obj;
      // Two null throwables are equal. A null and a non-null throwable are not.
      if (message.getThrowable() == null)
      {
         if (getThrowable() == null)
            return true;
         else
            return false;
      }
      if (getThrowable() == null)
         return false;
      // Throwables are compared by toString, so separate instances with the same class and message
      // are equal.
      return message.getThrowable().toString().equals(getThrowable().toString());
   }

   public int hashCode()
   {
      int result = 17;
      // Consistent with equals through toString. A null throwable gives 37*17 = 629.
      result = 37*result + (getThrowable() == null ? 0 : getThrowable().toString().hashCode());
      return result;
   }
   
   public String toString()
   {
      return new StringBuffer(super.toString()).append(" UnCheckedThrowableMessage: {").append(fThrowable).append("}").toString();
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
      // Written after the header. readExternal must read in the same order.
      out.writeObject(fThrowable);
   }

   /** Externalization method.
    * @param in the input stream for which this message is being read from
    * @exception IOException thrown if there is an error reading in the message
    * @exception ClassNotFoundException thrown if the class of the throwable was not found
    */
   public void readExternal(final ObjectInput in)
      throws IOException, ClassNotFoundException
   {
      super.readExternal(in);
      // Throws ClassCastException if the stream holds a non-Throwable here.
      fThrowable = (Throwable)in.readObject();
   }
}
