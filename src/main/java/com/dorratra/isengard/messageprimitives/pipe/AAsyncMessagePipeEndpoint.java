package com.dorratra.isengard.messageprimitives.pipe;

import com.dorratra.isengard.message.AMessage;
import com.dorratra.isengard.message.MessageUndeliverableException;
import com.dorratra.isengard.messageprimitives.CompressedMethodCallMessage;
import com.dorratra.isengard.messageprimitives.InterfaceUtilities;
import com.dorratra.isengard.messageprimitives.InterfaceValidationUtilities;
import com.dorratra.isengard.messageprimitives.InvalidIsengardInterface;
import com.dorratra.isengard.messageprimitives.MethodCallMessage;
import com.dorratra.isengard.messageprimitives.MethodCallUtilities;
import com.dorratra.isengard.messageprimitives.UnexpectedMessageError;
import com.dorratra.isengard.postoffice.Address;
import com.dorratra.isengard.postoffice.Mailbox;
import com.dorratra.isengard.postoffice.MessageUndeliverableMessage;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.util.exception.UnexpectedExceptionError;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.wilyassert.Assertion;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * One end of an asynchronous pipe. Calls on the proxy from getPublisher() become sequence-numbered
 * MethodCallMessages sent to the connected endpoint. Incoming calls reach fMethodHandler in
 * sequence order.
 */
public class AAsyncMessagePipeEndpoint extends Mailbox implements InvocationHandler
{
        private static Module sModule = new Module("AAsyncMessagePipeEndpoint");
        
        // Possible states
          private static final int kCreated  = 1;
        private static final int kOpen   = 2;
        private static final int kClosing  = 3;
        private static final int kClosed = 4;
        
        /**
         * initialize sets kOpen and close sets kClosed. A received PipeCloseMessage passes through
         * kClosing first. Nothing reopens a pipe.
         */
        private int fState;
        private Address   fConnectedTo;
        private Object fPublisherInterface;
        private IMessagePipeData fMethodHandler;
        private boolean fTraceMessages;
        private int fInterfaceVersion;
        private boolean fCompressed;
        // These are used to sequence the message sequence numbers.
        private short fWriteSequenceNumber;
        private short fReadSequenceNumber;
        /**
         * Holds calls that arrived ahead of fReadSequenceNumber. It is created on first use.
         */
        private LinkedList fOutOfSequenceList;
        
        public AAsyncMessagePipeEndpoint()
        { }
        
        // The IsengardInterface is the interface that is call-able on this pipe endpoint.
        public AAsyncMessagePipeEndpoint(PostOffice po, Class pipeInterface, IMessagePipeData callHandler) throws InvalidIsengardInterface
        { 
        	super(po);
        	initialize(pipeInterface, callHandler);
        }
        
        // This one requires the deriver to implement IMessagePipeData
        public AAsyncMessagePipeEndpoint(PostOffice po, Class pipeInterface) throws InvalidIsengardInterface   
        {
        	  super(po);
            try
            {
                    initialize(pipeInterface, (IMessagePipeData)this);
            } 
            catch (ClassCastException e)
            {
                    getFeedbackChannel().error(sModule, new StringBuffer("The class ").append(getClass()).append(" must implement the interface IMessagePipeData").toString());
                    throw new UnexpectedExceptionError(e);
            }
        }

        /**
         * The state becomes kOpen only after validation and proxy creation succeed. An invalid
         * interface throws and leaves the endpoint unopened.
         */
        private void initialize(Class pipeInterface, IMessagePipeData callHandler) throws InvalidIsengardInterface
        {
			// Cached in a static field. Two threads racing here only repeat the lookup.
			Class c = iMessagePipeDataClass;
			if (c == null)
			{
				try
				{
					iMessagePipeDataClass = c = Class.forName("com.dorratra.isengard.messageprimitives.pipe.IMessagePipeData");
				}
				catch (ClassNotFoundException e)
				{
					throw new NoClassDefFoundError(e.getMessage());	
				}
			}
                // Validate the interface.
            InterfaceValidationUtilities.validateInterface(pipeInterface, c);
            // This version is sent with every method call message from invoke.
            fInterfaceVersion = InterfaceUtilities.getInterfaceVersion(pipeInterface);
            fPublisherInterface = Proxy.newProxyInstance(
                            pipeInterface.getClassLoader(), new Class[] { pipeInterface }, this);
            setInvocationHandler(callHandler);
            fMethodHandler = callHandler;
			
			c = iIsengardCompressedClass;
			if (c == null)
			{
				try
				{
					iIsengardCompressedClass = c = Class.forName("com.dorratra.isengard.messageprimitives.service.IIsengardCompressed");
				}
				catch (ClassNotFoundException e)
				{
					throw new NoClassDefFoundError(e.getMessage());	
				}							
			}
			// Interfaces that extend IIsengardCompressed make invoke send
			// CompressedMethodCallMessage instead.
			fCompressed  = c.isAssignableFrom(pipeInterface);
       		fState = kOpen;
        }
        
        // The connectToPipeEndpoint function will start communication over the pipe.  An Open
        // message will be sent and communication begins from both sides at that time.
        public final void connectToPipeEndpoint(Address connectTo) throws EndpointNotFoundException
        {
                // The pipe closes if the remote post office disconnects. An undeliverable Open is
                // reported as EndpointNotFoundException, and fConnectedTo stays set.
                fConnectedTo = connectTo;
                closeOnPODisconnect(fConnectedTo.getPostOffice());
                PipeOpenMessage open = new PipeOpenMessage();
                try
                {
                        sendMessage(open, fConnectedTo);
                }
                catch (MessageUndeliverableException e)
                { throw new EndpointNotFoundException(); }
        }
        
        public final Object getPublisher()
        { return fPublisherInterface; }
        
        public void setShouldTrace(boolean shouldTrace)
        { fTraceMessages = shouldTrace; }
        
        public final Address getPipeAddress()
        { return getAddress(); }
    
        // This is the invocation function that lets us publish the interface and function across address spaces.
        // Simple serialize the interface (e.g. the Proxy instance is very easily serializeable) and this
        // purely dynamic setup will just work.
        
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
        {
                // State, destination and sequence number are read together under the lock, so each
                // call gets a distinct number. The send happens outside the lock. A number is used
                // up even when the pipe is not open. The caller never gets a return value: invoke
                // always returns null.
                int state;
                Address connectedTo;
                short sequenceNumber;
                synchronized(this)
                {
                        state = fState;
						connectedTo = fConnectedTo;
                        sequenceNumber = fWriteSequenceNumber++;
                }
                
                switch (state)
                {
                case kCreated: // Intentional fall through.
                case kClosing:
                case kClosed:
                        throw new PipeNotOpenException();
                case kOpen:
                {
                		// We're supposed to be opened, so we should have a destination.
                		Assertion.wilyAssert(connectedTo != null);
                    MethodCallMessage message;
                    if (fCompressed)
                    	message = new CompressedMethodCallMessage(method, fInterfaceVersion, args);
                    else
                    	message = new MethodCallMessage(method, fInterfaceVersion, args);
                    
                    if (fTraceMessages)
                    message.setShouldTrace();
                    // The receiver runs calls in this order and buffers any that arrive early.
                    message.setSequenceNumber(sequenceNumber);
                    sendMessage(message, connectedTo);
                }
                default:
                        break;
                }
                return null;
        }
        
        /**
         * The state becomes closed first, so concurrent invoke calls fail. A close message goes
         * out only from kOpen, so a close started by the peer's PipeCloseMessage (kClosing) is not
         * echoed back.
         */
        public void close()
        {
            int state;
            synchronized(this)
            {
                    state = fState;
                    fState = kClosed;
            }
                onPipeClosed();
            if (state == kOpen)
                sendCloseMessage();
            // The mailbox is closed once; a repeated close() skips it.
            if (state != kClosed)
                    super.close();
        }
        
        public synchronized boolean isOpen()
        { if (fState == kOpen) return true; return false; }
        
        /**
         * True for every state other than kOpen, including kCreated and kClosing.
         */
        public synchronized boolean isClosed()
        { if (fState != kOpen) return true; return false; }
        
        public synchronized boolean isConnected()
        { if (isOpen() && (fConnectedTo != null)) return true; return false; }
        
        /**
         * A send failure is ignored; the peer is assumed already gone.
         */
        private synchronized void sendCloseMessage()
        {
            if (fConnectedTo != null)
            {
                    PipeCloseMessage close = new PipeCloseMessage();
                    // On errors we assume the pipe is closed on the other side
                    try
                    { sendMessage(close, fConnectedTo); }
                    catch (MessageUndeliverableException e)
                    {}
            }
        }
        
        /**
         * Called only from receiveMessage while holding the lock. The list itself is not
         * synchronized.
         */
        private void queueOutOfSequenceMessages(AMessage message)
        {
                if (fOutOfSequenceList == null)
                        fOutOfSequenceList = new LinkedList();
                fOutOfSequenceList.add(message);
        }
        
        /**
         * Linear search. Returns null when no message with this number has arrived, and removes
         * the match so each buffered copy is handed out once.
         */
        private AMessage dequeueOutOfSequenceMessages(short seqNum)
        {
                if (fOutOfSequenceList == null || fOutOfSequenceList.isEmpty())
                      return null;
                Iterator i = fOutOfSequenceList.iterator();
                while (i.hasNext())
                {
                        AMessage m = (AMessage)i.next();
                        if (m.getSequenceNumber() == seqNum)
                        {
                                i.remove();
                                return m;
                        }
                }
                return null;
        }
        
    /**
     * Dispatches by message type. Method calls run strictly by sequence number. Example: with 5
     * expected, 6 and 7 arrive and are buffered. When 5 arrives it runs, and then 6 and 7 are
     * taken from the list in turn within this loop.
     */
    public void receiveMessage(AMessage message)
    {
        // We should have already filtered out non-Open messages for the pipe's address.
        // So unless we are open or closing, we have an error.
        
        // Most common case, and message handling going forward.
        while (message instanceof MethodCallMessage)
        {
                synchronized(this)
                {
                        // A call that arrives after close is dropped, and the peer is told to
                        // close.
                        if (fState != kOpen)
                        {
                                sendCloseMessage();
                                return;
                        }
                        short incomingSequence = message.getSequenceNumber();
                        if (incomingSequence == fReadSequenceNumber)
                        {
                        		// Increment it now, in case the call back handler merely reads its message pipe and throws
                        		// an exception.  We still want to continue to receive messages, even if the send/receive
                        		// of this one was messed up.
								fReadSequenceNumber++;
                                try
                                {
                                	// The handler runs while holding the endpoint lock. Calls on
                                	// one endpoint therefore never overlap, and close() from
                                	// another thread waits until the handler returns.
                                	MethodCallUtilities.callInterface(fMethodHandler, (MethodCallMessage)message);
                                }
                                catch (Throwable e)
                                {
                                	// A PipeNotOpenException is expected if we read our pipe data
                                	// in our client callback, so it is only logged at debug level.
                                	IModuleFeedbackChannel fb = getFeedbackChannel();
                                	if (!(e instanceof PipeNotOpenException))
                                	{
                                		fb.error(sModule,
                                				new StringBuffer("Caught exception while handling stream message. ").append(e.toString()).toString());
                                	}
                                	else
                                		fb.debug(sModule, "Caught exception while handling stream message.", e);
                                }
                                // Since the above call also occurs in the synchronized block,
                                // we should not have to worry about another method call coming in and setting the
                                // fReadSequenceNumber before we do.
                                message = dequeueOutOfSequenceMessages(fReadSequenceNumber);
                                if (message == null)
                                        return;
                                // If there was a message, loop and handle it now.
                        }
                        else
                        {
                                queueOutOfSequenceMessages(message);
                                return;
                        }
                }
        }
        // Moving to kClosing before close() keeps close() from sending a PipeCloseMessage back to
        // the peer.
        if (message instanceof PipeCloseMessage)
        {
                // They want to terminate this connection
        		synchronized(this)
        		{
        		        if (fState == kClosed)
        		                return;
        		        fState = kClosing;
        		}
        		close();
                return;
        }
        // The peer's address becomes the destination. If this side is no longer open, a close
        // message goes straight back.
        if (message instanceof PipeOpenMessage)
        {
                synchronized(this)
                {
                        Assertion.wilyAssert(fConnectedTo == null);
                        fConnectedTo = message.getSourceAddress();
                        // If we got closed during this time, send the close message and just return.
                        synchronized(this)
                        {
                        			if (fState == kOpen)
                                    return;
                                else
                                    sendCloseMessage();
                        }
                        return;
                }
        }
        // An undeliverable notice means the peer cannot be reached, so the pipe is closed.
        if (message instanceof MessageUndeliverableMessage)
        {
                close();
            return;
        }
        // Any other message type is a protocol error.
        throw new UnexpectedMessageError(message);
    }


        
        // Callback function to indicate our connector/publisher is being closed.
        protected void onPipeClosed()
        {
                // Called from close() outside the lock, including repeated calls. Subclasses may
                // override it. This version notifies handlers that implement
                // IMessagePipeNotification.
                if (fMethodHandler instanceof IMessagePipeNotification)
                        ((IMessagePipeNotification)fMethodHandler).pipeClosed();
        }
        
        public synchronized String toString()
        {
                String result = new StringBuffer("Local Address: ").append(getAddress()).toString();
                if (fConnectedTo != null)
                        result = new StringBuffer(result).append(", Remote Address: ").append(fConnectedTo).toString();
                return result;
        }
        
        /**
         * Filled on first use by initialize.
         */
        static Class iMessagePipeDataClass;
        static Class iIsengardCompressedClass;
}
