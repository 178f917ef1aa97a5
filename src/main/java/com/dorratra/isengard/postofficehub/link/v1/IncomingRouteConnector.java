package com.dorratra.isengard.postofficehub.link.v1;

import EDU.oswego.cs.dl.util.concurrent.Latch;
import com.dorratra.util.exception.UnexpectedExceptionError;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.io.IKeyedClassLoader;

import java.io.IOException;
import java.io.ObjectInput;

/**
 * Incoming route connector is responsible for receiving incoming messages from the transport's input stream.
 */
public class IncomingRouteConnector extends ARouteConnector
{
    /**
     * Module used for feedback purposes.
     */
    private static Module sModule = new Module("IncomingRouteConnector");

    /**
     * The keyed class loader for the object input stream.
     */
    private IKeyedClassLoader fKeyedClassLoader;

    /**
     * Used to manage effects of calling getInputStreamVersion().
     */
    private Latch fVersionLatch;

    /**
     * The after-effect of calling getInputStreamVersion().
     */
    private int fInputStreamVersion;

    /**
     * Constructor.
     * @param transport the transport associated with the route connector.
     * @param keyedClassLoader the class loader.
     */
    public IncomingRouteConnector(ABaseTransport transport, IKeyedClassLoader keyedClassLoader)
    {
        super(transport);

        fKeyedClassLoader = keyedClassLoader;
        fVersionLatch = new Latch();

        // An input stream and a serialization handler are required at construction, not at run
        // time.
        if (transport.getInputStream() == null)
        {
            throw new IllegalStateException("There is no input stream for receiving messages.");
        }
        if (transport.getSerializationHandler() == null)
        {
            throw new IllegalStateException("There is no serialization handler.");
        }
    }

    /**
     * Returns the input stream version.  Blocks until this info is available.
     * @return the version of them input stream.
     */
    public int getInputStreamVersion()
    {
        try
        {
            // Blocks until doTask has read the stream version or failed. On failure the version is
            // still 0. An interrupt is turned into an error.
            fVersionLatch.acquire();
        }
        catch (InterruptedException e)
        {
            throw new UnexpectedExceptionError(e);
        }
        return fInputStreamVersion;
    }

    protected void doTask()
    {
        IsengardObjectInputStream input = null;

        try
        {
            // Also releases any thread in blockUntilRouteEstablished, whether creating the stream
            // succeeds or fails.
            input = getObjectInputStream(fKeyedClassLoader);

            /*
             * tell that thread that called getInputStreamVersion that we have the object input stream
             * required to determine the version.  Also receiveIncomingMessages MUST be called right
             * away.  if it is not called the thread that called getInputStreamVersion MUST be
             * notified.
             */
            fInputStreamVersion = input.getStreamVersion();
            // The version is stored before the release so that the waiting thread reads it.
            fVersionLatch.release();

            if (input != null)
            {
                // Receive messages until the connection goes away
                receiveIncomingMessages(input);
            }
        }
        catch (Throwable ouch)
        {
            // Release any thread still waiting in getInputStreamVersion().
            fVersionLatch.release();

            getFeedbackChannel().error(sModule, "Closing incoming route connector due to unrecoverable error.", ouch);
        }
        finally
        {
            // Make sure that we clear any interrupted status
            Thread.interrupted();

            // The transport is reported down however the connector ends, including after an error.
            getTransport().notifyTransportDown();

            closeObjectInputStream(input);
        }
    }

    /**
     * Returns an object input stream.
     * @param keyedClassLoader the class loader needed for the stream.
     * @return The newly created input stream.
     * @throws IOException If an I/O error occurs while creating the object input stream.
     */
    private IsengardObjectInputStream getObjectInputStream(IKeyedClassLoader keyedClassLoader) throws IOException
    {
        IsengardObjectInputStream input = null;
        // Starts true so that any throwable, not only IOException, is reported as a failed
        // establishment.
        boolean errorOccurred = true;

        try
        {
            // Set up Isengard object input stream.
            input = new IsengardObjectInputStream(keyedClassLoader, getTransport().getInputStream(), getTransport().getSerializationHandler(), getFeedbackChannel());
            errorOccurred = false;
        }
        catch (IOException ouch)
        {
            // Only log I/O errors if the route has not already been shutdown.
            if (!getTransport().isClosed())
            {
                getFeedbackChannel().debug(sModule, "Unable to create object input stream.", ouch);
            }
            // Rethrown so that doTask ends, releases the version latch and reports the transport
            // down.
            throw ouch;
        }
        finally
        {
            // Threads waiting for the route are released on both the success and the failure path.
            notifyThreadBlockedOnRouteEstablishment(errorOccurred);
        }
        return input;
    }

    /**
     * Closes an object input stream.
     * @param input stream to be closed.
     */
    private void closeObjectInputStream(ObjectInput input)
    {
        try
        {
            if (input != null)
            {
                input.close();
            }
        }
        catch (Exception ouch)
        {
            // Ignore, we really don't care 
        }
    }

    /**
     * Receive incoming messages from the remote host. Create the message delivery task and
     * deliver messages until it stops or this connector is no longer executing.
     * @param input from the remote host.
     */
    private void receiveIncomingMessages(IsengardObjectInputStream input)
    {
        // Handle incoming messages from this host
        AMessageDeliveryTask task = new IncomingMessageDeliveryTask(input, getTransport());

        // Ends when the connector stops executing or the task stops delivery after an
        // unrecoverable read error.
        while (isExecuting() && task.shouldContinueDelivery())
        {
            task.deliverNextMessage(true);
        }
    }
}
