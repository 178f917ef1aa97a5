package com.dorratra.isengard.messageprimitives.service;

import com.dorratra.isengard.message.AMessage;
import com.dorratra.isengard.message.CheckedThrowableMessage;
import com.dorratra.isengard.message.MessageUndeliverableException;
import com.dorratra.isengard.message.UncheckedThrowableMessage;
import com.dorratra.isengard.messageprimitives.CompressedMethodResultMessage;
import com.dorratra.isengard.messageprimitives.InterfaceValidationUtilities;
import com.dorratra.isengard.messageprimitives.InvalidIsengardInterface;
import com.dorratra.isengard.messageprimitives.MethodCallMessage;
import com.dorratra.isengard.messageprimitives.MethodCallUtilities;
import com.dorratra.isengard.messageprimitives.MethodResultMessage;
import com.dorratra.isengard.messageprimitives.UnexpectedMessageError;
import com.dorratra.isengard.postoffice.Address;
import com.dorratra.isengard.postoffice.Mailbox;
import com.dorratra.isengard.postoffice.MailboxInUseException;
import com.dorratra.isengard.postoffice.MessageUndeliverableMessage;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.util.parameter.CheckParameter;
import com.dorratra.util.feedback.Module;

import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.HashMap;

/**
 * <code>MessageService</code> is the base class for all Isengard Services
 * accessed through function calls.
 * 
 *  
 */
public class MessageService extends Mailbox {

  /**
   * <code>kDefaultMessageServiceContext</code> defines the name of the
   * context used in the registry for message services.
   */
  public static final String kDefaultMessageServiceContext = "/service/";

  /**
   * <code>kRegistryInterfaceProperty</code> defines the name of the property
   * for the name of the interface that is used for a MessageService.
   */
  public static final String kRegistryInterfaceProperty = "Interface";

  private static final Module sModule = new Module(
      "MessageService");

  /**
   * The class of the IMessageService associated with this
   * MessageService.
   */
  private Class fServiceInterface;

  private boolean fCompressed;

  static Class iMessageServiceClass;

  static Class iIsengardCompressedClass;


  /**
   * Constructs a new <code>MessageService</code> with a dynamically assigned
   * address.
   * 
   * @param postOffice
   */
  public MessageService(PostOffice postOffice) {
    super(postOffice);
  }


  /**
   * Creates a mailbox.
   * 
   * @param postOffice postOffice where the mailbox is to be created
   * @param mailbox port number of the mailbox
   * @throws MailboxInUseException in case the mailbox name is already in use.
   */
  public MessageService(PostOffice postOffice, int mailbox)
      throws MailboxInUseException {
    super(postOffice, mailbox);
  }


  /**
   * Sets up a <code>MessageService</code> to use the specified functional
   * <code>IMessageService</code>.
   * 
   * @param serviceInterface an <code>IMessageService</code> to bind to the
   * service
   * @param service class that implements serviceInterface
   * @throws InvalidIsengardInterface if the interface does not validate
   */
  public void initialize(Class serviceInterface, IMessageService service)
      throws InvalidIsengardInterface {
    // The Class is looked up once and cached in a static field. Concurrent first calls may both
    // look it up, and the later store wins.
    Class checkClass = iMessageServiceClass;
    if (checkClass == null) {
      // we need to set it
      try {
        checkClass = Class
            .forName("com.dorratra.isengard.messageprimitives.service.IMessageService");
      } catch (ClassNotFoundException cnf) {
        // A missing core interface becomes an Error, so initialize need not declare
        // ClassNotFoundException.
        throw new NoClassDefFoundError(cnf.getMessage()); // we truely need
        // this now
      }
      iMessageServiceClass = checkClass; // store in static variable
    }

    // let us check, if service is only a partial class, but should be a full
    // "Interface"
    InterfaceValidationUtilities.validateInterface(serviceInterface,
        checkClass);

    // see if this class is compressed
    checkClass = iIsengardCompressedClass;
    if (checkClass == null) {
      // we need to set it
      try {
        checkClass = Class
            .forName("com.dorratra.isengard.messageprimitives.service.IIsengardCompressed");
      } catch (ClassNotFoundException cnf) {
        throw new NoClassDefFoundError(cnf.getMessage()); // we truely need
        // this now
      }
      iIsengardCompressedClass = checkClass; // store in static variable
    }
    // check if this is compressed
    if (checkClass.isAssignableFrom(serviceInterface)) {
      // Replies are then sent as CompressedMethodResultMessage. Clients test the same marker
      // interface to choose compressed requests.
      fCompressed = true;
    }

    // we are all set up. Do it
    fServiceInterface = serviceInterface;
    // The handler is set last, so a validation failure above leaves the previous interface and
    // handler in place.
    setInvocationHandler(service);
  }


  /**
   * @return <code>Class</code> of the IMessageService associated with this
   * MessageService.
   */
  public Class getServiceInterface() {
    return fServiceInterface;
  }


  /**
   * @return MessageServiceInfo for communicating to clients.
   */
  public MessageServiceInfo getServiceInfo() {
    // The description is always "Unknown" with no properties.
    return new MessageServiceInfo(getAddress(), "Unknown", new HashMap());
  }


  /**
   * allows all groups access to this service.
   */
  public final void allowAllGroupsToAccess() {
    setGroupAccess(Address.kAllGroupsHaveAccess);
  }


  /**
   * sets the list of security groups this service may be available.
   * 
   * @param groups String[] of security groups.
   */
  public final void setGroupAccess(String[] groups) {
    // Empty lists are rejected, because clients read groups[0] for the "*" wildcard.
    CheckParameter.notEmptyArray("Security Groups", groups);
    getAddress().setGroupAccess(groups);
  }


  private void handleMethodCallMessage(MethodCallMessage message) {

    // Return the associated MessageServiceCallMessage
    AMessage result = attemptMethodCall(message);
    // Copying the request's sequence number lets the client match this reply to its request.
    result.setSequenceNumber(message.getSequenceNumber());
    result.setLowLatency();
    // allow direct delivery in case the calling mailbox
    // had been closed in the meantime
    //symmetrical if this is a reply
    result.setHubShouldDirectDeliver(true);
    result.setDeliverIfClosed(true);
    // A failed send is dropped. The caller then gets no reply, and its own timeout applies.
    try {
      // Send the message with a sequence number
      sendMessage(result, message.getSourceAddress());
    } catch (MessageUndeliverableException e) {
      // Do nothing
    }
  }


  /**
   * Undeliverable notices are ignored. Any other message that is not a method call raises
   * UnexpectedMessageError.
   */
  public final void receiveMessage(AMessage message) {
    if (message instanceof MethodCallMessage) {
      handleMethodCallMessage((MethodCallMessage) message);
    } else if (!(message instanceof MessageUndeliverableMessage)) {
      throw new UnexpectedMessageError(message);
    }
  }


  /**
   * Performs the service call in response to the passed in message.
   * <p>
   * 
   * @param message the message containing the service call to be handled
   */
  private AMessage attemptMethodCall(MethodCallMessage message) {
    Object returnedValue = null;
    AMessage replyMessage = null;

    try {
      // Call the interface
      returnedValue = MethodCallUtilities.callInterface(
          getInvocationHandler(), message);

      if (fCompressed) {
        replyMessage = new CompressedMethodResultMessage(returnedValue);
      } else {
        replyMessage = new MethodResultMessage(returnedValue);
      }

    } catch (InvocationTargetException ite) {
      // Unwraps the exception the service method threw, so the client rethrows that exception
      // itself.
      replyMessage = new CheckedThrowableMessage(ite.getTargetException());
    } catch (Throwable t) {
      // Handler abnormal Exceptions or Errors separately from other problems
      if (t instanceof RuntimeException || t instanceof Error) {
        // The stack trace is logged only when debug is enabled; otherwise just the message goes
        // out at error level.
        String msg = MessageFormat.format("Exception: {0} calling method: {1}",
            new Object[] { t, message });

        // stack dump the error if debug is turned on
        if (getFeedbackChannel().isDebugEnabled(sModule)) {
          getFeedbackChannel().debug(sModule, msg, t);
        } else {
          getFeedbackChannel().error(sModule, msg);
        }

        // Runtime exceptions and errors go back as UncheckedThrowableMessage, which the client
        // logs and wraps in ConnectionException.
        replyMessage = new UncheckedThrowableMessage(t);
      }
      // Handled declared checked exceptions
      else {
        // Any other throwable is sent as checked, and the client rethrows it unchanged.
        replyMessage = new CheckedThrowableMessage(t);
      }
    }

    return replyMessage;
  }

}
