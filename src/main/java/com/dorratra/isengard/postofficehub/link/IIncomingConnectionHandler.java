package com.dorratra.isengard.postofficehub.link;

import java.net.Socket;

/**
 * The socket is already accepted when it is handed over. Any Exception thrown while handling it
 * reaches the caller.
 */
public interface IIncomingConnectionHandler
{
    /**
     * Handles a newly accepted incoming socket connection.
     * @param socket
     */
    public abstract void handleIncomingConnection(Socket socket) throws Exception;
    
	/**
	 * Queries to see if this handler is currently throttling.
	 */ 
	public abstract boolean isThrottled();
}
