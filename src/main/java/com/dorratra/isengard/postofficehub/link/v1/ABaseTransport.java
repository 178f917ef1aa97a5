package com.dorratra.isengard.postofficehub.link.v1;

import EDU.oswego.cs.dl.util.concurrent.BoundedChannel;
import EDU.oswego.cs.dl.util.concurrent.BoundedLinkedQueue;
import EDU.oswego.cs.dl.util.concurrent.Latch;
import com.dorratra.isengard.api.TransportConfiguration;
import com.dorratra.isengard.message.AMessage;
import com.dorratra.isengard.message.PingMessage;
import com.dorratra.isengard.postoffice.Address;
import com.dorratra.isengard.postoffice.PostOfficeHub;
import com.dorratra.isengard.postoffice.PostOfficeSpecifier;
import com.dorratra.isengard.postofficehub.AddRouteMessage;
import com.dorratra.isengard.postofficehub.DeliveryItem;
import com.dorratra.isengard.postofficehub.RemoveRouteMessage;
import com.dorratra.isengard.postofficehub.Route;
import com.dorratra.isengard.postofficehub.link.IRemoteTransport;
import com.dorratra.isengard.postofficehub.link.KHandshakeOpcodes;
import com.dorratra.isengard.util.io.DefaultSerializationHandler;
import com.dorratra.isengard.util.io.ISerializationHandler;
import com.dorratra.isengard.util.io.ThrowableOnlySerializationHandler;
import com.dorratra.util.clock.MasterClock;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.io.EncryptInputStream;
import com.dorratra.util.io.EncryptOutputStream;
import com.dorratra.util.io.NonSyncBufferedOutputStream;
import com.dorratra.util.obfuscation.SimpleDecryptor;
import com.dorratra.util.obfuscation.SimpleEncryptor;
import com.dorratra.util.thread.DefaultThreadFactory;
import com.dorratra.util.thread.IThreadFactory;
import com.dorratra.wilyassert.Assertion;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;

/**
 * Required base class for all transport implementations that communicate between
 * Hub processes.
 * @internal
 */
public abstract class ABaseTransport implements IRemoteTransport
{
	private BoundedChannel fTransmitChannel;
	private PostOfficeHub fPostOfficeHub;
	private volatile boolean fIsClosed;
	private InputStream fInputStream;
	private OutputStream fOutputStream;
	private String fNodeName;	
	private IThreadFactory fThreadFactory;
	private TransportConfiguration fTransportConfig;
	private IModuleFeedbackChannel fFeedback;
	private boolean fTransportUp;
	private String fRouteConnectionInfo = "{Unconnected}";
	private final PingMessage fPingMessage = new PingMessage();
	private Address fPingAddress;
	private ISerializationHandler fSerializationHandler;
	private int fIsengardProtocolVersion;	

	/**
	 * Read once at class load from the system property wily.MessageOfferTimeOut; later changes to
	 * the property have no effect.
	 */
	private static final long sMessageOfferTimeoutInMilliseconds = getOfferTimeout();

	/**
	 * Non-numeric, zero or negative values fall back to kWaitTimeInMilliseconds. For example,
	 * "2500" gives 2500 ms, while "-1" or "abc" gives 10 000 ms. That constant is declared further
	 * down but is a compile-time constant, so it already holds its value here; a non-constant
	 * initializer would make the fallback 0.
	 */
	private static long getOfferTimeout() {
		long offerTimeOut = 0;

		try {
			String offerTimeOutStr = System.getProperty("wily.MessageOfferTimeOut");
			if (offerTimeOutStr!=null) {
				offerTimeOut = Long.parseLong(offerTimeOutStr);
			}
		} catch (Exception e) {
			offerTimeOut = 0;
		}

		if (offerTimeOut > 0) {
			return offerTimeOut;
		} else {
			// ten seconds
			return kWaitTimeInMilliseconds;
		}
	}

	/**
	 * The defaults let a transport work without setThreadFactory or setTransportConfiguration
	 * being called.
	 */
	protected ABaseTransport(int version)
	{
		fThreadFactory = new DefaultThreadFactory(true);
		fTransportConfig = new TransportConfiguration();
		fSerializationHandler = new DefaultSerializationHandler();
		fIsengardProtocolVersion = version;
	}

	/** 
	 * Required transport implementation method.  
	 * Specifies the thread factory used by a given transport.
	 */
	public void setThreadFactory(IThreadFactory factory)
	{
		// Null leaves the current factory in place.
		if (factory != null)
		{
			fThreadFactory = factory;
		}
	}

	/**
	 * Required transport implementation method.
	 * Specifies the TransportConfiguration object for the transport. 
	 */
	public void setTransportConfiguration(TransportConfiguration transportConfig)
	{
		// Null leaves the current configuration in place. Set it before initialize, because the
		// queue size is read there.
		if (transportConfig != null)
		{
			fTransportConfig = transportConfig;
		}
	}

	/**
	 * Required transport implementation method.
	 * Initializes standard Isengard objects in the transport
	 * @throws IOException
	 */
	public void initialize(PostOfficeHub hub) throws IOException
	{
		// Must run before any sendMessage, because the transmit queue, feedback channel and ping
		// address are created here.
		fPostOfficeHub = hub;
		fFeedback = hub.getFeedbackChannel();
		fTransmitChannel = new BoundedLinkedQueue(fTransportConfig.getOutgoingMessageQueueSize());
		fPingAddress = new Address(hub);
	}

	/**
	 * Checks to see if the transport is closed.
	 * @return true if the transport is closed, false otherwise.
	 */
	public boolean isClosed()
	{
		return fIsClosed;
	}

	/**
	 * @see com.dorratra.isengard.postofficehub.link.IRemoteTransport#close()
	 */
	public void close()
	{
		// The flag is tested and set under the lock, so the teardown below runs only once even
		// with concurrent callers.
		synchronized(this)
		{
			if (isClosed())
				return;
			
			fIsClosed = true;
		}
		
		// Order of teardown: the remote connection first, then the delivery strategy, then the
		// queue is drained.
		closeRemoteConnection();

		if ( fMessageDeliveryStrategy != null )
		{
		    // the message delivery strategy is null if the connection was never completed
		    fMessageDeliveryStrategy.tearDown();		    
		}

		if (fTransmitChannel != null)
		{
			// clear the messages so that any waiting Senders can wake up, figure out we are closed and exit...
			try
			{
				// Each poll waits up to 1 ms, and draining stops at the first empty poll.
				while(fTransmitChannel.poll(1) != null) { }
			}
			catch(InterruptedException ie)
			{
				// just exit, we can't safely clear out the outgoing message queue any further
			}
		}		
	}

	/**
	 * @see com.dorratra.isengard.postofficehub.IRoutable#sendMessage(com.dorratra.isengard.message.AMessage, com.dorratra.isengard.postoffice.Address)
	 */
	public void sendMessage(AMessage message, Address address)
	{
		sendMessage(message, address, false);
	}
	
	/**
	 * Returns once the message is queued, dropped or the transport is closed; an interrupt never
	 * escapes to the caller.
	 */
	public void sendMessage(AMessage message, Address address, boolean shouldDropIfQueueNotEmpty)
	{
		Assertion.wilyAssert(address != null, "The message address should not be null.");

		// retries after interruption until the message is queued or the transport is closed
		int interruptedExceptionCount = 0;
		while (true)
		{
		    try
			{
				synchronized(this)
				{
					// The transport can still close after this check; sendMessageInternal then
					// offers to a queue that close is draining.
					if (isClosed())
						return;
				}
					
				sendMessageInternal(message, address, shouldDropIfQueueNotEmpty);
			
				return;
			}
			catch (InterruptedException e)
			{        
				if (fFeedback.isTraceEnabled(sModule))
				{
					fFeedback.trace(sModule, 
							new StringBuffer()
							.append(ABaseTransport.class.getName())
							.append(" ").append(getRouteConnectionInfo())
							.toString(), e);
				}

				// Catching InterruptedException clears the thread's interrupt status, so the retry
				// can block again. After 100 catches one error is logged and later ones are
				// retried silently; the counter stops at 100, so it cannot overflow.
				if (interruptedExceptionCount < 100)
				{
					interruptedExceptionCount++;
					if (interruptedExceptionCount == 100)
					{
						fFeedback.error(sModule,
								new StringBuffer()
								.append(ABaseTransport.class.getName())
								.append(" running in tight loop. Already caught ")
								.append(interruptedExceptionCount)
								.append(" exceptions while sending outgoing message [")
								.append(message)
								.append("] to ")
								.append(getRouteConnectionInfo())
								.append(". Further exceptions will not be logged.")
								.toString(), e);
					}
				}
			}
		}
	}
	
	/**
	 * Makes two offers. The first waits 500 ms; if it fails, a throttled notice is logged and a
	 * second offer waits sMessageOfferTimeoutInMilliseconds. If that also fails, the transport is
	 * closed and the message is dropped. With the default this is at most 500 + 10 000 = 10 500
	 * ms.
	 */
	private void sendMessageInternal(AMessage message, Address address, boolean shouldDropIfQueueNotEmpty) 
	  throws InterruptedException
    {
		// A stalled queue closes the transport inside the check, and the message is then dropped.
		if (!checkIsOutgoingMessageQueueMoving())
			return;

		boolean success = false;
		
		// pingRemoteHost sets this so that a ping is not queued behind other traffic. The cast
		// holds because initialize creates a BoundedLinkedQueue.
		if (shouldDropIfQueueNotEmpty)
		{
			if (((BoundedLinkedQueue) fTransmitChannel).size() > 0)
			{
				// don't send the Address entry
				return;
			}
		}
		
		success = fTransmitChannel.offer(new DeliveryItem(message, address), 500);
		if (!success) {					
			// At most one notice per kSlowWarningInterval (3 s); fLastSlowWarning is shared with
			// the stall check, so either warning can silence the other.
			if (System.currentTimeMillis() > fLastSlowWarning + kSlowWarningInterval) {
				fLastSlowWarning = System.currentTimeMillis();
				if (fFeedback.isVerboseEnabled()) {

					Object[] args = new Object[] {String.valueOf(((BoundedLinkedQueue)fTransmitChannel).size()), 
							getRouteConnectionInfo(), String.valueOf(sMessageOfferTimeoutInMilliseconds)};
					String msg = MessageFormat.format("Outgoing message queue limit of {0} reached for connection {1}."
							+  "  Waiting for {2} milliseconds ", args);

					fFeedback.verbose(msg);
				}
			} 			
			success = fTransmitChannel.offer(new DeliveryItem(message, address), sMessageOfferTimeoutInMilliseconds);
		}	
		
		
		if (!success) {			
			/* we could not put the item on the outgoing message transmit channel, so we kill the connection here */
			Object[] args = new Object[] {String.valueOf(((BoundedLinkedQueue)fTransmitChannel).size()), getRouteConnectionInfo()};
			String msg =
				MessageFormat.format(
						"Timed out adding to outgoing message queue. Limit of {0} reached. Terminating connection: {1}", args);
			
			fFeedback.warn(msg);
			close();
		}	

	}
	
	/**
	 * Runs only when a message is sent, at most every kDeliveryCheckInterval (20 s) after the last
	 * change of the queue head. If the same item stays at the head past kDeliveryMaxTime (120 s),
	 * the transport is closed and false is returned. For example, if the head is first seen at 0
	 * s, the first send after 120 s closes the connection. Once 20 s have passed without a change,
	 * every send checks again, because the checkpoint is not advanced.
	 */
	private boolean checkIsOutgoingMessageQueueMoving()
	{
		/*
		 * Check to see if the head of the delivery queue has been the same
		 * for some time, and log warnings, or terminate the connections.
		 */
		final long thisDeliveryCheckTime = MasterClock.currentTimeMillis();
		if (thisDeliveryCheckTime > fLastDeliveryCheckPoint + kDeliveryCheckInterval)
		{
			final Object thisDeliveryCandidate = fTransmitChannel.peek();
			// Compared by identity: the same DeliveryItem still at the head means nothing was
			// taken from the queue. An empty queue seen twice is not a stall.
			if (thisDeliveryCandidate != fLastDeliveryCandidate)
			{
				fLastDeliveryCheckPoint = thisDeliveryCheckTime;
				fLastDeliveryCandidate = thisDeliveryCandidate;
			}
			else if (thisDeliveryCandidate != null)
			{
				final long currentTime = System.currentTimeMillis();
				if (currentTime > fLastSlowWarning + kDeliveryCheckInterval)
				{
					fLastSlowWarning = currentTime;
					if (fFeedback.isVerboseEnabled())
					{
						fFeedback.verbose(new StringBuffer()
						           .append("Outgoing message queue is moving slowly: ")
						           .append(getRouteConnectionInfo())
						           .toString());
					}
				}
				
				if (thisDeliveryCheckTime > fLastDeliveryCheckPoint + kDeliveryMaxTime)
				{
					fFeedback.warn(new StringBuffer()
					        .append("Outgoing message queue is not moving. Terminating connection: ")
					        .append(getRouteConnectionInfo())
					        .toString());
					
					close();
					return false;
				}
			}
		}
		return true;
	}

	/** 
	 * Route is now visible through the link. Standard behavior.
	 * @see com.dorratra.isengard.postofficehub.link.IRemoteTransport#routeUp(Route)
	 */
	public void routeUp(Route route)
	{
		PostOfficeSpecifier routeName =route.getPostOffice();
		sendMessage(new AddRouteMessage(routeName, route.getHops()), new Address(fPostOfficeHub));
	}

	/** 
	 * Route is no longer available through the link. Standard behavior.
	 * @see com.dorratra.isengard.postofficehub.link.IRemoteTransport#routeDown(Route)
	 */
	public void routeDown(Route route)
	{
		PostOfficeSpecifier routeName =route.getPostOffice();
		sendMessage(new RemoveRouteMessage(routeName), new Address(fPostOfficeHub));
	}

	/**
	 * Returns a content-rich text description of the active connection.
	 * This information is built from the following sources:
	 * <ul>
	 * <li> The node name of the remote host, as communicated over the TCP/IP connection, during Link setup.</li>
	 * <li> The remote TCP/IP address </li>
	 * <li> The remote port to which the TCP/IP request connects </li>
	 * <li> The connection type of the remote host </li>
	 * </ul>
	 */
	public String getRouteConnectionInfo()
	{
		return fRouteConnectionInfo;
	}
	
	/**
	 * Returns the isengard protocol version supported by this IRemoteTransport
	 */
	public int getIsengardProtocolVersion()
	{
		return fIsengardProtocolVersion;
	}
	
	/**
	 * Waits for the connection to be set up, then sends a ping to the remote host.
	 */
	public void pingRemoteHost() throws Exception
	{
		// Blocks until completeConnection releases the latch, which happens even if setup failed.
		fSetupConnectionLatch.acquire();
		// Passing true drops the ping when the queue already holds messages.
		sendMessage(fPingMessage, fPingAddress, true);		
	}
	
	/**
	 * Required transport implementation method.
	 * Called when the transport goes down unexpectedly.
	 */
	public void notifyTransportDown()
	{
		synchronized(this)
		{
			// fTransportUp becomes true only in completeConnection, so a transport that never came
			// up does not notify the hub.
			if (fTransportUp == false)
			{ 
			    // avoid notifying the hub more than once
				return;
			}
				
			fTransportUp = false;
		}
		
		fPostOfficeHub.notifyTransportDown(this);
	}

	/**
	 * @see com.dorratra.isengard.postofficehub.link.IRemoteTransport#getInputStream()
	 */	
	public InputStream getInputStream()
	{
		return fInputStream;
	}

	/**
	 * @see com.dorratra.isengard.postofficehub.link.IRemoteTransport#getOutputStream()
	 */
	public OutputStream getOutputStream()
	{
		return fOutputStream;
	}
	
	/**
	 * @see com.dorratra.isengard.postofficehub.link.IRemoteTransport#getSerializationHandler()
	 */
	public ISerializationHandler getSerializationHandler()
	{
		return fSerializationHandler;
	}
	
	/**
	 * Required Isengard transport implementation method.
	 * Returns the transport feedback channel.
	 */
	public IModuleFeedbackChannel getFeedbackChannel()
	{
		return fFeedback;
	}
	
	/**
	 * Returns the ThreadFactory assigned to the Transport.
	 */
	public IThreadFactory getThreadFactory()
	{
		return fThreadFactory;
	}

	/**
	 * Returns the PostOfficeHub
	 */
	public PostOfficeHub getPostOfficeHub()
	{
		return fPostOfficeHub;
	}

	/**
	 * Returns the TransportConfiguration
	 */
	public TransportConfiguration getTransportConfiguration()
	{
		return fTransportConfig;
	}
	
	public Latch getSetupConnectionLatch()
	{
		return fSetupConnectionLatch;
	}
	
	/**
	 * Released once in completeConnection; a released Latch stays released, so later
	 * pingRemoteHost calls do not block.
	 */
	private final Latch fSetupConnectionLatch = new Latch();

	/**
	 * A container for the obfuscated and buffered DataInput and DataOutput
	 * streams.
	 */
	protected static class DataStreams
	{
		public DataInputStream getDataInputStream()
		{
			return fDataInput;
		}
		
		public DataOutputStream getDataOutputStream()
		{
			return fDataOutput;
		}
		
		private DataStreams(InputStream input, OutputStream output)
		{
			fDataInput = new DataInputStream(input);
			fDataOutput = new DataOutputStream(output);
		}
		
		private final DataOutputStream fDataOutput;
		private final DataInputStream fDataInput;
	}
	
	protected void setNodeName(String nodeName)
	{
		fNodeName = nodeName;
	}	
	
	public String getNodeName()
	{
		return fNodeName;
	}

	/**
	 * Selects the serialization handler for the negotiated serialization mode.
	 * @throws IOException if the mode is not recognized
	 */
	protected void setSerializationHandler(int serializationType) throws IOException
	{
		ISerializationHandler handler = null;

		if (serializationType == KHandshakeOpcodes.kOp_ImplicitJavaSerializeMode)
		{
			handler = new DefaultSerializationHandler();
		}
		else if (serializationType == KHandshakeOpcodes.kOp_ExplicitSerializeMode)
		{
			handler = new ThrowableOnlySerializationHandler(getFeedbackChannel(), sModule);
		}
		else
		{
			// An unknown mode fails with IOException and keeps the previous handler.
			throw new IOException("Unrecognized serialization mode: " + serializationType);
		}
		
		fSerializationHandler = handler;
	}
	
	/**
	 * Called by both client-side and server-side operations, after a connection has
	 * been negotiated.  This method:
	 * <ul>
	 * <li> sets up the delivery strategy </li>
	 * <li> releases any threads waiting for the connection setup </li>
	 * <li> builds the standard IRemoteTransport.getRouteConnectionInfo() message </li>
	 * <li> notifies the hub that the transport is up </li>
	 * </ul>
	 */
	protected void completeConnection(DataStreams streams, 
	                                  IMessageDeliveryStrategy deliveryStrategy, 
									  boolean isDeliveryStrategyOutgoing) throws IOException
	{
		int connectionID = 0;
		// The counter is shared by all transports and starts at 1. The increment is done under the
		// class lock because ++ on a volatile field is not atomic. This gives thread names such as
		// "<hub> Hub Receive 1" and "<hub> Hub Transmit 1".
		synchronized(ABaseTransport.class)
		{
			connectionID = sConnectionID++;
		}

		StringBuffer recvNameBuffer = new StringBuffer()
			.append(fPostOfficeHub.getHubName())
			.append(" Hub Receive ")
			.append(connectionID);
		String recvName = recvNameBuffer.toString();
		
		StringBuffer transmitNameBuffer = new StringBuffer()
			.append(fPostOfficeHub.getHubName())
			.append(" Hub Transmit ")
			.append(connectionID);
		String transmitName = transmitNameBuffer.toString();
        		
		// the latch is released even if setup fails, so waiting threads are woken up
		try
		{
			// If setUp throws, fMessageDeliveryStrategy stays null, so close skips tearDown, and
			// fTransportUp stays false.
			deliveryStrategy.setUp(recvName, transmitName, isDeliveryStrategyOutgoing);
			fMessageDeliveryStrategy = deliveryStrategy;

			/*
			 * Successfully connected.  Store the objects in the class and let the
			 * senders in the house.
			 */
			synchronized(this)
			{
				fTransportUp = true;
			}
		}
		finally
		{
			// notify all listeners that this transport is completely set up
			fSetupConnectionLatch.release();				
		}

		// Reached only when setUp succeeded. The info is built before the hub is notified, so
		// listeners see the connected description instead of "{Unconnected}".
		updateRouteConnectionInfo();
		fPostOfficeHub.notifyTransportUp(this);
	}	

	/**
	 * Implemented by RemoteClientTransports, asks if we should use
	 * DataEncrypting streams or not
	 */
	protected abstract boolean isTrafficObfuscated();
	
	/**
	 * Default message routing for incoming transports.
	 */
	public void routeMessage(AMessage message, Address address)
	{
		fPostOfficeHub.notifyMessageReceived(message, address, this);
	}
	
	/**
	 * Returns the channel of outgoing messages.
	 **/
	public BoundedChannel getTransmitChannel() {
	  return fTransmitChannel;
	}
	
    /**
	 * Decorate the raw input stream for this connection.
	 * Default implementation buffers the stream unless buffering is deferred,
	 * and decrypts it if the traffic is obfuscated.
	 **/
	protected InputStream decorateInputStream( final InputStream in, 
	                                           final boolean deferStreamBuffering ) {

	    InputStream retval = null;

	    // event-based incoming IO does its own buffering
	    if (!deferStreamBuffering) {
	    	retval = InputStreamBufferer.bufferStream(in);
	    } else {
	    	retval = in;
	    }

	    // Decryption wraps the buffered stream, so raw bytes are buffered before they are
	    // decrypted.
	    if (isTrafficObfuscated())
		{
			retval = new EncryptInputStream(retval, new SimpleDecryptor(180150000));
		}
		
        return retval;
	}

    /**
	 * Decorate the raw output stream for this connection.
	 * Default implementation wraps the stream in a NonSyncBufferedOutputStream
	 * and encrypts it if the traffic is obfuscated.
     **/	
	protected OutputStream decorateOutputStream( OutputStream out ) {
	    
	    // Unlike input, output is always buffered, whatever deferStreamBuffering says; encryption
	    // then wraps the buffer.
	    out = new NonSyncBufferedOutputStream(out);
	    
	    if (isTrafficObfuscated())
		{
			out = new EncryptOutputStream(out, new SimpleEncryptor(180150000));
		}

		return out;
	}
	
	/**
	 * Creates the DataOutputStream and DataInputStream for transmitting and receiving
	 * Isengard data.
	 * These streams are:
	 * <ul>
	 * <li> buffered </li>
	 * <li> obfuscated: uses SimpleEncryptor and SimpleDecryptor if the traffic is obfuscated. </li>
	 * </ul>
	 */
	protected DataStreams createStreams(InputStream in, OutputStream out, 
		boolean deferStreamBuffering)
			throws IOException
	{
	    // The decorated streams are also kept as fInputStream and fOutputStream for getInputStream
	    // and getOutputStream.
	    fInputStream = decorateInputStream(in, deferStreamBuffering);
	    fOutputStream = decorateOutputStream(out);		

		return new DataStreams(fInputStream, fOutputStream);
	}
	
	/**
	 * Creates a descriptive text string of the Link.
	 */
	private void updateRouteConnectionInfo()
	{
		// Relies on getRemoteAddress, getRemotePort and getType from the concrete transport, and
		// on the node name set before connection completes.
		StringBuffer connectionInfo = new StringBuffer();
		
		connectionInfo
			.append("Node=")
			.append(fNodeName)
			.append(", ");
		connectionInfo
			.append("Address=")
			.append(this.getRemoteAddress())
			.append(":")
			.append(getRemotePort())
			.append(", ");
		connectionInfo
			.append("Type=")
			.append(this.getType());
		
		fRouteConnectionInfo = connectionInfo.toString();
	}

	public void incrementCorruptedMessageCount()
	{
		fPostOfficeHub.incrementCorruptedMessageCount();
	}
	
	//
	// ---------- Logic for delivering messages ----------
	//
	
	private IMessageDeliveryStrategy fMessageDeliveryStrategy;

	private long fLastSlowWarning; // used for all warning messages that would occur too frequently in the logs
	private static final long kSlowWarningInterval = 3000L;
	private static final long kWaitTimeInMilliseconds = 10* 1000L;

	//
	// --------- Static fields ----------
	//

	/**
	 * Identifying shared static field.
	 */
	public static final Module sModule = new Module("Transport");

	/**
	 * Static counter used to name the receive and transmit threads
	 * of the delivery strategies.
	 * Access to this field should be synchronized on ABaseTransport.class
	 */
	private static volatile int sConnectionID = 1;

	private static final boolean DEBUG_kPrintMessageCallStackOnErrors = false;

	/** Time checked to see if nothing in the delivery queue has changed */
	private static final long kDeliveryCheckInterval = 20000L;
	
	/** How long to wait if delivery queue has not changed before closing the connection */
	private static final long kDeliveryMaxTime = 120000L;

	//
	// --------- Local fields ----------
	//
	
	/** When the head of the delivery queue was last seen to change. */
	private long fLastDeliveryCheckPoint = MasterClock.currentTimeMillis();
	
	/** What was the object at the head of the delivery queue during the last check? */
	private Object fLastDeliveryCandidate;
}
