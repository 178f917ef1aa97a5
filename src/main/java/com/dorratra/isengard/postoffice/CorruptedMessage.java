/*
 * Control message that wraps a Throwable; both constructors mark it for direct delivery by the
 * hub.
 */
package com.dorratra.isengard.postoffice;

import com.dorratra.isengard.message.AControlMessage;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class CorruptedMessage extends AControlMessage {
  private static final long serialVersionUID = 1L;
  private Throwable fException;

  public CorruptedMessage() {
    setHubShouldDirectDeliver(true);
  }

  public CorruptedMessage(Throwable t) {
    this();
    fException = t;
  }

  public Throwable getException() {
    return fException;
  }

  public void readExternal(ObjectInput in) throws IOException,
        ClassNotFoundException {
    // Reads must follow the order writeExternal writes: superclass state first, then the
    // exception.
    super.readExternal(in);
    fException = (Throwable) in.readObject();
  }

  public void writeExternal(ObjectOutput out) throws IOException {
    super.writeExternal(out);
    out.writeObject(fException);
  }

  public String toString() {
    return new StringBuffer("CorruptedMessage: ").append(fException.toString()).toString();
  }

}
