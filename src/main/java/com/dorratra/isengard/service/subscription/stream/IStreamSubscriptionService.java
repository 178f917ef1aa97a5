package com.dorratra.isengard.service.subscription.stream;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;
import com.dorratra.isengard.ongoingquery.QuerySyntaxException;
import com.dorratra.isengard.postoffice.Address;

/** An interface for the service with which data stream subscriptions are registered
 //!IsengardInterface
*/
public interface IStreamSubscriptionService extends IMessageService
{
  /** An interface version.
   */
  public static final int kInterfaceVersion = 1;
  
  /** Registers an event filter on a stream.  Events are only delivered when the respective stream
      is active.
      @param eventFilter a string describing an event to filter on.
      @throws QuerySyntaxException if the event filter doesn't parse correctly  */
  void subscribeToStream(String eventFilter, Address notificationAddress)
  throws ConnectionException, QuerySyntaxException;

  /** Removes an ongoing query from this service.
  * @throws ConnectionException if the connection to the daemon is lost.
  */
  void unsubscribeToStream(Address notificationAddress)
  throws ConnectionException;
}
