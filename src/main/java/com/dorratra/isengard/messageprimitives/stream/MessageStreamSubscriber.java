package com.dorratra.isengard.messageprimitives.stream;

import com.dorratra.isengard.message.AControlMessage;
import com.dorratra.isengard.message.AMessage;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.IRawMethodHandler;
import com.dorratra.isengard.messageprimitives.MethodCallMessage;
import com.dorratra.isengard.messageprimitives.MethodCallUtilities;
import com.dorratra.isengard.postoffice.Address;
import com.dorratra.isengard.postoffice.IPostOfficeNotification;
import com.dorratra.isengard.postoffice.Mailbox;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.postoffice.PostOfficeSpecifier;
import com.dorratra.util.feedback.Module;
import com.dorratra.wilyassert.Assertion;

/**
 * A MessageStreamSubscriber is a Mailbox that subscribes to a Stream and
 * dispatches the received stream messages to a call handler.
 * Closing the subscriber unsubscribes it from the stream.
 */

public class MessageStreamSubscriber extends Mailbox implements IPostOfficeNotification
{
	private static Module sModule = new Module("MessageStreamSubscriber");
	/** Stream address being subscribed to, null if no subscription */
	private volatile Address fSubscribedTo;
	/** Class that implements method calls being received */
	private IMessageStream fCallHandler;


	/**
	 * Constructor.
	 */
	public MessageStreamSubscriber(PostOffice po)
	{
		super(po);

		receivePostOfficeNotification(this);
	}

	/**
	 * subscribeTo - Subscribe to the stream at the given address.
	 * This stream subscriber cannot already be subscribed.
	 * @param streamAddress Address of stream to subscribe to.
	 * @param callHandler Object which will handle stream callbacks.  This must implement any published interface.
	 * @throws ConnectionException If communication with the stream publisher fails.
	 */
	public void subscribeTo(Address streamAddress, IMessageStream callHandler) throws ConnectionException
	{
		// Only one subscription at a time is allowed; call unsubscribe first to switch streams.
		Assertion.wilyAssert(fSubscribedTo == null);

		IMessageStreamPublisherService publisherService = MessageStreamPublisher.getInterface(getPostOffice(), streamAddress);
		String streamInterfaceName = publisherService.getInterfaceName();
		
		// Verify that the class handed in properly implements the stream interface being published.
		// Only do this if it isn't implementing IRawMethodHandler, otherwise we have to have faith and just
		// hand it the method calls and hope that they are for the right interface
		try
		{
			Class handlerClass = callHandler.getClass();
			// The interface is loaded through the handler's own class loader, so the check
			// compares classes as the handler sees them.
			Class c = handlerClass.getClassLoader().loadClass(streamInterfaceName);
			if (! (c.isAssignableFrom(handlerClass) || (callHandler instanceof IRawMethodHandler)))
			{
				throw new ClassCastException("Stream handler " + callHandler.getClass().getName() + " does not implement published interface " + c.getName());
			}
		}
		catch(ClassNotFoundException e)
		{
			// An interface that cannot be loaded is tolerated only for raw handlers, which take
			// calls without a type check.
			if (!(callHandler instanceof IRawMethodHandler))
			{
				throw new NoClassDefFoundError(e.getMessage());
			}
		}	
		
		// Set before the subscribe request, so messages sent as soon as the publisher adds this
		// mailbox already find the handler.
		fSubscribedTo = streamAddress;
		fCallHandler = callHandler;
		
		setInvocationHandler(callHandler);
		
		try
		{
			publisherService.subscribeToStream(getAddress());
		}
		catch (ConnectionException e)
		{
			// not subscribed, so subscribeTo may be tried again
			fSubscribedTo = null;
			throw e;
		}
	}

	/**
	 * Unsubscribe from the stream being subscribed to.  If there is no subscription, this does nothing.
	 */
	public void unsubscribe()
	{
		Address subscribedTo = fSubscribedTo;
		if (subscribedTo != null)
		{
			// Tell publisher that we want to unsubscribe.
			IMessageStreamPublisherService publisherService = MessageStreamPublisher.getInterface(getPostOffice(), subscribedTo);
			try
			{
			publisherService.unsubscribeToStream(getAddress());
			}
			catch (ConnectionException ce)
			{
				// Fine with me, if this one couldn't make it, I'll wait for MessageUndeliverableExceptions from the publisher to tell me to unsubscribe
			}

			// Cleared even when the publisher could not be told, so a later subscribeTo passes the
			// assertion.
			fSubscribedTo = null;
		}
	}

	/**
	 * Close this Stream, unsubscribing from the published stream in the process.
	 */
	public void close()
	{
		// Unsubscribe runs before super.close, while this mailbox still has its address.
		unsubscribe();

		cancelPostOfficeNotification(this);
		

		super.close();
	}

	private void publisherStoppedInternal()
	{
		fSubscribedTo = null;

		publisherStopped();
	}
	
	public Address getPublisherAddress()
	{
		return fSubscribedTo;
	}
	
	protected void publisherStopped()
	{
	}

	/**
	 * Receive a message and dispatch it to handling code.
	 */
	public final void receiveMessage(AMessage msg)
	{
		// Control messages other than StreamCloseMessage are ignored. Any other message is taken
		// to be a MethodCallMessage.
		if (msg instanceof AControlMessage)
		{
			if (msg instanceof StreamCloseMessage)
			{
				publisherStoppedInternal();
			}
		}
		else
		{
			MethodCallMessage m = (MethodCallMessage)msg;
			try
			{
				// Handler exceptions are logged, not thrown, so one failing call does not stop
				// later messages.
				MethodCallUtilities.callInterface(fCallHandler, m);
			}
			catch(Throwable e)
			{
				getFeedbackChannel().error(sModule, "Caught exception while handling stream message.", e);
			}
		}
	}

	// ---------------------------------------------------------------------
	// -------------------- IPostOfficeNotification interface --------------
	// ----------------------------------------------------------------------


	public void postOfficeAdded(PostOfficeSpecifier added)
	{
	}

	public void postOfficeRemoved(PostOfficeSpecifier removed)
	{
		Address subscribedTo = fSubscribedTo;

		// The publisher's post office vanished, so no close message will come; this is treated as
		// a stop.
		if (subscribedTo != null && removed.equals(subscribedTo.getPostOffice()))
		{
			publisherStoppedInternal();
		}
	}
}
