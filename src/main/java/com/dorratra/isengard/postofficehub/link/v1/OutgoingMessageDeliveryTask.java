/*
 * Drains the transport's transmit channel and serializes each queued address and message pair onto
 * the peer's object stream. The route connector calls deliverNextMessage over and over. That
 * method reads the queue size and clock only when tracing is on, then hands off to
 * deliverNextMessageInternal. There, the first poll may wait up to the given timeout, every
 * further item is taken without waiting, and the stream is flushed once at the end. Any failure
 * calls setStopDelivery, which the caller sees through shouldContinueDelivery; stream-format and
 * runtime failures also route an undeliverable notice back to the message's source.
 */
package com.dorratra.isengard.postofficehub.link.v1;

import EDU.oswego.cs.dl.util.concurrent.BoundedLinkedQueue;
import EDU.oswego.cs.dl.util.concurrent.Channel;
import com.dorratra.isengard.postoffice.MessageUndeliverableMessage;
import com.dorratra.isengard.postofficehub.DeliveryItem;
import com.dorratra.util.clock.MasterClock;
import com.dorratra.util.feedback.Module;

import java.io.IOException;
import java.io.ObjectStreamException;
import java.text.MessageFormat;

/**
 * Delivers messages by taking them out of the fixed channel paired with a
 * transport and writing them down the wire to a peer.
 */
public class OutgoingMessageDeliveryTask extends AMessageDeliveryTask
{
   private static Module sModule = new Module("OutgoingMessageDeliveryTask");
   
   /**
    * Four hours in milliseconds: 4 × 60 × 60 × 1000 = 14,400,000.
    */
   private static final long kCacheResetInterval = 4 * 60 * 60 * 1000; // 4 hours
   /**
    * Clock time after which the next written message clears the stream cache; each time it fires,
    * it moves forward by kCacheResetInterval.
    */
   private long fNextCacheResetTime;
   
   /**
    * The transport's transmit channel; it is cast to BoundedLinkedQueue only to read size and
    * capacity for tracing.
    */
   private final Channel fMessageChannel;

   private final IsengardObjectOutputStream fObjectOutput; 
      
   public OutgoingMessageDeliveryTask(IsengardObjectOutputStream pObjectOutput, 
                                      ABaseTransport pTransport,
                                      boolean pIsTemporary)
   {
      super(pTransport, sModule);     
      fObjectOutput = pObjectOutput;      
      fMessageChannel = pTransport.getTransmitChannel();
      // Marks delivery as running, so the connector's loop on shouldContinueDelivery starts out
      // true.
      setContinueDelivery();
      
      // The first cache clear is due one full interval after construction.
      fNextCacheResetTime = MasterClock.currentTimeMillis() + kCacheResetInterval;
   }
   
   /**
    * Returns how many items this call wrote; when pWaitUntilNextMessage is set, the first poll
    * waits up to 100 ms, otherwise it returns at once on an empty channel.
    */
   public int deliverNextMessage(boolean pWaitUntilNextMessage)
   {
      // Poll for 100 ms worth.
      int timeOutPollInMilliSeconds = pWaitUntilNextMessage ? 100 : 0;
      
      long startTime = 0l;
      int startAtQueueSize = 0;
      
      if ( fIsTraceEnabled )
      {
         startAtQueueSize = ((BoundedLinkedQueue)fMessageChannel).size();
         startTime = System.currentTimeMillis();
      }
      
      int numHandled = deliverNextMessageInternal( timeOutPollInMilliSeconds );
      
      if ( fIsTraceEnabled )
      {
         // A trace is logged only when one call drained at least a full queue's worth, e.g.
         // capacity 500 and 600 handled; the average is total time divided by the count, with a
         // guard for zero.
         if (numHandled >= ((BoundedLinkedQueue)fMessageChannel).capacity())
         {
            long totalTime = System.currentTimeMillis() - startTime;
            
            final String msg;
            
            msg = MessageFormat.format(
               "Processing the total queue element {0} average time {1} total time: {2} for client {3} start queue size {4}",
               new String[]
               {
                  Integer.toString( numHandled ),
                  Long.toString( (numHandled == 0) ? 0l : totalTime / numHandled ),
                  Long.toString(totalTime),
                  getTransport().getRouteConnectionInfo(),
                  Integer.toString(startAtQueueSize)
               });
            
            getFeedbackChannel().trace( sModule, msg);
         }
      }
      
      return numHandled;
   }

   /**
    * Loops again only after an interruption while delivery should continue; any other failure
    * stops delivery and ends the loop.
    */
   private int deliverNextMessageInternal(int timeOutPollInMilliSeconds)
   {
      DeliveryItem item = null;
      IsengardObjectOutputStream objectOutput = fObjectOutput;
      int numHandled = 0;
      boolean tryAgain = true;
      int interruptedExceptionCount = 0;
      
      while( tryAgain )
      {
         tryAgain = false;
         
         try
         {
            boolean wroteData = false;
            
            // Only this first poll may wait; the polls inside the loop use zero, so the drain ends
            // as soon as the channel is empty.
            item = (DeliveryItem)fMessageChannel.poll( timeOutPollInMilliSeconds);
            
            while (item != null)
            {
               if (item.fMessage.getShouldTrace())
               {
                  getFeedbackChannel().info(new StringBuffer("Address ").append(getTransport().getRouteConnectionInfo()).append(" Serializing message: ").append(item.fMessage).toString());
               }
   
               // The address is written before its message, so the reading side must take them in
               // that order.
               objectOutput.writeObject(item.fAddress);
               objectOutput.writeObject(item.fMessage);

               objectOutput.reset();

               numHandled++;
               wroteData = true;
               
               // Checked only when a message is written, so an idle stream keeps its cache until
               // the next write after the deadline.
               if (MasterClock.currentTimeMillis() > fNextCacheResetTime)
               {
                  // Clear out the cache periodically
                  objectOutput.resetCache();
                  fNextCacheResetTime = MasterClock.currentTimeMillis() + kCacheResetInterval;
                  getFeedbackChannel().debug("Clearing Isengard object cache");
               }
               
               if ( fIsTraceEnabled )
               {
                  getFeedbackChannel().trace(sModule, new StringBuffer("Socket Sent ").append(item.fMessage.toString(item.fAddress)).toString());
               }
               
               item = (DeliveryItem)fMessageChannel.poll( 0 );
            } // end while
   
            // One flush per drain rather than per message, so a burst of items goes out together;
            // nothing is flushed when the first poll came back empty.
            if (wroteData)
               objectOutput.flush();
         }
         catch (ObjectStreamException ex)
         {
            // A stream-format failure logs the caller trace if one was recorded, routes an
            // undeliverable notice to the sender's source address, then stops delivery.
            getFeedbackChannel().error(sModule, "Caught an exception writing to connected hub.", ex );
            if ((item != null) && (item.fCallerStackTrace != null))
               getFeedbackChannel().error(sModule, "Message call trace:", item.fCallerStackTrace);
            
            MessageUndeliverableMessage reportError = new MessageUndeliverableMessage(item.fMessage, item.fAddress, "Caught Exception", ex);
            getTransport().routeMessage(reportError, item.fMessage.getSourceAddress());
         
            setStopDelivery();
         }
         catch ( InterruptedException ex )
         {
            // Stop only if the transport was closed; otherwise poll again.
            if ( isTransportClosed() )
            {
               if ( fIsTraceEnabled )
                  getFeedbackChannel().trace(sModule, new StringBuffer("Stopping Delivery of outgoing message to ").append(getTransport().getRouteConnectionInfo()).toString(), ex);
               
               setStopDelivery();
               
            }
            
            // Counted on every interruption; the error is logged once, at exactly the hundredth,
            // so a spinning loop is reported without flooding the log.
            interruptedExceptionCount++;
            if ( interruptedExceptionCount == 100 )
            {
               getFeedbackChannel().error(OutgoingMessageDeliveryTask.class.getName()+" running in tight loop. Already caught "+interruptedExceptionCount+
                        " exceptions while sending outgoing message to "+getTransport().getRouteConnectionInfo()+". Further exceptions will not be logged.", ex );
            }
            // Retry follows shouldContinueDelivery, so after setStopDelivery above the loop exits.
            tryAgain = shouldContinueDelivery();
         }
         catch (IOException ex)
         {
            // Filter out generic messages.
            if (getFeedbackChannel().isDebugEnabled())
            {
               getFeedbackChannel().debug(sModule, "Caught an exception writing to connected hub.", ex );
               if ((item != null) && (item.fCallerStackTrace != null))
                  getFeedbackChannel().debug(sModule, "Message call trace:", item.fCallerStackTrace);
            }
            // Unlike the other failures, an I/O error is logged only at debug level and sends no
            // undeliverable notice.
            setStopDelivery();   
         }
         catch (RuntimeException ex)
         {
            getFeedbackChannel().error(sModule, "Caught a RuntimeException writing to connected hub.", ex);
            
            if (item != null && item.fCallerStackTrace != null)
               getFeedbackChannel().error(sModule, "Message call trace:", item.fCallerStackTrace);
            
            // item stays null when the first poll itself throws, so no notice can be built then.
            if (item != null)
            {
               MessageUndeliverableMessage reportError = new MessageUndeliverableMessage(item.fMessage, item.fAddress, "Caught Exception", ex);
               getTransport().routeMessage(reportError, item.fMessage.getSourceAddress());
            }
         
            setStopDelivery();   
         }
      } // end while
      
      // Counts the items written before any failure; those items stay counted even if a later
      // write fails.
      return numHandled;
   }
}
