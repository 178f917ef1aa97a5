package com.dorratra.isengard.messageprimitives.service;

import com.dorratra.isengard.message.AMessage;
import com.dorratra.isengard.message.CheckedThrowableMessage;
import com.dorratra.isengard.message.MessageUndeliverableException;
import com.dorratra.isengard.message.UncheckedThrowableMessage;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.InterfaceUtilities;
import com.dorratra.isengard.messageprimitives.MethodResultMessage;
import com.dorratra.isengard.messageprimitives.TimeoutConnectionException;
import com.dorratra.isengard.postoffice.Address;
import com.dorratra.isengard.postoffice.MessageUndeliverableMessage;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.util.io.CannotDeserializePlaceholderException;
import com.dorratra.util.clock.MasterClock;
import com.dorratra.util.feedback.Module;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.text.MessageFormat;

/**
 * <code>MessageServiceClient</code> is the base class for client proxies to
 * classes containing function-calls.
 * 
 * @see  Mailbox
 */
public class MessageServiceClient extends AAsyncMessageServiceClient implements
    InvocationHandler {

  /* Reference to Feedback Module */
  private static Module sModule = new Module("MessageServiceClient");

  /**time to wait in milliseconds before a timeout occurs waiting for a
  reply */
  public static final long kDefaultTimeoutValue = 600000L;

  /**
   * Default reply timeout in milliseconds, taken from the
   * wily.MessageReplyTimeOut system property if set.
   */
  private static long sReplyTimeout;

  /**
   * Single reply slot guarded by this. A later reply overwrites one that has not been read yet.
   */
  private AMessage fReplyMessage;

  private final Class fInterface;

  private int fInterfaceVersion;

  private boolean fCompressed;

  /**lock to prevent reentrant invocation calls */
  private Object fInvocationLock = new Object();

  private final long fTimeout;

  /**
   * Set by receiveReply and cleared when blockOnResponse returns. It tells a wake-up with a reply
   * apart from a timeout or a spurious wake-up.
   */
  private boolean fIsNotified = false;

  /**reply timeout handling. this may return the approximate for waiting for
  * the next timeout callback
  * this in turn may be overridden by the client in order to reflect
  * the expectation behavior of the service.
  */
  private final IMessageReplyTimeout fReplyTimeout;

  /* The IsengardCompressed interface Class */
  static Class iIsengardCompressedClass;

  static {
    // An unset, unparseable or non-positive wily.MessageReplyTimeOut falls back to 600000 ms,
    // which is ten minutes. Parse errors are swallowed.
    long replyTimeOut = 0;
    try {
      String replyTimeOutStr = System
          .getProperty("wily.MessageReplyTimeOut");
      if (replyTimeOutStr != null) {
        replyTimeOut = Long.parseLong(replyTimeOutStr);
      }
    } catch (Exception e) {
    }
    if (replyTimeOut > 0) sReplyTimeout = replyTimeOut;
    else sReplyTimeout = kDefaultTimeoutValue;
  }


  /**
   * Creates an anonymous mailbox to send messages.
   * 
   * @param postOffice postOffice to register mailbox with
   * @param targetInterface interface class to be accessed
   * @param serviceAddress address of remote service
   */
  public MessageServiceClient(PostOffice postOffice,
      Class targetInterface, Address serviceAddress)
      throws IllegalServiceAccessException {
    // Uses the reply timeout from the system property, or the 600000 ms default.
    this(postOffice, targetInterface, serviceAddress,
        sReplyTimeout, null);
  }


  /*
   * @param IMessageReplyTimeout - optional callback to handle wait timeouts
   */
  public MessageServiceClient(PostOffice postOffice,
      Class targetInterface, Address serviceAddress,
      IMessageReplyTimeout replyTimeout)
      throws IllegalServiceAccessException {
    this(postOffice, targetInterface, serviceAddress,
        sReplyTimeout, replyTimeout);
  }


  /*
   * Creates an anonymous mailbox to send messages.
   * 
   * @param postOffice postOffice to register mailbox with
   * @param targetInterface interface class to be accessed
   * @param serviceAddress address of remote service
   * @param timeout timeout in milliseconds
   */
  public MessageServiceClient(PostOffice postOffice,
      Class targetInterface, Address serviceAddress,
      long timeout) throws IllegalServiceAccessException {
    this(postOffice, targetInterface, serviceAddress, timeout,
        null);
  }


  /**
   * Creates an anonymous mailbox to send messages.
   * 
   * @param postOffice postOffice to register mailbox with
   * @param targetInterface interface class to be accessed
   * @param serviceAddress address of remote service
   * @param timeout timeout in milliseconds
   */
  private MessageServiceClient(PostOffice postOffice,
      Class targetInterface, Address serviceAddress, long timeout,
      IMessageReplyTimeout replyTimeout)
      throws IllegalServiceAccessException {
    // The superclass runs the permission check, so IllegalServiceAccessException is thrown before
    // any field here is set.
    super(postOffice, serviceAddress);
    fTimeout = timeout;
    fReplyTimeout = replyTimeout;
    fInterface = targetInterface;
    fInterfaceVersion = InterfaceUtilities
        .getInterfaceVersion(targetInterface);

    // see if this is compressed
    Class checkClass = iIsengardCompressedClass;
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
    // Fixed for the client's lifetime. It decides whether invoke builds compressed call messages.
    fCompressed = checkClass.isAssignableFrom(targetInterface); // check
    // if this
    // is
    // compressed
  }


  /**
   * The undeliverable notice comes before super.close, so a thread blocked in blockOnResponse
   * wakes and sendRequest throws MessageUndeliverableException.
   */
  public void close() {
    // Send all waiting threads a MessageUndeliverableException
    receiveReply(new MessageUndeliverableMessage());
    super.close();
  }


  /**
   * Create an object that implements the interface getInterface() by
   * delegating calls to the service.
   *  
   */
  public Object proxyInterface() {
    // When the service address carries its own invocation handler, that handler is returned
    // directly. No proxy is built and no weak reference is registered.
    if (getServiceAddress().getInvocationHandler() != null) {
      return getServiceAddress().getInvocationHandler();
    }
    // Setup a dynamic proxy for the service. Future access to this interface
    // will be passed to "this" for processing.
    Class targetInterface = getInterface();
    Object proxiedObject = Proxy.newProxyInstance(targetInterface
        .getClassLoader(), new Class[] { getInterface() }, this);
    // Register a weak reference with the service-client's PostOffice.
    // This will allow garbage collection of both the proxied object and the
    // reply mailbox for the client after the mailbox connection is closed
    getPostOffice().registerCloseOnWeakReference(this, proxiedObject);

    return proxiedObject;
  }


  /**
   * @return Class object of service interface
   */
  public final Class getInterface() {
    return fInterface;
  }


  /**
   * Sends a request and blocks waiting for the reply. When the reply message
   * is a UncheckedThrowableMessage then the wrapped exception is thrown
   * inside a ConnectionException.
   * 
   * @param request outbound service request
   * @throws Throwable subclass exceptions for connection or processing
   * problems
   * @return Object an object holding the result of the the method all
   * @see Mailbox#sendMessage(AMessage,Address)
   */
  public Object sendRequest(AMessage request)
      throws Throwable {
    // Clear any previously received response and set up to wait for the reply
    short currentSequenceNumber;

    // Clearing the slot and sending under one lock keeps a fast reply from being erased.
    // receiveReply waits for this lock until the send returns.
    synchronized (this) {
      fReplyMessage = null;
      currentSequenceNumber = sendRequestAsync(request);
    }

    // Block on the reponse message
    if (blockOnResponse(request)) {
      AMessage reply;
      synchronized (this) {
        reply = fReplyMessage;
      }

      // If the message was undeliverable, throw an exception
      // with the reason
      if (reply instanceof MessageUndeliverableMessage) {
        throw new MessageUndeliverableException(
            ((MessageUndeliverableMessage) reply)
                .getReason(),
            ((MessageUndeliverableMessage) reply)
                .getException());
      }

      // If the reply was a checked throwable then throw it
      //
      else if (reply instanceof CheckedThrowableMessage) {
        Throwable t = ((CheckedThrowableMessage) reply)
            .getThrowable();
        // A throwable that could not be deserialized here is reported as a connection failure
        // rather than rethrown.
        if (t instanceof CannotDeserializePlaceholderException) { throw new ConnectionException(
            t); }
        throw t;
        // If the reply reflected an exception then throw it wrapped in a
        // ConnectionException
        //
      } else if (reply instanceof UncheckedThrowableMessage) {
        Throwable t = ((UncheckedThrowableMessage) reply)
            .getThrowable();
        // log a remote exception on the error channel so the
        // admin gets wary, too
        String msg = MessageFormat.format(
            "Exception: {0} calling method: {1}", new Object[] { t,
                request });
        getFeedbackChannel().error(sModule, msg,
            new ConnectionException(t).fillInStackTrace());
        throw new ConnectionException(t);
      }
      // If for some reason the reply had the wrong sequence number, log an
      // error and return null
      //
      else if (reply.getSequenceNumber() != currentSequenceNumber) {
        // Only ordinary results reach this check. Throwables and undeliverable notices above are
        // acted on whatever their sequence number.
        getFeedbackChannel()
            .error(
                sModule,
                new StringBuffer(
                    "System running slowly. Received out of sequence reply: ")
                    .append(reply).toString());
        // The caller receives null instead of the reply's result.
        return null;
      }

      // Otherwise, return the return value from the reply message
      //
      else {
        Object result = ((MethodResultMessage) reply)
            .getResult();
        fReplyMessage = null;
        return result;
      }
    } else {
      // if we cannot wait anymore for the reply, throw a
      // TimeoutConnectionException
      throw new TimeoutConnectionException(MessageFormat
          .format(
              "Service call to host {0} timed out after {1} ms {2} threadname {3}",
              new Object[] { request.getRemoteHost(),
                  Long.toString(fTimeout), request,
                  Thread.currentThread().getName() }));
    }
  }


  // -------------------------------------------------------------------------
  //
  /**
   * Blocks waiting for a reply. Without a reply timeout callback the wait
   * ends with a TimeoutConnectionException once fTimeout has passed; with a
   * callback the wait is renewed until the callback returns a negative
   * timeout.
   * 
   * @param request
   * @return true if a reply is received, false if woken up without a reply
   * @throws MessageUndeliverableException if the post office is closed or
   * the caller thread is interrupted
   * @throws
   * com.dorratra.isengard.messageprimitives.TimeoutConnectionException
   *  
   */
  private boolean blockOnResponse(AMessage request)
      throws MessageUndeliverableException,
      TimeoutConnectionException {
    synchronized (this) {
      // A reply that arrived between the send and this point is taken without waiting.
      if (fReplyMessage != null) {
        fIsNotified = false;
        return true;
      }
      try {
        long startTime = MasterClock.currentTimeMillis();
        boolean clearMessage = false;
        while (true) {//waiting on the sendRequest Thead
          //check whether the po is already closed. If so,
          //stop waiting
          PostOffice po = getPostOffice();
          // The post office's lock is taken while this one is held. Code that locks them in the
          // opposite order could deadlock.
          synchronized (po) {
            if (po.isClosed()) {
              // close delivers an undeliverable notice to this mailbox under the same, reentrant
              // lock before the exception is thrown.
              close();
              String aMsg = "Waiting on a closed postOffice. Closing the mailbox registered to a dead postoffice...";
              getFeedbackChannel().warn(aMsg);
              throw new MessageUndeliverableException(
                  aMsg);
            }
          }

          long timeout;
          // The callback is asked again on every pass, so it can lengthen, shorten or end the wait
          // each time.
          if (fReplyTimeout == null) {
            // use global default
            timeout = fTimeout;
          } else {
            // callback to get the next desired timeout
            timeout = fReplyTimeout.getNextTimeout();
          }
          // A positive timeout waits for the time left, at least 1 ms, since wait(0) means no
          // limit. For example, with start 1000 and timeout 500, now 1300 waits 200 and now 1600
          // waits 1. Zero waits until notified; negative does not wait.
          if (timeout >= 0) wait(timeout > 0 ? Math.max(startTime + timeout
              - MasterClock.currentTimeMillis(), 1) : 0);
          //wait until the thread is notified or the reply message
          // is received
          //or the timeout limit is reached/the time is out

          if (fIsNotified || fReplyMessage != null) {
            // The loop also absorbs spurious wake-ups, since both flags stay unset.
            break;
          } else {// when d thread is awake but timeout
            // A negative timeout from the callback stops the wait, closes the mailbox and fails
            // the call.
            if (timeout < 0) {
              // no more waiting
              getFeedbackChannel()
                  .warn(
                      new StringBuffer(
                          "Not waiting for response for the message ")
                          .append(request)
                          .append(" from address ")
                          .append(
                              request.getSourceAddress())
                          .append(" to service address ")
                          .append(getServiceAddress())
                          .append(" from thread ")
                          .append(
                              Thread
                                  .currentThread()
                                  .getName())
                          .toString());
              close();
              throw new TimeoutConnectionException(
                  MessageFormat
                      .format(
                          "Service call to host {0} timed out after {1} ms {2} threadname {3}",
                          new Object[] {
                              request
                                  .getRemoteHost(),
                              Long
                                  .toString(timeout),
                              request,
                              Thread
                                  .currentThread()
                                  .getName() }));
            } else if (MasterClock.currentTimeMillis() > startTime
                + timeout) {
              // no reply message received at end
              // of time period
              if (fReplyTimeout == null) {
                // Without a callback the first deadline is final. With one, the start time is
                // reset and waiting goes on for as long as the callback returns a non-negative
                // value.
                getFeedbackChannel().warn(
                    new StringBuffer(
                        "Waited ").append(
                        timeout)
                        .append(
                            " ms But did not receive the response for the message ")
                        .append(
                            request)
                        .append(
                            " from address ")
                        .append(
                            request
                                .getSourceAddress())
                        .append(
                            " to service address ")
                        .append(
                            getServiceAddress())
                        .append(
                            " from thread ")
                        .append(
                            Thread
                                .currentThread()
                                .getName())
                        .append(
                            " -- We will not wait any longer")
                        .toString());
                //close the mailbox on timeout
                close();
                throw new TimeoutConnectionException(
                    MessageFormat
                        .format(
                            "Service call to host {0} timed out after {1} ms {2} threadname {3}",
                            new Object[] {
                                request
                                    .getRemoteHost(),
                                Long
                                    .toString(timeout),
                                request,
                                Thread
                                    .currentThread()
                                    .getName() }));
              } else {
                // renew the timeout
                startTime = MasterClock
                    .currentTimeMillis();
              }
            }
            // The "keep waiting" warning is logged once per call. The flag also triggers the
            // late-reply report below.
            if (!clearMessage) {
              clearMessage = true;
              getFeedbackChannel().warn(
                  new StringBuffer(
                      "Waited ").append(
                      timeout)
                      .append(
                          " ms But did not receive the response for the message ")
                      .append(
                          request)
                      .append(
                          " from address ")
                      .append(
                          request
                              .getSourceAddress())
                      .append(
                          " to service address ")
                      .append(
                          getServiceAddress())
                      .append(" from thread ")
                      .append(
                          Thread.currentThread()
                              .getName())
                      .append(
                          " -- We will keep waiting and don't log further messages until we receive the reply or time out")
                      .toString());
            }
          }
        }
        // report the late reply if a delay had been logged
        if (clearMessage) {
          getFeedbackChannel()
              .warn(
                  new StringBuffer(
                      "Got the response for the message ")
                      .append(request).append(
                          " to address ").append(
                          getAddress()).append(
                          " service address ").append(
                          getServiceAddress()).append(
                          " from thread ").append(
                          Thread.currentThread()
                              .getName()).toString());
        }
        // Cleared for the next call on this client.
        fIsNotified = false;
        // A notification without a message counts as no reply, which sendRequest turns into a
        // TimeoutConnectionException.
        return (fReplyMessage != null); //not null if one
        // reply message received
      } catch (InterruptedException e) {
        // An interrupted wait closes the mailbox before the call is reported as undeliverable.
        close();
        throw new MessageUndeliverableException(
            "Caller thread interrupted");
      }
    }//sync
  }


  /**
   * We received a reply from the remote service. Make this the current
   * received reply and wake up a thread waiting for a reply.
   * 
   * @param message message received in reply to the current request
   */
  protected void receiveReply(AMessage message) {
    // Set current reply message and notify a waiting thread
    //
    synchronized (this) {
      // notify wakes a single waiter. Calls through invoke are serialized, so at most one of those
      // waits at a time.
      fReplyMessage = message;
      fIsNotified = true;
      notify();
    }
  }


  /**
   * If <code>Proxy.newInstance()</code> was called to retrieve a
   * dynamically generated object that implements <code>getInterface</code>
   * , then this method handles the requests and sends them to the service for
   * remote processing. This method packages up the request in a
   * <code>MessageServiceCallMessage</code> and then sends the request.
   * 
   * @param proxy dynamic object implementing the class of this object
   * @param method Method to be processed remotely
   * @param args Object[] method arguments
   * @see #sendRequest(AMessage)
   */
  public Object invoke(Object proxy, Method method, Object[] args)
      throws Throwable {
    // Serialize invocation calls through this client
    synchronized (fInvocationLock) {
      // Build the method call message
      AMessage requestMessage;
      // Compressed interfaces get the compressed call message. The service picks its reply type by
      // the same marker interface.
      if (fCompressed) {
        requestMessage = new CompressedMessageServiceCallMessage(
            method, fInterfaceVersion, args);
      } else {
        requestMessage = new MessageServiceCallMessage(method,
            fInterfaceVersion, args);
      }
      // sendRequest runs inside the lock, so a slow reply holds up every other call through this
      // proxy for as long as it waits.
      return sendRequest(requestMessage);
    }
  }
}
