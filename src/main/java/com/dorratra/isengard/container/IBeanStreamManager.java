/*
 * Contract for the stream operations offered to a bean: subscribing by query pattern or by a
 * single stream specifier, unsubscribing, creating and removing published streams, and fetching
 * publisher objects. The longer createStream form also takes a properties map. getPublisher comes
 * in two forms, with and without a stream name.
 */
package com.dorratra.isengard.container;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.InvalidIsengardInterface;
import com.dorratra.isengard.messageprimitives.stream.StreamSpecifier;
import com.dorratra.isengard.ongoingquery.QuerySyntaxException;
import com.dorratra.isengard.util.tree.EntryAlreadyExistsException;
import com.dorratra.isengard.util.tree.EntryNotFoundException;

import java.util.Map;

public interface IBeanStreamManager {
   int getSubscriptionCount();

   void addSubscription(String pattern, boolean includeExisting) throws QuerySyntaxException, EntryNotFoundException,
      ConnectionException;

   void removeSubscription(String pattern);

   void addSubscription(StreamSpecifier stream) throws ConnectionException;

   void removeSubscription(StreamSpecifier stream);

   void createStream(String name, Class clazz) throws EntryAlreadyExistsException, InvalidIsengardInterface,
      ConnectionException;

   void createStream(String name, Class clazz, Map properties) throws EntryAlreadyExistsException,
      InvalidIsengardInterface, ConnectionException;

   void removeStream(String name);

   Object getPublisher();

   Object getPublisher(String name);
}
