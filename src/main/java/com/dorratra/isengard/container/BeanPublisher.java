/*
 * Keeps publishing streams in a map keyed by stream name, shared by every method here.
 * createStream builds a RegisteredMessageStreamPublisher over the post office and stores it under
 * its name. removeStream and deactivate close publishers as they drop them. setStreamGroups
 * changes access only on a stream that already exists. The no-argument getPublisher returns a
 * publisher object only when exactly one stream is held.
 */
package com.dorratra.isengard.container;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.InvalidIsengardInterface;
import com.dorratra.isengard.messageprimitives.stream.RegisteredMessageStreamPublisher;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.util.tree.EntryAlreadyExistsException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BeanPublisher {

   /**
    * Stream name to RegisteredMessageStreamPublisher; the map is raw, so every read casts its
    * value.
    */
   private final Map fStreams = new HashMap();
   private final PostOffice fPostOffice;

   BeanPublisher(PostOffice po) {
      fPostOffice = po;
   }

   void activate() {
   }

   /**
    * Closes every publisher before emptying the map, so afterwards both getPublisher forms return
    * null and getSubscriptionCount returns 0.
    */
   void deactivate() {
      for (Iterator it = fStreams.values().iterator(); it.hasNext();) {
         RegisteredMessageStreamPublisher pub = (RegisteredMessageStreamPublisher)it.next();
         pub.close();
      }
      fStreams.clear();
   }

   void removeStream(String stream) {
      RegisteredMessageStreamPublisher pub = (RegisteredMessageStreamPublisher)fStreams.remove(stream);
      // remove returns null for an unknown name, so there is nothing to close.
      if (pub != null)
         pub.close();
   }

   void setStreamGroups(String name, String[] groups) {
      RegisteredMessageStreamPublisher pub = (RegisteredMessageStreamPublisher)fStreams.get(name);
      // An unknown stream name is ignored without any error.
      if (pub == null) {
         return;
      }
      // no groups given means unrestricted access
      if (groups == null) {
         pub.allowAllGroupsToAccess();
      } else {
         pub.setGroupAccess(groups);
      }
   }

   void createStream(String name, Class clazz) throws EntryAlreadyExistsException, InvalidIsengardInterface, ConnectionException {
      // Delegates with a fresh empty map, so this path never passes null properties.
      createStream(name, clazz, new HashMap());
   }

   void createStream(String name, Class clazz, Map properties) throws EntryAlreadyExistsException, InvalidIsengardInterface, ConnectionException {
      RegisteredMessageStreamPublisher stream = new RegisteredMessageStreamPublisher(fPostOffice, name, clazz, properties, null);
      fStreams.put(name, stream);
   }

   Object getPublisher() {
      // With zero streams, or two or more, there is no single default and null is returned; for
      // example, after creating streams a and b this gives null and callers must use
      // getPublisher(name).
      if (fStreams.size() == 1) {
         for (Iterator it = fStreams.values().iterator(); it.hasNext();) {
            RegisteredMessageStreamPublisher stream = (RegisteredMessageStreamPublisher)it.next();
            if (stream != null) {
               return stream.getPublisher();
            }
         }
      }
      return null;
   }

   Object getPublisher(String name) {
      RegisteredMessageStreamPublisher stream = (RegisteredMessageStreamPublisher)fStreams.get(name);
      if (stream != null) {
         return stream.getPublisher();
      }
      return null;
   }

   /**
    * Returns the number of streams held in the map.
    */
   public int getSubscriptionCount() {
      return fStreams.size();
   }

}
