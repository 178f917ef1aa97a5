package com.dorratra.isengard.messageprimitives.pipe;

import com.dorratra.isengard.message.AControlMessage;

/**
 * <code>PipeCloseMessage</code> is the message sent by a PipeAddress to close
 * the remote connection.
 */
public class PipeCloseMessage extends AControlMessage {

  private static final long serialVersionUID = 6843939566735418579L;


  /**
   * Constructs a new <code>PipeCloseMessage</code>.
   */
  public PipeCloseMessage() {
    super();
  }


  /**
   * @see AMessage#toString()
   */
  public String toString() {
    // Appends the class name to the base text, so a close message prints differently from an open
    // one.
    return super.toString() + "PipeCloseMessage";
  }
}
