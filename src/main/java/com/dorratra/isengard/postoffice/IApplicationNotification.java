package com.dorratra.isengard.postoffice;

/**
 * Interface allows objects to be notified of
 * fatal events, typically a need to shut down
 * and restart the application in order to 
 * preserve app integrity.
 */
public interface IApplicationNotification {
  /**
   * Called when something severe happens
   * that may require a restart of the application.
   */
  void reportUnrecoverableException(Throwable t);
  
  /**
   * Advise clients to shutdown gracefully. A call to this
   * method implies that clients should immediately shutdown 
   * and that something happened that may require a restart
   * of the application.
   */
  void shutdownServer();
}
