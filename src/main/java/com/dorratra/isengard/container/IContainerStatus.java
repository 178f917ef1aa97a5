/*
 * Message-stream contract for container status events, with one callback each for a bean's
 * activation, passivation and change, each given the bean's descriptor.
 */
package com.dorratra.isengard.container;

import com.dorratra.isengard.container.beans.IsengardBeanDescriptor;
import com.dorratra.isengard.messageprimitives.stream.IMessageStream;

public interface IContainerStatus extends IMessageStream {
   static final int kInterfaceVersion = 1;

   void onBeanActivated(IsengardBeanDescriptor bean);

   void onBeanPassivated(IsengardBeanDescriptor bean);

   void onBeanChange(IsengardBeanDescriptor bean);
}
