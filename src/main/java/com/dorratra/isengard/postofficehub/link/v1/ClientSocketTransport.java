/*
 * Adapts an already connected Socket to the client transport base: the raw streams, remote address
 * and port come straight from the socket, and closing shuts down each direction before closing the
 * socket itself.
 */
package com.dorratra.isengard.postofficehub.link.v1;

import com.dorratra.isengard.util.parameter.CheckParameter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * ClientSocketTransport provides a transport wrapper for sockets.
 */
public final class ClientSocketTransport extends ABaseClientTransport
{
    /**
     * Owned by this transport once passed in, since closeRemoteConnection closes it.
     */
    private final Socket fSocket;

    /**
     * Creates a new Client Transport.
     * @param socket the socket
     * @param streamVersion the stream version
     */
    public ClientSocketTransport(Socket socket, int streamVersion)
		throws SocketException
    {
        // The base constructor runs before the null check because Java requires super to come
        // first.
        super(streamVersion);
        
        CheckParameter.notNull("Socket", socket);
        
        fSocket = socket;
    }

    public InputStream getRawInputStream() throws IOException
    {
        return fSocket.getInputStream();
    }

    public OutputStream getRawOutputStream() throws IOException
    {
        return fSocket.getOutputStream();
    }


    public InetAddress getRemoteAddress()
    {
        return fSocket.getInetAddress();
    }

    public int getRemotePort()
    {
        return fSocket.getPort();
    }

    /**
     * Tears the socket down in three steps, and none of them lets a failure escape to the caller.
     */
    public void closeRemoteConnection()
    {
        /* Get rid of any dangling interrupts, just in case they're not our own. */
        Thread.interrupted();
        
        try
        {
            // Each shutdown sits in its own try, so a failure on the output side still lets the
            // input side shut down.
            try
            {
                fSocket.shutdownOutput();
            }
            catch (Throwable ouch)
            {
            }
            
            try
            {
                fSocket.shutdownInput();
            }
            catch (Throwable ouch)
            {
            }
        }
        finally 
        {
            // In the finally block so the socket is closed whatever happened during the shutdowns;
            // an IOException from close is dropped.
            try
            {
                fSocket.close();
            } 
            catch (IOException e)
            {
            }
        }
    }

	protected boolean isTrafficObfuscated()
	{
		// Socket traffic is obfuscated
		return true;
	}

    public String getType()
    {
    	return "socket";
    }

    public String toString()
    {
        StringBuffer buff = new StringBuffer("Socket Transport connected with ");
        buff.append(fSocket.toString());

        return buff.toString();
    }
}
