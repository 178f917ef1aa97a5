/*
 * Implements IApplicationNotification by writing both events to the feedback channel given at
 * construction, at error level.
 */
package com.dorratra.isengard.postoffice;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

public class DefaultApplicationNotification
  implements IApplicationNotification {

  private IModuleFeedbackChannel fFeedback;

  public DefaultApplicationNotification(IModuleFeedbackChannel feedback) {
    super();
    fFeedback = feedback;
  }

  /* (non-Javadoc)
   * @see com.dorratra.isengard.postoffice.IApplicationNotification#reportUnrecoverableException(java.lang.Throwable)
   */
  public void reportUnrecoverableException(Throwable t) {
    getFeedbackChannel().error("Application unrecoverable exception reported: ", t);
  }

  /* (non-Javadoc)
   * @see com.dorratra.isengard.postoffice.IApplicationNotification#shutdownServer()
   */
  public void shutdownServer() {
    // Only logs the request; nothing here stops the server or notifies other clients.
    getFeedbackChannel().error("Application should restart...");
  }

  private IModuleFeedbackChannel getFeedbackChannel() {
    return fFeedback;
  }
}
