package com.dorratra.isengard.postofficehub.link.v1;

import EDU.oswego.cs.dl.util.concurrent.Latch;
import com.dorratra.isengard.util.parameter.CheckParameter;
import com.dorratra.isengard.util.thread.AThreadedExecutable;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

/**
 * ARouteConnector is just that: a asynchronous process for "connecting" a transport by
 * either creating a route (client) or waiting for a route message to be delivered (server).
 */
abstract class ARouteConnector extends AThreadedExecutable
{
    private ABaseTransport fTransport;

    private IModuleFeedbackChannel fFeedback;

    /** Latch that a thread can block on until the route is established. */
    private Latch fLetRouteEstablish;

    /** Set if an error occurs while establishing a route. */
    private volatile boolean fErrorOccurredOnEstablish;

    /**
     * Constructor.
     * @param transport the transport that is associated with the route connector.
     */
    public ARouteConnector(ABaseTransport transport)
    {
        CheckParameter.notNull("Transport", transport);

        fTransport = transport;
        fFeedback = transport.getFeedbackChannel();
        fLetRouteEstablish = new Latch();
    }

    /**
     * Blocks until the route has been established or the connector has failed trying.
     */
    public final boolean blockUntilRouteEstablished()
    {
        // The latch is released from the execution thread, so that thread must not wait on it. It
        // reads the flag as it stands instead.
        if (!isInvokingThreadSameAsExecutionThread())
        {
            try
            {
                fLetRouteEstablish.acquire();
            }
            catch(InterruptedException ouch)
            {
                // interrupted before the route was established: an error, and the interrupt is kept
                Thread.currentThread().interrupt();
                return true;
            }
        }

        // True means establishing the route failed. Once the latch is released, every later call
        // returns at once with the same flag.
        return fErrorOccurredOnEstablish;
    }

    /**
     * Notifies the waiting thread that it should stop blocking.
     * @param errorOccurred true if an error occurred.
     */
    protected final void notifyThreadBlockedOnRouteEstablishment(boolean errorOccurred)
    {
        synchronized(this)
        {
            // The outcome is written before the release so that a thread woken by the latch reads
            // this call's value.
            fErrorOccurredOnEstablish = errorOccurred;
        }
        fLetRouteEstablish.release();
    }

    protected final ABaseTransport getTransport()
    {
        return fTransport;
    }

    protected final IModuleFeedbackChannel getFeedbackChannel()
    {
        return fFeedback;
    }
}
