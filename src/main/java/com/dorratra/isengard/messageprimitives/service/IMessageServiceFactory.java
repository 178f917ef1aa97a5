package com.dorratra.isengard.messageprimitives.service;

import com.dorratra.isengard.messageprimitives.ConnectionException;

/**
 * <code>IMessageServiceFactory</code> is the interface for a class that can take the
 * class of a service and return a IMessageService of that type.
 *  
 */
public interface IMessageServiceFactory {

  /**
   * Throws IllegalServiceAccessException when the caller lacks the credentials that aInterface
   * requires.
   */
  public IMessageService getService(Class aInterface)
      throws ConnectionException, IllegalServiceAccessException;
}
