package com.dorratra.isengard.messageprimitives.service;

/**
 * Any negative return, not only -1, means the reply is no longer needed.
 */
public interface IMessageReplyTimeout {

  /*
   * returns the millisecond time value for the next timeout or a negative
   * value if the reply is no longer needed.
   */
  public long getNextTimeout();
}
