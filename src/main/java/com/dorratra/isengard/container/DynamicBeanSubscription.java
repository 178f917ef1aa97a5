/*
 * Keeps one message-stream subscriber per stream matching a query, so a bean's call handler
 * receives messages from each matching stream while that stream exists. The nested watcher calls
 * subscribeTo when a stream appears and unsubscribeFrom when it goes away, and both edit
 * fSubscriptions under that map's own lock. Watching starts as the constructor's last step, after
 * every field is set. close stops the watcher first, then closes and clears every per-stream
 * subscriber.
 */
package com.dorratra.isengard.container;

import com.dorratra.isengard.container.beans.AIsengardBean;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.stream.IMessageStream;
import com.dorratra.isengard.messageprimitives.stream.MessageStreamSubscriber;
import com.dorratra.isengard.messageprimitives.stream.StreamSpecifier;
import com.dorratra.isengard.ongoingquery.QuerySyntaxException;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.registry.RegistryEntry;
import com.dorratra.isengard.service.subscription.stream.AStreamSubscription;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class DynamicBeanSubscription {
   /**
    * Module tag used by the nested watcher's trace messages.
    */
   private static Module sModule = new Module("BeanStreamSubscription");

   private final IMessageStream fCallHandler;

   private final AIsengardBean fBean;

   /**
    * StreamSpecifier to its MessageStreamSubscriber; every read and write synchronizes on this map
    * object.
    */
   private final Map fSubscriptions;

   private final PostOffice fPostOffice;

   private final BeanStreamSubscription fStreamSubscription;

   private final IModuleFeedbackChannel fFeedback;

   DynamicBeanSubscription(PostOffice po, IMessageStream handler, AIsengardBean bean, String query)
      throws QuerySyntaxException, ConnectionException {
      fCallHandler = handler;
      fPostOffice = po;
      fBean = bean;
      fSubscriptions = new HashMap();
      fFeedback = po.getFeedbackChannel();
      // The watcher is built first and activated separately on the next line, so
      // fStreamSubscription is assigned before any matching begins.
      fStreamSubscription = new BeanStreamSubscription(this, po, query);
      fStreamSubscription.subscribe();
   }

   void close() {
      // The watcher is stopped first; the per-stream subscribers are then closed and the map
      // emptied while its lock is held.
      fStreamSubscription.close();
      synchronized (fSubscriptions) {
         for (Iterator it = fSubscriptions.values().iterator(); it.hasNext();) {
            MessageStreamSubscriber sub = (MessageStreamSubscriber)it.next();
            sub.close();
         }
         fSubscriptions.clear();
      }
   }

   /**
    * A stream already in the map is skipped, so a repeated availability notice never creates a
    * second subscriber. The entry is stored only after subscribeTo succeeds; on
    * ConnectionException nothing is stored, so a later notice for the same stream tries again.
    */
   private void subscribeTo(StreamSpecifier stream, IMessageStream callHandler) {
      synchronized (fSubscriptions) {
         if (!fSubscriptions.containsKey(stream)) {
            try {
               MessageStreamSubscriber sub = new MessageStreamSubscriber(fPostOffice);
               sub.subscribeTo(stream.getStreamAddress(), callHandler);
               fSubscriptions.put(stream, sub);
            } catch (ConnectionException e) {
               // the stream simply stays unsubscribed
            }
         }
      }
   }

   /**
    * Removing a stream that is not in the map does nothing; a found subscriber is closed while the
    * lock is still held.
    */
   private void unsubscribeFrom(StreamSpecifier stream, IMessageStream callHandler) {
      synchronized (fSubscriptions) {
         MessageStreamSubscriber sub = (MessageStreamSubscriber)fSubscriptions.remove(stream);
         if (sub != null) {
            sub.close();
         }
      }
   }

   /**
    * Static nested class, so it reaches the enclosing instance only through the outer reference it
    * is given.
    */
   private static class BeanStreamSubscription extends AStreamSubscription {
      final DynamicBeanSubscription outer;

      public BeanStreamSubscription(DynamicBeanSubscription subscription, PostOffice po, String matchingPattern) {
         super(po, matchingPattern);
         outer = subscription;
      }

      /**
       * Kept apart from construction so that matching starts only when the outer constructor calls
       * this as its final step.
       */
      public void subscribe() throws QuerySyntaxException, ConnectionException {
         activateSubscription();
      }

      protected void newStreamAvailable(StreamSpecifier stream, RegistryEntry properties) {
         // The trace text is built only when tracing is enabled, which avoids string work on every
         // stream event.
         if (this.getFeedbackChannel().isTraceEnabled())
            this.getFeedbackChannel().trace(
               sModule,
               new StringBuffer("DynamicBeanSubscription available:").append(stream.getStreamName())
                  .append(" for bean ").append(outer.fBean.toString()).toString());
         // Subscribes with the outer handler, so messages from each new stream go to the same call
         // handler.
         outer.subscribeTo(stream, outer.fCallHandler);
      }

      protected void streamWentAway(StreamSpecifier stream, RegistryEntry properties) {
         if (this.getFeedbackChannel().isTraceEnabled())
            this.getFeedbackChannel().trace(
               sModule,
               new StringBuffer("DynamicBeanSubscription available:").append(stream.getStreamName())
                  .append(" for bean ").append(outer.fBean.toString()).toString());
         // Drops and closes the subscriber for the departed stream, if one was stored.
         outer.unsubscribeFrom(stream, outer.fCallHandler);
      }

   }
}
