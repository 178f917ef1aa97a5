package com.dorratra.isengard.postofficehub.link.v1;

import com.dorratra.isengard.postofficehub.link.http.HttpTransportAdapter;
import com.dorratra.isengard.util.parameter.CheckParameter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;

/**
 * ClientHttpTransport provides a transport wrapper for HTTP transport adapters.
 */
public final class ClientHttpTransport extends ABaseClientTransport
{
	private final HttpTransportAdapter fTransportAdapter;

	/**
	 * Creates a new Client Transport.
	 * @param transportAdapter the HTTP transport adapter
	 * @param streamVersion the stream version
	 */
	public ClientHttpTransport(HttpTransportAdapter transportAdapter, int streamVersion)
	{
		super(streamVersion);

		// The superclass constructor must run first, so the adapter is checked only after it.
		CheckParameter.notNull("HTTP Transport Adapter", transportAdapter);
		
		fTransportAdapter = transportAdapter;
	}

	/**
	 * The streams are returned as the adapter provides them, with no wrapping here.
	 */
	public InputStream getRawInputStream() throws IOException
	{
		return fTransportAdapter.getIncomingHttpTrafficStream();
	}

	public OutputStream getRawOutputStream() throws IOException
	{
		return fTransportAdapter.getOutgoingHttpTrafficStream();
	}
	
	public InetAddress getRemoteAddress()
	{
		return fTransportAdapter.getRemoteHost();
	}

	public int getRemotePort()
	{
		return fTransportAdapter.getRemotePort();
	}

	/**
	 * The adapter does all the closing; these streams are not shut down separately.
	 */
	public void closeRemoteConnection()
	{
		fTransportAdapter.close();
	}

	protected boolean isTrafficObfuscated()
	{
		// Traffic over the HTTP transport is not obfuscated
		return false;
	}

	public String getType()
	{
		return "http";
	}

	public String toString()
	{
		StringBuffer buff = new StringBuffer("HTTP Transport connected with ");
		buff.append(fTransportAdapter.toString());

		return buff.toString();
	}
}
