/*
 * Runs the sending side of a route. On its task thread it builds the serializing stream over the
 * transport's output stream, then loops delivering queued messages while the connector is
 * executing and the delivery task wants to continue. Creating the stream reports success or
 * failure to any thread blocked waiting for the route. When nothing has been sent for more than
 * the ping threshold, it pings the remote host. However the work ends, the transport is told it is
 * down and the stream is closed.
 */
package com.dorratra.isengard.postofficehub.link.v1;

import com.dorratra.util.clock.MasterClock;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.io.IKeyedClassLoader;

import java.io.IOException;
import java.io.ObjectOutput;

class OutgoingRouteConnector extends ARouteConnector
{

    private static Module sModule = new Module("OutgoingRouteConnector");
    private static final long kPingThreshold = 30 * 1000; // 30 seconds
    private int fStreamVersion;
    private IKeyedClassLoader fKeyedClassLoader;

    /**
     * Throws IllegalStateException at once if the transport lacks the output stream, transmit
     * channel or serialization handler that doTask needs.
     */
    public OutgoingRouteConnector(ABaseTransport transport, int streamVersion, IKeyedClassLoader keyedClassLoader)
    {
        super(transport);
        fKeyedClassLoader = keyedClassLoader;

        fStreamVersion = streamVersion;

        // Check the transport we're given
        if (transport.getOutputStream() == null)
        {
            throw new IllegalStateException("There is no output stream for sending messages.");
        }

        if (transport.getTransmitChannel() == null)
        {
            throw new IllegalStateException("There is no channel for retrieving messages to send.");
        }

        if (transport.getSerializationHandler() == null)
        {
            throw new IllegalStateException("There is no serialization handler.");
        }


    }
    
    /**
     * Extension for subclasses to handle their actions.
     */
    protected void doTask()
    {
        IsengardObjectOutputStream objectOutput = null;

        try
        {

            objectOutput = getObjectOutputStream(fStreamVersion);


            // Send outgoing messages only if the object output stream could be created.
            if (objectOutput != null)
                sendOutgoingMessages(objectOutput);

        } catch (Throwable t)
        {
            getFeedbackChannel().error(sModule, "Closing outgoing route connector due to unrecoverable error.", t);
        }
        finally
        {
            // Make sure the interrupted flag is clear on the way out.
            Thread.interrupted();

            // Placed in finally so the transport is notified even when stream creation failed or a
            // Throwable was caught.
            getTransport().notifyTransportDown();
            closeObjectOutputStream(objectOutput);
        }
    }

    private IsengardObjectOutputStream getObjectOutputStream(int pStreamVersion)
    {
        IsengardObjectOutputStream objectOutput = null;
        // Starts true, so any failure before the assignment below, unchecked ones included, is
        // reported as an error to the blocked thread.
        boolean errorOccurred = true;
        try
        {
            objectOutput = new IsengardObjectOutputStream(
                    getTransport().getOutputStream(),
                    pStreamVersion,
                    fKeyedClassLoader,
                    getTransport().getSerializationHandler(),
                    getFeedbackChannel());

            errorOccurred = false;
        } catch (IOException e)
        {
            // Logged only while the transport is still open.
            if (!getTransport().isClosed())
            {
                getFeedbackChannel().error(sModule, "Unable to create object output stream.", e);
            }
        } finally
        {
            // Placed in finally so a thread blocked on route establishment is released on success
            // and on any failure.
            notifyThreadBlockedOnRouteEstablishment(errorOccurred);
        }

        return objectOutput;
    }

    /**
     * Accepts null, which happens when stream creation failed; errors while closing are ignored.
     */
    private void closeObjectOutputStream(ObjectOutput pOOS)
    {
        try
        {
            if (pOOS != null)
                pOOS.close();
        } catch (Exception e)
        {
        };
    }

    private void sendOutgoingMessages(IsengardObjectOutputStream pObjectOutput)
    {
        AMessageDeliveryTask deliveryTask = new OutgoingMessageDeliveryTask(pObjectOutput, getTransport(),false);
        long lastDeliveredTime = MasterClock.currentTimeMillis();

        while (isExecuting() && deliveryTask.shouldContinueDelivery())
        {
            // Deliver....
            int numDelivered = deliveryTask.deliverNextMessage(true);

            // The waiting call blocks up to 100 ms for a first item; this second call picks up
            // anything queued since without waiting, and the two counts are added.
            numDelivered += deliveryTask.deliverNextMessage(false);
            long currentTime = MasterClock.currentTimeMillis();

            if (numDelivered != 0)
            {
                lastDeliveredTime = currentTime;
            } else
            {
                /* There are no messages to deliver now. 
                 * Ping the other hub if nothing was delivered for longer
                 * than the ping threshold.
                 */
                if ((currentTime - lastDeliveredTime) > kPingThreshold)
                {
                    // Reset before pinging, so a failed ping still waits another full threshold:
                    // quiet since t=0 gives a ping after t=30,000 ms and the next one after
                    // t=60,000 ms.
                    lastDeliveredTime = currentTime;
                    // Failures to ping are ignored.
                    try
                    {
                        getTransport().pingRemoteHost();
                    } catch (Exception e)
                    {
                        // do nothing.
                    }
                }
            }
        }
    }
}
