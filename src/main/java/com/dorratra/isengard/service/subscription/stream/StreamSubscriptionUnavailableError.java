package com.dorratra.isengard.service.subscription.stream;

/**
 The Isengard stream service is unavailable
 */
public class StreamSubscriptionUnavailableError extends Error
{

  /**
   * Declares no constructors, so only the implicit no-argument one exists.
   */
  private static final long serialVersionUID = 4617700199825941159L;

}
