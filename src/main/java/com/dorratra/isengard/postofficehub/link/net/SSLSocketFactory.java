/*
 * Builds SSL client sockets from the inherited SSL context and, when the inherited configuration
 * names cipher suites, narrows each socket to just those suites. All four createSocket overloads
 * follow the same steps: create through the context's socket factory, cast to SSLSocket, then
 * apply the suite list. The constructor only passes the properties and feedback channel to the
 * base class.
 */
package com.dorratra.isengard.postofficehub.link.net;

import com.dorratra.isengard.IsengardException;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.IndexedProperties;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocket;

/**
 * An SSLSocketFactory generator.  Produces sockets supporting SSL, restricted to the
 * configured cipher suites when any are given.
 */
public class SSLSocketFactory extends ASSLSocketFactory
{
	/** Construct from a set of IndexedProperties. */
	public SSLSocketFactory(IndexedProperties props, IModuleFeedbackChannel feedback) 
	  throws IsengardException
	{
			// Reading the properties, including the cipher suite list and the SSL context, is left
			// to ASSLSocketFactory; this class keeps no state of its own.
			super(props, feedback);
	}

	/**
	 * @see com.dorratra.isengard.postofficehub.link.net.ASocketFactory#createSocket(java.lang.String, int)
	 */
	public Socket createSocket(String host, int port) throws IOException, UnknownHostException
	{
		// The cast gives access to setEnabledCipherSuites; the socket is already connected here,
		// but the SSL handshake only starts on first I/O or startHandshake, so the suites set next
		// still govern it.
		SSLSocket socket = (SSLSocket)getSSLContext().getSocketFactory().createSocket(host, port);
		String[] suites = getCipherSuites();
		// An empty list leaves the provider's default enabled suites in place; a name the provider
		// does not support makes setEnabledCipherSuites throw IllegalArgumentException.
		if (suites.length > 0)
		{
			socket.setEnabledCipherSuites(suites);
		}
		return socket;
	}

	/**
	 * @see com.dorratra.isengard.postofficehub.link.net.ASocketFactory#createSocket(String, int, InetAddress, int)
	 */
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
		throws IOException, UnknownHostException
	{
		SSLSocket socket = (SSLSocket)getSSLContext().getSocketFactory().createSocket(host, port, localHost, localPort);
		String[] suites = getCipherSuites();
		if (suites.length > 0)
		{
			socket.setEnabledCipherSuites(suites);
		}
		return socket;
	}	

	/**
	 * @see com.dorratra.isengard.postofficehub.link.net.ASocketFactory#createSocket(java.net.InetAddress address, int port)
	 */
	public Socket createSocket(InetAddress host, int port) throws IOException
	{
		SSLSocket socket = (SSLSocket)getSSLContext().getSocketFactory().createSocket(host, port);
		String[] suites = getCipherSuites();
		if (suites.length > 0)
		{
			socket.setEnabledCipherSuites(suites);
		}
		return socket;
	}

	/**
	 * @see com.dorratra.isengard.postofficehub.link.net.ASocketFactory#createSocket(InetAddress, int, InetAddress, int)
	 */
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
		throws IOException
	{
		SSLSocket socket = (SSLSocket)getSSLContext().getSocketFactory().createSocket(address, port, localAddress, localPort);
		String[] suites = getCipherSuites();
		if (suites.length > 0)
		{
			socket.setEnabledCipherSuites(suites);
		}
		return socket;
	}

	/**
	 * Returns the socket type name of this factory.
	 */
	public String getSocketType()
	{
		return "ssl";
	}
}
