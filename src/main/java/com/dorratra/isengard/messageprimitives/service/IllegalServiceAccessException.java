package com.dorratra.isengard.messageprimitives.service;

import com.dorratra.isengard.IsengardError;

/**
 * <code>IllegalServiceAccessException</code> should be thrown to indicate
 * that an attempt has been done to use a service without having the required
 * security credentials.
 * 
 *  
 */
public class IllegalServiceAccessException extends IsengardError {
  private static final long serialVersionUID = 7889530704912802325L;


  /**
   * Constructs a new <code>IllegalServiceAccessException</code>.
   *  
   */
  public IllegalServiceAccessException() {
    super();
  }


  /**
   * Constructs a new <code>IllegalServiceAccessException</code>.
   * 
   * @param aMessage the message for the exception
   * @param t the <code>Throwable</code> that wrapped the exception
   */
  public IllegalServiceAccessException(String aMessage, Throwable t) {
    // Use this form when the refusal stems from another exception, passed as t.
    super(aMessage, t);
  }


  /**
   * Constructs a new <code>IllegalServiceAccessException</code>.
   * 
   * @param s the exception reason
   */
  public IllegalServiceAccessException(String s) {
    // Use this form when no underlying exception caused the refusal.
    super(s);
  }
}
