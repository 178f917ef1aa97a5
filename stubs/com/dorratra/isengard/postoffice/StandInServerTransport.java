// Stand-in for the product's server hub (not in this tree): the server half of one client connection.
package com.dorratra.isengard.postoffice;

import com.dorratra.isengard.postofficehub.link.KHandshakeOpcodes;
import com.dorratra.isengard.postofficehub.link.v1.ABaseTransport;
import com.dorratra.isengard.postofficehub.link.v1.SessionBasedMessageDeliveryStrategy;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;

/**
 * Serves one client over raw streams (a socket, or the pipe of an HTTP tunnel):
 * the server half of the handshake and of the connect exchange, then the
 * message connectors in the incoming direction.
 */
public class StandInServerTransport extends ABaseTransport
{
	private final InputStream fIn;
	private final OutputStream fOut;
	private final InetAddress fRemoteAddress;
	private final int fRemotePort;
	private final boolean fObfuscated;
	private final String fType;
	private final Closeable fConnection;

	public StandInServerTransport(InputStream in, OutputStream out, InetAddress remoteAddress, int remotePort, boolean obfuscated, String type, Closeable connection)
	{
		super(3);
		fIn = in;
		fOut = out;
		fRemoteAddress = remoteAddress;
		fRemotePort = remotePort;
		fObfuscated = obfuscated;
		fType = type;
		fConnection = connection;
	}

	/**
	 * Greets the client, authenticates it with the hub's policy and, if it is
	 * let in, joins it to the hub.
	 */
	public void serve(PostOfficeHub hub) throws IOException
	{
		setThreadFactory(hub.getThreadFactory());
		setTransportConfiguration(hub.getDefaultTransportConfiguration());
		initialize(hub);

		fOut.write(KHandshakeOpcodes.kOp_hello);
		fOut.flush();
		DataInputStream handshake = new DataInputStream(fIn);
		if (handshake.readByte() != KHandshakeOpcodes.kOp_IsengardProtocol)
		{
			throw new IOException("Unexpected handshake data from client");
		}
		int version = handshake.readInt();

		DataStreams streams = createStreams(fIn, fOut, false);
		DataInputStream in = streams.getDataInputStream();
		DataOutputStream out = streams.getDataOutputStream();
		String group = in.readUTF();
		out.writeUTF(hub.getHubName());
		out.flush();
		String credential = in.readUTF();
		String hubName;
		try
		{
			hubName = hub.getAuthenticationPolicy().authenticateAndGetHubName(hub.getHubPO(), group, credential, fRemoteAddress.getHostAddress(), version);
		}
		catch (Exception e)
		{
			out.writeBoolean(false);
			out.writeUTF(String.valueOf(e.getMessage()));
			out.flush();
			close();
			return;
		}
		out.writeBoolean(true);
		out.writeUTF(hubName);
		out.flush();
		setNodeName(hubName);
		setSerializationHandler(in.readByte());
		completeConnection(streams, new SessionBasedMessageDeliveryStrategy(this), false);
	}

	public InputStream getRawInputStream()
	{
		return fIn;
	}

	public OutputStream getRawOutputStream()
	{
		return fOut;
	}

	public InetAddress getRemoteAddress()
	{
		return fRemoteAddress;
	}

	public int getRemotePort()
	{
		return fRemotePort;
	}

	public void closeRemoteConnection()
	{
		try
		{
			fConnection.close();
		}
		catch (IOException e)
		{
		}
	}

	protected boolean isTrafficObfuscated()
	{
		return fObfuscated;
	}

	public String getType()
	{
		return fType;
	}
}
