/*
 * Runs the client side of the hub handshake over the transport's raw streams, then hands the
 * streams to ABaseTransport.completeConnection. connect trades, in strict turn, group name, node
 * name, credential, an authentication result, hub name and serialization mode; each side must read
 * exactly what the other writes next.
 */
package com.dorratra.isengard.postofficehub.link.v1;

import com.dorratra.isengard.postofficehub.auth.FailedToAuthenticateException;
import com.dorratra.isengard.postofficehub.link.IRemoteClientTransport;
import com.dorratra.util.properties.IndexedProperties;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base class for RemoteClientTransport implementations.  Implements most
 * of the logic to connect to a remote hub.
 * @internal
 */
public abstract class ABaseClientTransport extends ABaseTransport implements IRemoteClientTransport
{		
	public ABaseClientTransport(int version)
	{
		super(version);
	}
	
	public void writeVersion(DataOutput os) throws IOException
	{
		os.writeInt(getIsengardProtocolVersion());
	}
	
	public String connect(String groupName, 
		                  String credential, 
		                  IndexedProperties reconnectToProperties) throws IOException
	{
		InputStream ins = getRawInputStream();
		OutputStream outs = getRawOutputStream();
		
		DataStreams streams = createStreams(ins, outs, false);
		DataOutputStream dataOutput = streams.getDataOutputStream();
		DataInputStream dataInput = streams.getDataInputStream();	

		dataOutput.writeUTF(groupName);
		dataOutput.flush();

		String nodeName = dataInput.readUTF();
		setNodeName(nodeName);

		dataOutput.writeUTF(credential);
		dataOutput.flush();

		boolean authSuccess = dataInput.readBoolean();
		if (authSuccess == false)
		{
			// On refusal the server sends a reason string; nothing more is read and no connection
			// is completed.
			String message = dataInput.readUTF();
			throw new FailedToAuthenticateException(message);
		}

		String hubName = dataInput.readUTF();

		int serializationMode = getTransportConfiguration().getSerializationMode();		
		// writeByte sends only the low 8 bits of the mode; an unrecognized mode makes
		// setSerializationHandler throw IOException after it was already sent.
		dataOutput.writeByte(serializationMode);
		dataOutput.flush();
		
		setSerializationHandler(serializationMode);
		
		boolean isDeliveryStrategyOutgoing = true; /* from the perspective of the protocol, the client IS the outgoing connection */
		SessionBasedMessageDeliveryStrategy deliveryStrategy = new SessionBasedMessageDeliveryStrategy(this);
		completeConnection(streams, deliveryStrategy, isDeliveryStrategyOutgoing);

		return hubName;			
	}	
}
