/*
 * Message-service contract for controlling a container: shutting it down and adding, updating or
 * removing beans by descriptor. kInterfaceVersion holds the interface's version number. addBean
 * reports failures as BeanActivationException, and updateBean returns an Object or throws
 * BeanUpdateException.
 */
package com.dorratra.isengard.container;

import com.dorratra.isengard.container.beans.IsengardBeanDescriptor;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

public interface IContainerControlService extends IMessageService {
   static final int kInterfaceVersion = 1;

   void shutdownContainer() throws ConnectionException;

   void addBean(IsengardBeanDescriptor bean) throws ConnectionException, BeanActivationException;

   Object updateBean(IsengardBeanDescriptor bean, Object value) throws ConnectionException, BeanUpdateException;

   void removeBean(IsengardBeanDescriptor bean) throws ConnectionException;
}
