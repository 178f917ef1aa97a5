package com.dorratra.isengard.service.subscription.stream;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;
import com.dorratra.isengard.registry.RegistryEntry;

/** An interface for objects which wish to subscribe to data streams
 //!IsengardInterface
*/
public interface IStreamSubscription extends IMessageService
{
  /** An interface version.
   */
  public static final int kInterfaceVersion = 1;

  /** A new event matches the subscription this proxy is subscribing to
  */
  void StreamAvailable(String name, RegistryEntry entry)
  throws ConnectionException;
  
  /** An event which previously met the specified event filter doesn't anymore.  Notice that the
      ongoing query attached to this proxy is used to check whether the
      event this notification applies upon still satisfy the query
  */
  void StreamUnavailable(String name, RegistryEntry entry)
  throws ConnectionException;

}
