package com.dorratra.isengard.container;

/**
 * Handle returned on registration. Keep it to remove the service later.
 */
public interface IMessageServiceReference {
   /**
    * Remove the associated service.
    */
   void unregister();
}
