package com.dorratra.isengard.messageprimitives.service;

import com.dorratra.isengard.message.AMessage;
import com.dorratra.isengard.message.MessageUndeliverableException;
import com.dorratra.isengard.postoffice.Address;
import com.dorratra.isengard.postoffice.Mailbox;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.util.feedback.Module;

/**
 * <code>AAsyncMessageServiceClient</code> is the base class for class which
 * sends and receives method-call-style messages.
 *  
 */
public abstract class AAsyncMessageServiceClient extends Mailbox {

  /* Reference to Feedback Module */
  private static Module sModule = new Module(
      "AAsyncMessageServiceClient");

  /**
   * Post-incremented per request. As a short it wraps from 32767 to -32768.
   */
  private short fSequenceNumber = 0;

  /* Address of the service being called */
  private Address fServiceAddress;


  /**
   * Constructor for client objects that are locally connected.
   * 
   * @param postOffice postOffice
   */
  public AAsyncMessageServiceClient(PostOffice postOffice,
      Address serviceAddress) throws IllegalServiceAccessException {
    super(postOffice);
    setServiceAddress(serviceAddress);
  }


  /**
   * Sets up the Address the AAsyncMessageServiceClient refers to for future method
   * calls.
   * <p>
   * The lifetime of the AAsyncMessageServiceClient is bounded by the
   * PostOfice the Address resides in, if it is not null.
   * 
   * @param serviceAddress the service to be used for subsequent method calls
   */
  public void setServiceAddress(Address serviceAddress)
      throws IllegalServiceAccessException {
    // A null address keeps the previous address but still runs the permission check.
    if (serviceAddress != null) {
      // Ties this client's lifetime to the post office of the service.
      closeOnPODisconnect(serviceAddress.getPostOffice());
      fServiceAddress = serviceAddress;
    }
    // This runs after the address is stored, so a rejected address remains set when the exception
    // is thrown.
    checkPermissions();
  }


  // Checks the permission to access a remote service
  //
  private void checkPermissions() throws IllegalServiceAccessException {
    // Always allowed from a server hub, and nothing to check without a service address
    if (fServiceAddress == null || getPostOffice().getPostOfficeHub().getHubName().startsWith(
        "Server")) {
      return;
    }

    //
    // If service address has all access allowed, then it's ok!
    //
    String groups[] = fServiceAddress.getGroupAccess();

    if (groups != null) {
      // The "*" wildcard is only recognised as the first entry.
      if (groups[0].equals("*")) {
        return;
      } else {
        // Parse security access groups and compare each with ours
        for (int i = 0; i < groups.length; i++) {
          //
          // If the remote host is of the same group then it's allowed
          //
          if (getPostOffice().getPostOfficeHub().getHubName()
              .startsWith(groups[i])) {
            // Matched by prefix: a group "Ops" admits hubs named "Ops1" or "OpsWest".
            return; 
          }
        }
      }
    }

    getFeedbackChannel().warn(
        sModule,
        new StringBuffer(
            "Illegal Service Access attempted to remote service at address ")
            .append(fServiceAddress).toString());
    throw new IllegalServiceAccessException("Illegal Service Access");
  }


  /**
   * @return <code>Address</code> of the current remote service.
   */
  public Address getServiceAddress() {
    return fServiceAddress;
  }


  /**
   * Sends the request asynchronously.
   * 
   * @param request the request message
   * @throws MessageUndeliverableException in case the message can't be
   * delivered
   * @return short the sequence number of the message sent
   */
  public short sendRequestAsync(AMessage request)
      throws MessageUndeliverableException {

    // Set the sequence number
    //
    request.setSequenceNumber(fSequenceNumber);

    // Send a low latency message
    //
    request.setLowLatency();
    sendMessage(request, fServiceAddress);
    // Returns the number the request carried. The first call sends and returns 0, and the next
    // uses 1.
    return fSequenceNumber++;
  }


  /**
   * We receive all messages asynchronously. waiting in sendRequest(AMessage)
   * will be terminated once a message is received
   */
  public void receiveMessage(AMessage message) {
    // Every incoming message, including undeliverable notices, is handed to receiveReply
    // unfiltered.
    receiveReply(message);
  }


  /**
   * A message was received. This does not necessarily signal this is a reply
   * to a previous request.
   * 
   * @param reply message received in reply to the current request
   */
  protected abstract void receiveReply(AMessage reply);
}
