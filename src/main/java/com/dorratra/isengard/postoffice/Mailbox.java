package com.dorratra.isengard.postoffice;

import com.dorratra.isengard.message.AMessage;
import com.dorratra.isengard.message.MessageUndeliverableException;
import com.dorratra.isengard.util.parameter.CheckParameter;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

/**
 * An object to send and receive messages.
 * <p>
 * Mailboxes are destination points in a particular {@link PostOffice}.
 * They can receive messages sent to that particular address, and
 * can send messages to other addresses.
 *
 */
public abstract class Mailbox {
	
	 /**
	  * Debugging flag.
	  */
	 @SuppressWarnings("unused")
	   private static final boolean sDebugMode = false;
	 /**
	  * States only move forward, from open to closing to closed.
	  */
	 private static final int kOpen = 1;
	 private static final int kClosing = 2;
	 private static final int kClosed = 3;

   /**
    * Current mailbox state.
    */
   private int fState = kOpen;

   // The post office this mailbox is attached to.
   private final PostOffice fPostOffice;

   // Whether or not this mailbox is a system service.
   private boolean fIsSystemService;

   // The stack trace when it was created.
   private Exception fStackTraceOnCreation;

   // The address of the mailbox.
   private Address fAddress;

   private PostOfficeSpecifier fCloseOnDisconnect;

   private POTracker fPOTracker;
   /**
    * Create a new mailbox connected to a particular post office.
    * @param po The specific PostOffice to attach to.
    * @param mailboxNumber The mailbox number
    * @throws MailboxInUseException
    */
   public Mailbox(final PostOffice po, final int mailboxNumber)
   throws MailboxInUseException {
     // Must be assigned before initialize, which reads the post office's specifier to build the
     // address.
     fPostOffice = po;
     initialize(mailboxNumber);
      // Registration runs after the address exists. This is the only call here declared to throw
      // MailboxInUseException.
      fPostOffice.registerNewMailbox(this, mailboxNumber);
   }

   /**
    * Constructs a new <code>Mailbox</code> connected to a given
    * PostOffice.
    */
   public Mailbox(final PostOffice po) {
     CheckParameter.notNull("Post Office",po);
     fPostOffice = po;
     // The post office chooses the number. getAddress is still null during this call, because
     // initialize has not run yet.
     final int mailboxNum = fPostOffice.createNewMailbox(this);
     initialize(mailboxNum);
   }

   /**
    * A default constructor for <code>Mailbox</code> for use as a place
    * holder mailbox. It has no post office and no address, and should
    * never be used as a destination.
    */
   public Mailbox() {
     // A place holder has no address, so getAddress returns null and nothing that goes through the
     // post office can be used.
     fPostOffice = null;
   }

   /**
    * Initialize the <code>Mailbox</code>.
    */
  private void initialize(int mailboxNum) {
    fIsSystemService = false;

    fAddress = new Address(fPostOffice.getSpecifier(), mailboxNum);
  }

   public final void setInvocationHandler(Object invocationHandler) {
      fAddress.setInvocationHandler(invocationHandler);
   }

   public final Object getInvocationHandler() {
      return fAddress.getInvocationHandler();
   }

   /**
    * Getter method for mailbox address. The <code>PostOfficeSpecifier</code>
    * and the mailbox number are retrieved from the address object.
    *
    * @return Returns the <code>Address</code> of the mailbox.
    */
   public final Address getAddress() {
      return fAddress;
   }

   /**
    * A method for Mailbox implementors to dump the stack trace recorded when
    * their mailbox was created, if one was recorded.
    */
   public final void dumpCreationStack() {
      if (fStackTraceOnCreation != null) {
         System.out.println("Mailbox Creation Stack Trace for: " + this);
         fStackTraceOnCreation.printStackTrace();
         System.out.println("\n");
      }
   }

   /**
    * Closes the <code>Mailbox</code>.
    */
   public void close() {
     // Only the check and the move to closing are locked, so just one caller gets past this point.
     // A second caller returns at once, possibly before closing has finished.
     synchronized(this){
       if (fState != kOpen) return;  //  ALREADY closed/closing, etc...
       fState = kClosing;
     }
      fPostOffice.closeMailbox(this);
      if (fPOTracker != null) cancelPostOfficeNotification(fPOTracker);
      // Messages are dropped only from here on. While closing, handleMessage still delivers them.
      fState = kClosed;
   }


  /**
   * Close our mailbox when connection to PostOffice
   * matching the indicated Specifier is lost.
   */
  public void closeOnPODisconnect(PostOfficeSpecifier spec) {
    fCloseOnDisconnect = spec;
    fPOTracker = new POTracker();
    // The tracker is registered before the connection check, so a disconnect that happens after
    // the check still closes the mailbox.
    receivePostOfficeNotification(fPOTracker);
    // If already disconnected, close now. This also cancels the tracker that was just registered.
    if (!fPostOffice.isConnectedPO(spec))
      close();
  }

   /**
    * Sets the flag indicating whether or not this Mailbox is a system service.
    * @param isSystemService <code>true</code> if the mailbox is a system service.
    */
   public final void setIsSystemService(boolean isSystemService) {
      fIsSystemService = isSystemService;
   }

   /**
    * Returns the flag indicating whether or not this Mailbox is a system service.
    * @return Returns <code>true</code> if the mailbox is a system service.
    * @see #setIsSystemService(boolean)
    */
   public final boolean getIsSystemService() {
      return fIsSystemService;
   }

   /**
    * Registers a handler with the post office to be notified when post
    * offices are added or removed.
    *
    * @param handler The handler to notify.
    */
   public final void receivePostOfficeNotification(
         IPostOfficeNotification handler) {
      fPostOffice.addPostOfficeNotification(handler);
   }

   /**
    * If a previous request has already been made to receive notification,
    * this will cancel the request.
    */
   public final void cancelPostOfficeNotification(IPostOfficeNotification handler) {
      fPostOffice.removePostOfficeNotification(handler);
   }

   /**
    * Convenience method for getting the mailbox number. This method actually
    * delegates the call to the <code>Address</code> instance.
    *
    * @return Returns the mailbox number.
    */
   public final int getMailboxNumber() {
      return fAddress.getMailboxNumber();
   }

   /**
    * Returns the <code>PostOffice</code> to which this mailbox is attached.
    */
   public final PostOffice getPostOffice() {
      return fPostOffice;
   }

   /**
    * Subclasses should call this method when sending a message. This method
    * ensures that the source <code>Address</code> on the message is set properly.
    *
    * @param message The message to send.
    * @param destination The destination address for the message.
    * @throws MessageUndeliverableException When the post office or the mailbox is closed.
    */
   public final void sendMessage(final AMessage message, final Address destination)
   throws MessageUndeliverableException {
      // A closed post office blocks every send. A closing or closed mailbox blocks only messages
      // that are not marked deliver-if-closed.
      if (fPostOffice.isClosed() ||
          // Not open, and the message may not be delivered while closed
          (fState != kOpen && !message.isDeliverIfClosed())) {
         throw new MessageUndeliverableException("Outgoing mailbox is closed. " +
               "Message cannot be sent");
      }

      // Assign the source address.
      //
      message.setSourceAddress(getAddress());
      // By this point the source address has been overwritten with this mailbox's address,
      // whatever the caller set.
      fPostOffice.handleMessage(message, destination);
   }

   /**
    * Called by the connected <code>PostOffice</code> when a message arrives
    * for this <code>Mailbox</code>. Messages are dropped once the mailbox
    * is closed.
    *
    * @param message
    * 
    */
   final void handleMessage(AMessage message) {
     // Delivery still happens while the mailbox is closing.
     if (fState != kClosed)
       receiveMessage(message);
   }

   /*
    * Method invoked when a new message arrives.
    */
   protected abstract void receiveMessage(AMessage message);

   /**
    * Convenience for quick access to the Feedback object
    * associated with this Mailbox.
    */
   protected IModuleFeedbackChannel getFeedbackChannel() {
    // Needs an attached post office, so this is not usable on a place holder mailbox.
    return fPostOffice.getPostOfficeHub().getFeedbackChannel();
   }

   /** (non-Javadoc)
    * @see java.lang.Object#toString()
    */
   public String toString() {
      return new StringBuffer().append(fPostOffice.getSpecifier())
      .append(":").append(getMailboxNumber()).toString();
   }

  /**
   * Closes the enclosing mailbox only when the post office that was given to closeOnPODisconnect
   * is removed. Arrivals are ignored.
   */
  private class POTracker implements IPostOfficeNotification {
    /**
     * @see com.dorratra.isengard.postoffice.IPostOfficeNotification#postOfficeAdded(com.dorratra.isengard.postoffice.PostOfficeSpecifier)
     */
    public void postOfficeAdded(PostOfficeSpecifier postOffice) {
    }

    /**
     * @see com.dorratra.isengard.postoffice.IPostOfficeNotification#postOfficeRemoved(com.dorratra.isengard.postoffice.PostOfficeSpecifier)
     */
    public void postOfficeRemoved(PostOfficeSpecifier postOffice) {
      if (postOffice.equals(fCloseOnDisconnect)) {
        Mailbox.this.close();
      }
    }
  }


}
