/*
 * Remembers every message service registration and registers it with the post office whenever one
 * is connected, so that services come back after a reconnect. Adding a registration creates a
 * reference, registers it at once if a post office is set, and keeps it in the list.
 * noticeConnected registers every kept reference again, logging failures instead of throwing them,
 * and noticeDisconnected only clears the post office. unregister on a returned reference removes
 * it from the list and closes its registered service.
 */
package com.dorratra.isengard.container;

import com.dorratra.isengard.IsengardException;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.InvalidIsengardInterface;
import com.dorratra.isengard.messageprimitives.service.RegisteredMessageService;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.util.tree.EntryAlreadyExistsException;
import com.dorratra.isengard.util.tree.InvalidPathException;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MessageServiceRegistry {

   private PostOffice fPostOffice;

   private List fRegistrations = new ArrayList();

   private IModuleFeedbackChannel fModuleFeedback;

   public MessageServiceRegistry(IModuleFeedbackChannel feedback, PostOffice po) {
      fModuleFeedback = feedback;
      fPostOffice = po;
   }

   public synchronized IMessageServiceReference addMessageServiceRegistration(MessageServiceRegistration registration)
      throws EntryAlreadyExistsException, ConnectionException, InvalidIsengardInterface, InvalidPathException {
      MessageServiceReference reference = new MessageServiceReference(registration);
      // While disconnected, the registration is only recorded and noticeConnected registers it
      // later; if register throws, the exception escapes before the add, so the registration is
      // not kept.
      if (fPostOffice != null)
         register(reference);
      fRegistrations.add(reference);
      return reference;
   }

   protected IModuleFeedbackChannel getModuleFeedback() {
      return fModuleFeedback;
   }

   private synchronized void removeMessageServiceRegistration(MessageServiceReference reference) {
      fRegistrations.remove(reference);
   }

   private void register(MessageServiceReference ref) throws EntryAlreadyExistsException, ConnectionException,
      InvalidIsengardInterface, InvalidPathException {
      RegisteredMessageService bms = new RegisteredMessageService(fPostOffice);
      bms.registerMessageService(ref.fRegistration);
      // The service handle is stored only after registration succeeds, so unregister closes only
      // services that were actually registered.
      ref.fRegisteredMessageService = bms;
   }

   /**
    * A failure on one reference is logged and the loop carries on with the rest; that reference
    * keeps whatever handle it had before.
    */
   protected synchronized void noticeConnected(PostOffice po) {
      fPostOffice = po;
      for (Iterator iter = fRegistrations.iterator(); iter.hasNext();) {
         MessageServiceReference ref = (MessageServiceReference)iter.next();
         try {
            register(ref);
         } catch (IsengardException e) {
            getModuleFeedback().error(e.toString());
            getModuleFeedback().debug(e);
         }
      }
   }

   protected synchronized void noticeDisconnected() {
      // Existing references and their handles are left unchanged; only new registrations are
      // deferred until the next connection.
      fPostOffice = null;
   }

   /**
    * Inner class rather than static, so unregister can call the registry's synchronized removal.
    */
   private class MessageServiceReference implements IMessageServiceReference {
      final MessageServiceRegistration fRegistration;

      RegisteredMessageService fRegisteredMessageService;

      public MessageServiceReference(MessageServiceRegistration registration) {
         this.fRegistration = registration;
      }

      public void unregister() {
         // The list removal runs under the registry lock; closing the service happens afterwards,
         // outside that lock.
         removeMessageServiceRegistration(this);
         if (fRegisteredMessageService != null) {
            fRegisteredMessageService.close();
            fRegisteredMessageService = null;
         }
      }
   }
}
