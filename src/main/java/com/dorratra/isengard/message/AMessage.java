package com.dorratra.isengard.message;

import com.dorratra.isengard.postoffice.Address;
import com.dorratra.isengard.postoffice.PostOfficeSpecifier;
import com.dorratra.isengard.postofficehub.link.v1.IsengardObjectInputStream;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Base class for all Isengard messages.
 * <p>
 * Specifies the format of the message header: the source address, the message flags and the sequence number.
 * The flags mark a message as low latency, to be delivered directly by the hub, to be delivered even if closed,
 * or to be traced.
 */
public abstract class AMessage implements Externalizable
{
   /** The default source address, used until a real one is set or read */
   private static final Address sUnknownAddress = new Address(new PostOfficeSpecifier("Unknown", "Unknown"), -1);
   /** The message flag mask for the low latency bits */
   private static final int     kLatencyMask = 0x1;
   /**
    * Each flag is a separate bit, so each can be set or cleared alone. All of them fit in the
    * short that goes on the wire.
    */
   private static final int     kHubShouldDirectDeliver = 0x2;
   private static final int     kDeliverEvenIfClosed = 0x4;
   private static final int     kTraceMessage = 0x8;

   /**
    * Travels as a 16-bit short after the flags. It is only ever set by callers and is never
    * incremented here.
    */
   private short                fSequenceNumber;
   /**
    * Kept as a short because it is written as one. Compound |= and &= narrow the int masks back to
    * short.
    */
   private short                fFlags;
   /** The address of the message. */
   private Address 	        fSourceAddress = sUnknownAddress;
   /** the computer from which this message came from */
   private transient String     fRemoteHost = "{Unknown}";
   
   /**
    * Constructs the message with the default parameters.
    */
   public AMessage()
   {
      fFlags = 0;
   }

   /**
    * Getter method for the source address
    * @return the address of the source of the message.
    */
   public final Address getSourceAddress()
   {
      return fSourceAddress;
   }

   /**
    * Setter for the source address.
    * @param source the source address
    */
   public final void setSourceAddress(final Address source)
   {
      // A null source makes writeAMessage throw NullPointerException.
      fSourceAddress = source;

   }

   /**
    * Sets the boolean indicating if the message is a low latency message
    */
   public final void setLowLatency()
   {
      // No method here clears this bit once it is set.
      fFlags |= kLatencyMask;
   }

   /**
    * Getter method used to determine if the message is a low latency message
    * @return <code>true</code> if the message is low latency, <code>false</code> otherwise
    */
   public final boolean getLowLatency()
   {
      if ((fFlags & kLatencyMask) != 0)
         return true;
      else
         return false;
   }

   /**
    * Like low latency, the trace bit can be set but not cleared here.
    */
   public final void setShouldTrace()
   {
      fFlags |= kTraceMessage;
   }

   public final boolean getShouldTrace()
   {
      if ((fFlags & kTraceMessage) != 0)
         return true;
      else
         return false;
   }
   
   /**
    * Getter for the flag that indicates whether the hub should deliver this message directly.
    * @return <code>true</code> if the hub should deliver this message directly, <code>false</code> otherwise.
    */
   public final boolean getHubShouldDirectDeliver()
   {
      if ((fFlags & kHubShouldDirectDeliver) != 0)
         return true;
      else
         return false;
   }

   /**
    * Sets the flag that indicates whether or not the hub should deliver this message directly.
    * @param directDeliver <code>true</code> if this message should be delivered directly by the hub, <code>false</code> otherwise.
    */
   public final void setHubShouldDirectDeliver(final boolean directDeliver)
   {
      if (directDeliver)
         fFlags |= kHubShouldDirectDeliver;
      else
         fFlags &= (~kHubShouldDirectDeliver);
   }

   public final void setDeliverIfClosed(final boolean deliverIfClosed)
   {
      if (deliverIfClosed)
         fFlags |= kDeliverEvenIfClosed;
      else
         fFlags &= (~kDeliverEvenIfClosed);
   }

   public final boolean isDeliverIfClosed()
   {
      if ((fFlags & kDeliverEvenIfClosed) != 0)
         return true;
      else
         return false;
   }

   /**
    * Not part of the wire format. A received message keeps "{Unknown}" until the receiving side
    * sets this.
    */
   public void setRemoteHost(final String remoteHost)
   {
      fRemoteHost = remoteHost;
   }

   public String getRemoteHost()
   {
      return fRemoteHost;
   }
   
   public void setSequenceNumber(final short sequenceNumber)
   {
      fSequenceNumber = sequenceNumber;
   }
   
   public short getSequenceNumber()
   {
      return fSequenceNumber;
   }
   
   /**
    * Method used to generate the generic portion of the message for toString.
    * @return the string representation of the generic portion of the message
    */
   public String toString()
   {
      // Subclasses build their own text on top of this prefix via super.toString().
      return new StringBuffer(" UnknownMessageType: {").append(getClass().getName()).append("}").toString();
   }

   /**
    * Method used to generate a string that shows the source and destination addresses followed by the message itself.
    * @param destination the address the message is being sent to.
    * @return the string representation of the entire message header + message subclass
    */
   public String toString(final Address destination)
   {
      return new StringBuffer("[").append(fSourceAddress).append(" -> ").append(destination).append("] ").append(toString()).toString();
   }


   /**
    * Utility method used for writing out the message header.  Designed for subclasses to call from their custom write out method.
    * @param out the output stream that this message is being written out to
    * @exception IOException thrown if there is an error writing out the message header
    */
   protected final void writeAMessage(final ObjectOutput out)
      throws IOException
   {
      // Header order is address, flags, sequence number. readAMessage must read them back in
      // exactly this order.
      fSourceAddress.writeExternal(out);
      out.writeShort(fFlags);
      out.writeShort(fSequenceNumber);
   }

   /**
    * Utility method used for reading the message header.  Designed for subclasses to call from their custom read method.
    * @param in the input stream for which this message is being read from
    * @exception IOException thrown if there is an error reading in the message header
    * @exception ClassNotFoundException thrown if the class handling the message header was not found
    */
   protected final void readAMessage(final ObjectInput in)
      throws IOException, ClassNotFoundException
   {
      // A fresh Address is read into, so the shared default sUnknownAddress is never overwritten.
      fSourceAddress = new Address();
      fSourceAddress.readExternal(in);
      // Only Isengard streams record the source address. Other ObjectInput types skip this step.
      if (in instanceof IsengardObjectInputStream)
         ((IsengardObjectInputStream)in).setLastMessageSourceAddress(fSourceAddress);
      fFlags = in.readShort();
      fSequenceNumber = in.readShort();
   }

   /**
    * Externalization method.
    * @param out the output stream for which this message is being written to
    * @exception IOException thrown if there is an error writing the message header
    */
   public void writeExternal(final ObjectOutput out)
      throws IOException
  {
      writeAMessage(out);
   }

   /** Externalization method.
    * @param in the input stream for which this message is being read from
    * @exception IOException thrown if there is an error reading in the message header
    * @exception ClassNotFoundException thrown if the class handling the message header was not found
    */
   public void readExternal(final ObjectInput in)
      throws IOException, ClassNotFoundException
   {
      readAMessage(in);
   }
}
