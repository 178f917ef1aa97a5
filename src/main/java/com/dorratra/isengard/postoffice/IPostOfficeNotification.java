package com.dorratra.isengard.postoffice;

/**
 * Interface via which Mailboxes and services are notified of the arrival or
 * departure of <code>PostOffice</code> objects.
 *
 */
public interface IPostOfficeNotification {

   /**
    * Called when a <code>PostOffice</code> arrives.
    * @param specifier
    */
   void postOfficeAdded(PostOfficeSpecifier specifier);

   /**
    * Called when a <code>PostOffice</code> departs. This is when the service
    * should remove the <code>PostOffice</code> object or invalidate it in
    * some manner.
    * @param specifier
    */
   void postOfficeRemoved(PostOfficeSpecifier specifier);
}
