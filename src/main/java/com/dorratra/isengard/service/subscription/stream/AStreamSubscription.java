/*
 * Base for a client that receives stream notifications: it binds itself as an IStreamSubscription
 * handler on the post office, then activateSubscription sends its prefixed pattern and its own
 * address to the stream subscription service. Incoming StreamAvailable and StreamUnavailable calls
 * are turned into StreamSpecifier objects and passed to the subclass hooks, and removeSubscription
 * cancels by address.
 */
package com.dorratra.isengard.service.subscription.stream;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.InvalidIsengardInterface;
import com.dorratra.isengard.messageprimitives.service.MessageService;
import com.dorratra.isengard.messageprimitives.service.MessageServiceFactory;
import com.dorratra.isengard.messageprimitives.service.ServiceException;
import com.dorratra.isengard.messageprimitives.stream.StreamSpecifier;
import com.dorratra.isengard.ongoingquery.QuerySyntaxException;
import com.dorratra.isengard.postoffice.Address;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.registry.RegistryEntry;
import com.dorratra.util.exception.UnexpectedExceptionError;

/** Contains common methods for Stream subscription servers
 */
public abstract class AStreamSubscription extends MessageService implements IStreamSubscription
{
  public AStreamSubscription(PostOffice postOffice, String pattern)
  { 
    super(postOffice);
    
    // A failure to bind this object to its own interface is not something callers can handle, so
    // it becomes an unchecked error.
    try
    { initialize(IStreamSubscription.class, this); }
    catch (InvalidIsengardInterface e)
    { throw new UnexpectedExceptionError(e); }

    // Patterns are placed under "/stream": both "video" and "/video" become "/stream/video"; an
    // empty pattern throws StringIndexOutOfBoundsException here.
    if (pattern.charAt(0) == '/')
      fPattern = "/stream" + pattern;
    else
      fPattern = "/stream/" + pattern;
  }
  
  public void removeSubscription()
  {
    // Connection and service failures are ignored, so the call returns normally even when nothing
    // was unsubscribed.
    try
    {
      IStreamSubscriptionService client = (IStreamSubscriptionService) MessageServiceFactory.getService(getPostOffice(),
                                                                                                       IStreamSubscriptionService.class);      
      client.unsubscribeToStream(getAddress());
    }
    catch (ConnectionException e)
    {
    }
    catch (ServiceException e)
    {
    }
  }
  
  /** Get notified that there is a new stream available
  */
  protected abstract void newStreamAvailable(StreamSpecifier streamSpecifier, RegistryEntry entry);
  
  /** get notified that a stream has gone away
  */
  protected abstract void streamWentAway(StreamSpecifier streamSpecifier, RegistryEntry entry);
  
  /**
   * entry.getAddress() yields null unless the entry holds exactly one address, and that null is
   * passed on inside the specifier.
   */
  public final void StreamAvailable(String streamName, RegistryEntry entry)
  { newStreamAvailable(new StreamSpecifier(streamName, entry.getAddress()), entry); }
  
  public final void StreamUnavailable(String streamName, RegistryEntry entry)
  { streamWentAway(new StreamSpecifier(streamName, entry.getAddress()), entry); }
  
  /**
   * Only a ServiceException is wrapped as an error; connection and query syntax failures from the
   * subscribe call reach the caller.
   */
  protected void activateSubscription()
  throws QuerySyntaxException, ConnectionException
  {
    IStreamSubscriptionService client = null;
    try
    {
      client = (IStreamSubscriptionService)
      MessageServiceFactory.getService(getPostOffice(), IStreamSubscriptionService.class);
    }
    catch(ServiceException e)
    { throw new UnexpectedExceptionError(e); }
    
    client.subscribeToStream(fPattern, getAddress());
  }

  public static IStreamSubscription getInterface(PostOffice postOffice, Address address)
  { return (IStreamSubscription) MessageServiceFactory.getService(postOffice, IStreamSubscription.class, address); }

  final private String fPattern;
}
