package com.dorratra.isengard.messageprimitives.pipe;

import com.dorratra.isengard.message.AControlMessage;

/**
 * <code>PipeOpenMessage</code> is the message sent by a PipeAddress to open
 * the remote connection.
 */
public class PipeOpenMessage extends AControlMessage {

  private static final long serialVersionUID = -6410916292250631452L;


  /**
   * Constructs a new <code>PipeOpenMessage</code>.
   *  
   */
  public PipeOpenMessage() {
    super();
  }


  /**
   * @see AMessage#toString()
   */
  public String toString() {
    // Appends the class name to the base text, so an open message prints differently from a close
    // one.
    return super.toString() + "PipeOpenMessage";
  }
}
