/*
 * Control message reporting a failed delivery, carrying the undelivered message, its address, a
 * reason text and a cause. Every constructor chains to the no-argument one, so each instance is
 * marked for direct hub delivery; the fields travel after AControlMessage's own state.
 */
package com.dorratra.isengard.postoffice;

import com.dorratra.isengard.message.AControlMessage;
import com.dorratra.isengard.message.AMessage;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class MessageUndeliverableMessage extends AControlMessage {
  private static final long serialVersionUID = 820182987826114183L;
  private AMessage fMessage;
  private Address fAddress;
  private String fReason;
  private Throwable fException;

  public MessageUndeliverableMessage() {
    setHubShouldDirectDeliver(true);
  }

  public MessageUndeliverableMessage(String reason, Throwable t) {
    this();
    fReason = reason;
    fException = t;
  }

  public MessageUndeliverableMessage(AMessage message, Address address,
    String reason, Throwable t) {
    this(reason, t);
    fMessage = message;
    fAddress = address;
  }

  public AMessage getMessage() {
    return fMessage;
  }

  public Address getAddress() {
    return fAddress;
  }

  public String getReason() {
    return fReason;
  }

  public Throwable getException() {
    return fException;
  }

  public void readExternal(ObjectInput in)
    throws IOException, ClassNotFoundException {
    // Fields are read in exactly the order writeExternal writes them; changing one method without
    // the other misaligns the stream.
    super.readExternal(in);
    fMessage = (AMessage) in.readObject();
    fAddress = (Address) in.readObject();
    fReason = in.readUTF();
    fException = (Throwable) in.readObject();
  }

  public void writeExternal(ObjectOutput out) throws IOException {
    super.writeExternal(out);
    out.writeObject(fMessage);
    out.writeObject(fAddress);
    out.writeUTF(fReason);
    out.writeObject(fException);
  }

  public String toString() {
    StringBuffer buf = new StringBuffer(super.toString());
    buf.append(" MessageUndeliverableMessage: {");
    // The address is passed to the message's own toString; a missing message prints a placeholder
    // instead.
    if (fMessage != null)
      buf.append(fMessage.toString(fAddress));
    else
      buf.append("<null message>");
    buf.append("} Reason: ");
    buf.append(fReason);
    return buf.toString();
  }

}
