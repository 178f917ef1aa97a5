package com.dorratra.isengard.postofficehub.link.net;

import com.dorratra.util.io.EncryptInputStream;
import com.dorratra.util.io.EncryptOutputStream;
import com.dorratra.util.obfuscation.SimpleDecryptor;
import com.dorratra.util.obfuscation.SimpleEncryptor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketImpl;
import java.net.UnknownHostException;

/**
 * TCP/IP Sockets which encrypt and decrypt the input and output
 * streams.
 */
public class ObfuscatedSocket extends Socket 
{
	/**
	 * Creates a ObfuscatedSocket object connecting to the remote address
	 * and port specified.
	 * @see java.net.Socket#Socket(String, int)
	 */
	public ObfuscatedSocket(String host, int port)
		throws UnknownHostException, IOException
	{
		super(host, port);
	}
	
	/**
	 * Creates a ObfuscatedSocket object connecting to the remote address
	 * and port specified.
	 * @see java.net.Socket#Socket(InetAddress, int)
	 */
	public ObfuscatedSocket(InetAddress address, int port) throws IOException
	{
		super(address, port);		
	}

	/**
	 * Creates a ObfuscatedSocket object connecting to the remote address
	 * and port specified.
	 * @see java.net.Socket#Socket(String, int, InetAddress, int)
	 */
	public ObfuscatedSocket(
		String host,
		int port,
		InetAddress localAddr,
		int localPort)
		throws IOException
	{
		super(host, port, localAddr, localPort);
	}

	/**
	 * Creates a ObfuscatedSocket object connecting to the remote address
	 * and port specified.
	 * @see java.net.Socket#Socket(InetAddress, int, InetAddress, int)
	 */
	public ObfuscatedSocket(
		InetAddress address,
		int port,
		InetAddress localAddr,
		int localPort)
		throws IOException
	{
		super(address, port, localAddr, localPort);
	}

	/**
	 * Creates an unconnected ObfuscatedSocket object with the given
	 * socket implementation.
	 * @see java.net.Socket#Socket(SocketImpl)
	 */
	public ObfuscatedSocket(SocketImpl impl) throws SocketException
	{
		super(impl);
	}
	
	/**
	 * Returns a decrypting input stream.
	 * @see com.dorratra.util.io.EncryptInputStream
	 * @see com.dorratra.util.obfuscation.SimpleDecryptor
	 * @see java.net.Socket#getInputStream()
	 */
	public InputStream getInputStream() throws IOException
	{
		// The wrapper is built once and cached, so repeated calls return the same object instead
		// of wrapping the raw stream again each time.
		if (fInput == null)
		{
			// Built with the same constructor value as the encryptor in getOutputStream; the two
			// values are kept equal.
			fInput = new EncryptInputStream(super.getInputStream(), new SimpleDecryptor(180150000));
		}
		return fInput;
	}

	/**
	 * Returns an encrypting Output stream.
	 * @see com.dorratra.util.io.EncryptOutputStream
	 * @see com.dorratra.util.obfuscation.SimpleEncryptor
	 * @see java.net.Socket#getOutputStream()
	 */
	public OutputStream getOutputStream() throws IOException
	{
		// Cached like the input side, so all writers share one encrypting wrapper around the raw
		// stream.
		if (fOutput == null)
		{
			fOutput = new EncryptOutputStream(super.getOutputStream(), new SimpleEncryptor(180150000));
		}
			
		return fOutput;
	}
	
	/**
	 * Both stay null until the first call to the matching getter.
	 */
	private InputStream fInput;
	private OutputStream fOutput;

}
