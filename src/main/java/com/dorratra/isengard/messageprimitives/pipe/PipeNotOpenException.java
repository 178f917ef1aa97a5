package com.dorratra.isengard.messageprimitives.pipe;

import com.dorratra.isengard.messageprimitives.ConnectionException;

/**
 * <code>PipeNotOpenException</code> should be thrown to indicate that a remote
 * pipe is not in the <code>OPEN</code> state.
 */
public class PipeNotOpenException extends ConnectionException {

  /**
   * A fixed serial UID keeps serialized forms of this exception compatible; change it only when
   * the serial form changes.
   */
  private static final long serialVersionUID = -7587663826623647057L;


  /**
   * Constructs a new <code>PipeNotOpenException</code>.
   *  
   */
  public PipeNotOpenException() {
    super();
  }
}
