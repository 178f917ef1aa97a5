package com.dorratra.isengard.messageprimitives.service;

/**
 * <code>IllegalAccessException</code> should be thrown to indicate that a
 * method call resulted in an IllegalAccessException.
 *  
 */
public class IllegalAccessException extends ServiceException {
  /**
   * This name shadows java.lang.IllegalAccessException within this package, so the reflection
   * exception must be written with its full name here.
   */
  private static final long serialVersionUID = 8195110888515652145L;


  /**
   * Constructs a new <code>IllegalAccessException</code>.
   *  
   */
  public IllegalAccessException() {
  }


  /**
   * Constructs a new <code>IllegalAccessException</code>.
   * 
   * @param s the exception reason
   * @param throwable the <code>Throwable</code> that wrapped the exception
   */
  public IllegalAccessException(String s, Throwable throwable) {
    super(s, throwable);
  }
}
