package com.dorratra.isengard.postoffice;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Addresses are used to locate the source and destination of messages. The
 * <code>Address</code> consists of a {@link PostOfficeSpecifier} and a mailbox
 * number.
 * <p><code>Address</code>es are included in all messages to determine where
 * the receipt, rejection or exception notifications should be sent. In
 * addition, the sender of a message should take care to set a source
 * <code>Address</code>.
 */
public final class Address implements Externalizable {
   /**
    * One-entry group list holding "*", ready to pass to setGroupAccess.
    */
   public static final String[] kAllGroupsHaveAccess = {"*"};

   private static final long serialVersionUID = -2721344172890934646L;
   // The postOffice for this address.
   private PostOfficeSpecifier fPostOffice;

   // The mail number at the given postOffice
   private int fMailboxNumber;

   // The group to which this address belongs.
   private String[] fGroupAccess;

   /**
    * An optional object that may be used to assist in the delivery of a message
    * to the ultimate destination. For example, the transmitter of a message
    * may need to determine which channel that a message should be sent out on.
    * This object should NOT be sent to hubs, but should be discarded at some
    * point as the message works its way out to the destination.
    */
   private transient Object fHandler;

   /**
    * For {@link java.io.Externalizable}
    */
   public Address() {
   }


  /**
   * Constructs an address specific to a {@link PostOfficeHub}.
   */
  public Address(PostOfficeHub hub) {
    // A hub's address is always mailbox 0, on a specifier made from the hub name with "Hub" as the
    // second argument.
    fPostOffice = new PostOfficeSpecifier(hub.getHubName(), "Hub");
    fMailboxNumber = 0;
  }

   /**
    * Constructs an address from the specified parameters. This constructor is
    * primarily intended for use by the <code>Address</code> creation
    * mechanisms rather then directly by the developer.
    *
    * @param postOffice
    * @param mailboxNumber
    */
   public Address(PostOfficeSpecifier postOffice, int mailboxNumber) {
      fPostOffice = postOffice;
      fMailboxNumber = mailboxNumber;
   }


   /**
    * Set the group for this address resource
    */
   public void setGroupAccess(String[] groupAccess) {
      // Keeps the caller's array as is, so later changes to that array show through here and
      // through getGroupAccess.
      fGroupAccess = groupAccess;
   }


   /**
    * Get the groups that may see this address
    */
   public String[] getGroupAccess() {
      return fGroupAccess;
   }

   /**
    * @return Returns the mailbox number for this address.
    */
   public final int getMailboxNumber() {
      return fMailboxNumber;
   }

   /**
    * @return Returns the PostOffice for this address.
    */
   public final PostOfficeSpecifier getPostOffice() {
      return fPostOffice;
   }

   /**
    * A user-friendly string representation of the address. This string does NOT
    * include the group information.
    */
   public String toString() {
      // Gives "<post office>:<mailbox>", for example a specifier printing as "po1" with mailbox 7
      // gives "po1:7".
      return new StringBuffer(fPostOffice.toString()).append(
            ":").append(fMailboxNumber).toString();
   }

   /**
    * Writes the object to the specified output stream.
    *
    * @param out The output stream to write to.
    * @throws IOException When the output stream cannot be written to.
    */
   public final void writeExternal(ObjectOutput out) throws IOException {
      // Written in the order post office, mailbox number, group list, and readExternal must read
      // in the same order. The handler is transient and is never written.
      out.writeObject(fPostOffice);
      out.writeInt(fMailboxNumber);
      out.writeObject(fGroupAccess);
   }


   /**
    * Reads the object from the specified input stream
    *
    * @param in The input stream to read from.
    * @throws IOException If the input stream cannot be read from.
    * @throws ClassNotFoundException If the class cannot be found and created.
    */
   public final void readExternal(ObjectInput in) throws IOException,
         ClassNotFoundException {
      // Same order as writeExternal. After reading, the handler is always null.
      fPostOffice = (PostOfficeSpecifier) in.readObject();
      fMailboxNumber = in.readInt();
      fGroupAccess = (String[]) in.readObject();

   }

   /**
    * Overrides <code>Object.equals(Object obj)</code>.
    * @param obj
    * @return Returns <code>true</code> if the object is equal to the current
    * object.
    */
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (!(obj instanceof Address)) {
         return false;
      }

      Address addressObj = (Address) obj;

      // Equality looks only at post office and mailbox number. Group access and the handler are
      // ignored.
      if (addressObj.fPostOffice.equals(fPostOffice) &&
          addressObj.fMailboxNumber == fMailboxNumber) {
         return true;
      } else {
         return false;
      }
   }

   /* (non-Javadoc)
    * @see java.lang.Object#hashCode()
    */
   public int hashCode() {
     // Uses the same two fields as equals, so equal addresses hash alike. For example, a specifier
     // hash of 12 with mailbox 5 gives 12 ^ 5 = 9.
     return fPostOffice.hashCode() ^ fMailboxNumber;
   }


  /**
   * @return Returns the current handler object.
   */
  public final Object getInvocationHandler() {
    // The handler is transient, so it is not serialized and plays no part in equals or hashCode.
    return fHandler;
  }

  /**
   * Assign an object to assist in the delivery of messages.
   */
  public final void setInvocationHandler(Object invocationHandler) {
    fHandler = invocationHandler;
  }


}
