package com.dorratra.isengard.postofficehub.link.v1;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

/**
 * Subclasses of this class handle the logic of delivery of
 * messages for a particular transport.
 * @internal
 */
public abstract class AMessageDeliveryTask
{
	/**
	 * Read once at construction, so later trace level changes on the channel are not seen by this
	 * task.
	 */
	protected final boolean fIsTraceEnabled;
	/**
	 * Delivery strategies must have access to a transport, feedback channel,
	 * and a shouldContinueDelivery boolean value.
	 */
	public AMessageDeliveryTask(ABaseTransport transport, Module module)
	{
		super();
		fTransport = transport;
		fFeedback = transport.getFeedbackChannel();
		fIsTraceEnabled = transport.getFeedbackChannel().isTraceEnabled(module);
	}
	
	/**
	 * Returns true while the delivery task should keep delivering messages.
	 */
	public final boolean shouldContinueDelivery()
	{
		// Reads the volatile flag without locking, so a stop set by another thread is seen on the
		// next check.
		return fShouldContinueDelivery;
	}

	/**
	 * Subclass should implement delivery logic.
	 * 
	 * @param waitForMessage waits for a message to be available
	 * to deliver before returning.
	 */
	public abstract int deliverNextMessage(boolean waitForMessage);
	
	/**
	 * Subclasses can call this method to indicate that the delivery task
	 * should continue delivering messages as normal.
	 */
	protected final synchronized void setContinueDelivery()
	{
		fShouldContinueDelivery = true;
	}
	
	/**
	 * Subclasses can call this method to indicate that the delivery task
	 * should not continue delivering messages.  Eventually, the subclass
	 * implementation of deliverNextMessage should return.
	 */
	protected final synchronized void setStopDelivery()
	{
		fShouldContinueDelivery = false;
	}
	
	/**
	 * Returns the transport being delivered to.
	 */
	protected final ABaseTransport getTransport()
	{
		return fTransport;
	}
	
	/**
	 * Asks the transport if it is closed.
	 */
	protected boolean isTransportClosed()
	{
		// Locks on the transport itself, so this waits while any other code holds the transport's
		// monitor.
		synchronized(fTransport)
		{
			return fTransport.isClosed();
		}
	}
	
	/*
	 * Returns the feedback channel for the deliver task.
	 */
	protected final IModuleFeedbackChannel getFeedbackChannel()
	{
		return fFeedback;
	}

	/** Retained transport object */
	private final ABaseTransport fTransport;
	
	/** Retained feedback channel */
	private final IModuleFeedbackChannel fFeedback;
	
	/** Retained flag returned by shouldContinueDelivery() */
	private volatile boolean fShouldContinueDelivery;
}
