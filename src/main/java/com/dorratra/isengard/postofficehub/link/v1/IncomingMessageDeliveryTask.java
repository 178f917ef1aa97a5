/*
 * Reads one destination address and then one message per call from the peer's object stream, and
 * routes the message through the transport. Ping messages are read but not routed. When the
 * message cannot be deserialized because its class cannot be resolved, the stream keeps going and
 * an undeliverable notice is routed back toward the sender if an address is known. Other read
 * failures, except NonTerminalIOException, call setStopDelivery so the caller's loop ends. The
 * return value is the count of messages read in this call, so it is 0 or 1.
 */
package com.dorratra.isengard.postofficehub.link.v1;

import com.dorratra.isengard.message.AMessage;
import com.dorratra.isengard.message.PingMessage;
import com.dorratra.isengard.postoffice.Address;
import com.dorratra.isengard.postoffice.CorruptedMessage;
import com.dorratra.isengard.postoffice.MessageUndeliverableMessage;
import com.dorratra.isengard.postofficehub.link.NonTerminalIOException;
import com.dorratra.util.feedback.Module;
import com.dorratra.wilyassert.Assertion;

import java.io.EOFException;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectStreamException;
import java.io.StreamCorruptedException;
import java.net.SocketException;

/**
 * Delivers Isengard messages to the destination routes.
 */
public class IncomingMessageDeliveryTask extends AMessageDeliveryTask
{
    /** Feedback channel module. */
    private static Module sModule = new Module("IncomingMessageDeliveryTask");

    /** Stream for reading messages from peers. */
    private final IsengardObjectInputStream fObjectInput;

    /**
     * Create the delivery task that takes messages from the given stream and
     * routes them using the transport.
     * 
     * @param input
     *            stream for reading messages from peers.
     */
    public IncomingMessageDeliveryTask(IsengardObjectInputStream input,
            ABaseTransport transport)
    {
    	// The static module is shared by every instance and is also used for this class's own
    	// feedback calls.
    	super(transport, sModule);

        fObjectInput = input;

        // Starts in the continue state so a caller that loops on shouldContinueDelivery runs at
        // least once.
        setContinueDelivery();
    }

    /**
     * Reads the next destination and message from the stream and routes the
     * message. Delivery is stopped through {@link #setStopDelivery()} when an
     * unrecoverable error occurs while reading from the input stream.
     * 
     * @return the number of messages read.
     * @param waitForData
     *            ignored, we always wait for data.
     */
    public int deliverNextMessage(boolean waitForData)
    {
        // Declared outside the try so the NonTerminalIOException and CacheCorruptionException
        // handlers can route a notice to it; it stays null if the failure came while reading the
        // address itself.
        Address dest = null;
        // Set to 1 as soon as the message object is read, so it stays 1 even if routing then
        // throws.
        int result = 0;

        try
        {
            final IsengardObjectInputStream stream = fObjectInput;
            final boolean doTrace = fIsTraceEnabled;

            boolean readMsgSucceeded = false;
            Throwable readMsgFailureCause = null;
            AMessage message = null;
            Address routeMessageToAddress = null;

            // Cleared before reading so that a source address left over from the previous message
            // is never used to report this message's failure.
            stream.setLastMessageSourceAddress(null);

            long startTime = 0L;
            if (doTrace)
            {
                startTime = System.currentTimeMillis();
            }

            long readObjDone = 0L;
            long routeDone = 0L;

            // The address always comes first on the stream, and any failure here goes to the outer
            // handlers rather than the inner ones.
            dest = (Address) stream.readObject();

            // Only class-resolution failures are caught here; the message bytes have already been
            // consumed, so the stream stays usable and delivery continues with the next pair.
            try
            {
                message = (AMessage) stream.readObject();
                Assertion.wilyAssert(message != null, "Message should not be null.");

                readMsgSucceeded = true;
                routeMessageToAddress = dest;

                // Counts only messages that actually deserialized; failed reads leave the result
                // at 0.
                result++;

                if (doTrace)
                {
                    // Stays 0 when the read fails, which keeps the slow-read trace below from
                    // running with a null message.
                    readObjDone = System.currentTimeMillis();
                }
            }
            catch (InvalidClassException ouch)
            {
                // The cause is kept so it can be carried in the MessageUndeliverableMessage routed
                // back later.
                readMsgSucceeded = false;
                readMsgFailureCause = ouch;

                String errMsg = new StringBuffer(
                        "Caught exception while deserializing object: ").append(
                        ouch).toString();
                if (getFeedbackChannel().isDebugEnabled(sModule))
                {
                    getFeedbackChannel().debug(sModule, errMsg, ouch);
                }
                else
                {
                    getFeedbackChannel().verbose(sModule, errMsg);
                }
            }
            catch (NoClassDefFoundError ouch)
            {
                // An Error, not an exception, but it is handled the same way so one unloadable
                // class does not end the connection.
                readMsgSucceeded = false;
                readMsgFailureCause = ouch;

                String errMsg = new StringBuffer(
                        "Caught exception while deserializing object: ").append(
                        ouch).toString();
                if (getFeedbackChannel().isDebugEnabled(sModule))
                {
                    getFeedbackChannel().debug(sModule, errMsg, ouch);
                }
                else
                {
                    getFeedbackChannel().verbose(sModule, errMsg);
                }
            }
            catch (ClassNotFoundException ouch)
            {
                // This catch covers only the message read; a ClassNotFoundException from the
                // address read reaches the outer handler and stops delivery.
                readMsgSucceeded = false;
                readMsgFailureCause = ouch;

                String errMsg = new StringBuffer(
                        "Caught exception while deserializing object: ").append(
                        ouch).toString();
                if (getFeedbackChannel().isDebugEnabled(sModule))
                {
                    getFeedbackChannel().debug(sModule, errMsg, ouch);
                }
                else
                {
                    getFeedbackChannel().verbose(sModule, errMsg);
                }
            }

            Assertion.wilyAssert(dest != null, "Destination should not be null.");

            if (readMsgSucceeded)
            {
                if (message.getShouldTrace())
                {
                    getFeedbackChannel().info(
                            new StringBuffer("Deserialized message: ").append(
                                    message).toString());
                }

                if (doTrace)
                {
                    getFeedbackChannel().trace(
                            sModule,
                            new StringBuffer("Received ").append(
                                    message.toString(dest)).toString());
                }

                // Pings are counted as read but not routed, so they only show that the link is
                // alive.
                if (!(message instanceof PingMessage))
                {
                    // The connection info is attached before routing so the receiver can tell
                    // which link the message came from.
                    message.setRemoteHost(getTransport().getRouteConnectionInfo());
                    getTransport().routeMessage(message, routeMessageToAddress);
                }
            }
            else
            {
                // This section handles the case where we are unable to deserialize the
                //  message properly.  If we were able to recover the source address, we will 
                //  send the MessageUndeliverable message.  Otherwise, we can do nothing 
                //  except log the message.

                Address sourceAddress = stream.getLastMessageSourceAddress();

                // When the stream recovered no source address, the destination read for this
                // message is used instead.
                if (sourceAddress == null) // We couldn't deserialize the source address...
                {
                    sourceAddress = dest; // this may be NULL still
                }

                // With no address at all, the failure is only logged, as it was in the inner
                // catch.
                if (sourceAddress != null) // Use the source address if you can get it...
                {
                    MessageUndeliverableMessage reportError = new MessageUndeliverableMessage(
                            "Cannot deserialize message.", readMsgFailureCause);

                    getTransport().routeMessage(reportError, sourceAddress);
                }

            }

            if (fIsTraceEnabled)
            {
                routeDone = System.currentTimeMillis();
                // Only reads slower than 10 seconds are traced; for example a read finishing 12000
                // ms after start is logged with its route time, while a failed read leaves
                // readObjDone at 0, so the difference is negative and nothing is logged.
                if (readObjDone - startTime > 10000L)
                {
                    getFeedbackChannel().trace(
                            sModule,
                            new StringBuffer(
                                    IncomingMessageDeliveryTask.class.getName())
                                    .append(" read time ").append(
                                            readObjDone - startTime).append(
                                            " route time ").append(
                                            routeDone - readObjDone).append(
                                            " message is from ").append(
                                            message.getRemoteHost()).append(
                                            " of type ").append(message)
                                            .toString());
                }
            }
        }
        catch (ClassNotFoundException ouch)
        {
            // Reached only when the destination address class could not be resolved, because the
            // message read catches its own ClassNotFoundException.
            String message = "Unrecoverable connection exception";
            if (getFeedbackChannel().isDebugEnabled(sModule))
            {
                getFeedbackChannel().debug(sModule, message, ouch);
            }
            else
            {
                getFeedbackChannel().verbose(sModule, message);
            }

            setStopDelivery();
        }
        catch (StreamCorruptedException ouch)
        {
            String message = new StringBuffer(
                    "Corrupted stream while reading from node at: ").append(
                    getTransport()).toString();
            if (getFeedbackChannel().isDebugEnabled(sModule))
            {
                getFeedbackChannel().debug(sModule, message, ouch);
            }
            else
            {
                getFeedbackChannel().verbose(sModule, message);
            }

            setStopDelivery();

            // A corrupted stream is counted on the transport as well as ending delivery.
            getTransport().incrementCorruptedMessageCount();
        }
        catch (ObjectStreamException ouch)
        {
            String message = "Caught an exception reading from hub";
            if (getFeedbackChannel().isDebugEnabled(sModule))
            {
                getFeedbackChannel().debug(sModule, message, ouch);
            }
            else
            {
                getFeedbackChannel().verbose(sModule, message);
            }

            setStopDelivery();
        }
        catch (SocketException ouch)
        {
            // A socket error after the transport is closed is the normal result of shutting it
            // down, so it is only logged while the transport is still open.
            if (!getTransport().isClosed())
            {
                String message = new StringBuffer(
                        "Unrecoverable socket exception while reading from node at")
                        .append(getTransport()).toString();
                if (getFeedbackChannel().isDebugEnabled(sModule))
                {
                    getFeedbackChannel().debug(sModule, message, ouch);
                }
                else
                {
                    getFeedbackChannel().verbose(sModule, message);
                }
            }

            setStopDelivery();
        }
        catch (NonTerminalIOException ouch)
        {
            // The only handler that does not stop delivery, so the caller's loop goes on reading
            // the next message.
            getFeedbackChannel().debug(
                    sModule,
                    new StringBuffer(
                            "Recoverable socket exception while reading from node at: ")
                            .append(getTransport()).toString(), ouch);

            // Only a failed method-call result is reported back to the destination; other
            // recoverable errors are just logged.
            if (ouch.isMethodCallResult())
            {
                // An attempt to read the result of a method call failed.

                MessageUndeliverableMessage msgUndeliverable = new MessageUndeliverableMessage(
                        "The result message failed to deserialize because of an Exception",
                        ouch);

                if (dest != null)
                {
                    getTransport().routeMessage(msgUndeliverable, dest);
                }
            }
        }
        catch (EOFException ouch)
        {
            // End of stream reached
            String message = new StringBuffer(
                    "Unexpected end of stream while reading from node at: ")
                    .append(getTransport()).toString();
            if (getFeedbackChannel().isDebugEnabled(sModule))
            {
                getFeedbackChannel().debug(sModule, message, ouch);
            }
            else
            {
                getFeedbackChannel().verbose(sModule, message);
            }

            setStopDelivery();

            // An early end of stream is treated like corruption and counted the same way.
            getTransport().incrementCorruptedMessageCount();
        }
        catch (CacheCorruptionException ouch)
        {
            String message = new StringBuffer(
                    "Cannot deserialize message while reading from node at: ")
                    .append(getTransport()).toString();

            // Logged at error level, unlike the other read failures, before delivery stops.
            getFeedbackChannel().error(sModule, message, ouch);

            setStopDelivery();

            if (dest != null)
            {
                // The corruption notice goes to the destination that was read, because the message
                // for it could not be decoded.
                CorruptedMessage reportError = new CorruptedMessage(ouch);
                getTransport().routeMessage(reportError, dest);
            }
        }
        catch (IOException ouch)
        {
            String message = new StringBuffer(
                    "Unrecoverable socket exception while reading from node at: ")
                    .append(getTransport()).toString();
            if (getFeedbackChannel().isDebugEnabled(sModule))
            {
                getFeedbackChannel().debug(sModule, message, ouch);
            }
            else
            {
                getFeedbackChannel().verbose(sModule, message);
            }

            // Catches the remaining I/O failures, so it must stay after the more specific
            // IOException handlers above.
            setStopDelivery();
        }
        catch (Throwable ouch)
        {
            String message = "Unrecoverable connection exception";
            if (getFeedbackChannel().isDebugEnabled(sModule))
            {
                getFeedbackChannel().debug(sModule, message, ouch);
            }
            else
            {
                getFeedbackChannel().verbose(sModule, message);
            }

            setStopDelivery();
        }

        // Returns 0 for a ping-free failure before the message was read, and 1 once a message
        // object was read, whatever happened after.
        return result;
    }
}
