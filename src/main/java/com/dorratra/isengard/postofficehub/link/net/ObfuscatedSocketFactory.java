package com.dorratra.isengard.postofficehub.link.net;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Creates ObfuscatedSockets.
 * @see ObfuscatedSocket
 */
public class ObfuscatedSocketFactory extends ASocketFactory
{
	/**
	 * Create a ObfuscatedSocketFactory.
	 * @param feedback provides a feedback channel for the communications layer.
	 */
	public ObfuscatedSocketFactory(IModuleFeedbackChannel feedback)
	{
		super(feedback);	
	}
	
	/**
	 * @see com.dorratra.isengard.postofficehub.link.net.ASocketFactory#createSocket(java.lang.String, int)
	 */
	public Socket createSocket(String host, int port) throws IOException, UnknownHostException
	{
		return new ObfuscatedSocket(host, port);
	}

	/**
	 * @see com.dorratra.isengard.postofficehub.link.net.ASocketFactory#createSocket(String, int, InetAddress, int)
	 */
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
		throws IOException, UnknownHostException
	{
		return new ObfuscatedSocket(host, port, localHost, localPort);
	}	

	/**
	 * @see com.dorratra.isengard.postofficehub.link.net.ASocketFactory#createSocket(java.net.InetAddress address, int port)
	 */
	public Socket createSocket(InetAddress host, int port) throws IOException
	{
		return new ObfuscatedSocket(host, port);
	}

	/**
	 * @see com.dorratra.isengard.postofficehub.link.net.ASocketFactory#createSocket(InetAddress, int, InetAddress, int)
	 */
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
		throws IOException
	{
		return new ObfuscatedSocket(address, port, localAddress, localPort);
	}

	/**
	 * Returns the socket type name of this factory.
	 */
	public String getSocketType()
	{
		// This fixed name tells this factory's sockets apart from the others, such as "ssl" from
		// SSLSocketFactory.
		return "obfuscated";
	}

}
