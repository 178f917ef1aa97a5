/*
 * Adapts the stream-matching subscription base to a BeanActivator, forwarding each matching
 * stream's arrival and departure, with its registry properties, to the bean.
 */
package com.dorratra.isengard.container;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.stream.StreamSpecifier;
import com.dorratra.isengard.ongoingquery.QuerySyntaxException;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.registry.RegistryEntry;
import com.dorratra.isengard.service.subscription.stream.AStreamSubscription;

class BeanStreamSubscription extends AStreamSubscription {

   private final BeanActivator fBean;

   public BeanStreamSubscription(PostOffice po, String matchingPattern, BeanActivator bean) throws QuerySyntaxException,
      ConnectionException {
      super(po, matchingPattern);
      fBean = bean;
      // Activation runs only after fBean is assigned, so any callback that follows never finds a
      // null bean.
      activateSubscription();
   }

   protected void newStreamAvailable(StreamSpecifier stream, RegistryEntry properties) {
      fBean.newStreamAvailable(stream, properties);
   }

   protected void streamWentAway(StreamSpecifier stream, RegistryEntry properties) {
      fBean.streamWentAway(stream, properties);
   }

}
