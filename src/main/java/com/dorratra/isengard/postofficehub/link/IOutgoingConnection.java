package com.dorratra.isengard.postofficehub.link;

import java.io.IOException;

/**
 * OutgoingConnectionFactory builds both the socket-based and the HTTP-based implementations.
 */
public interface IOutgoingConnection
{    
    /**
     * This method is called on outgoing connections.
     *
     * @return the HUB name to which we are connecting
     */
    public abstract String connect(String groupName, String groupCredential) throws IOException;
    
    public abstract boolean isConnected();
    
    public abstract void close();
}
