package com.dorratra.isengard.postofficehub.link;

import com.dorratra.isengard.api.TransportConfiguration;
import com.dorratra.isengard.postoffice.PostOfficeHub;
import com.dorratra.isengard.postofficehub.IRouteTransport;
import com.dorratra.util.thread.IThreadFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;

/**
 * Transport for a link to a remote process, with raw streams, liveness pings and lifecycle hooks.
 */
public interface IRemoteTransport extends IRouteTransport
{
    /**
     * This method gets the input stream that this transport uses to receive messages
     * off of the wire.
     *
     * @return The stream on which messages from this object are received
     */
    public abstract InputStream getRawInputStream() throws IOException;

    /**
     * This method gets the output stream that this transport uses to write messages
     * to the wire.
     *
     * @return The stream on which messages are sent to this object.
     */
    public abstract OutputStream getRawOutputStream() throws IOException;

    /**
     * This method is used to get the InetAddress of the remote process.
     *
     * @return The InetAddress of the connection.
     */
    public abstract InetAddress getRemoteAddress();

    /**
     * This method is used to get the Port Number on the remote process.
     *
     * @return The remote port number on which the socket is bound.
     */
    public abstract int getRemotePort();

    /**
     * Both outgoing connections call this and setTransportConfiguration before the initial
     * handshake.
     */
    public abstract void setThreadFactory(IThreadFactory threadFactory);

    public abstract void setTransportConfiguration(TransportConfiguration transportConfig);

    /**
     * Called after the initial handshake and before connect in both outgoing connections.
     */
    public abstract void initialize(PostOfficeHub hub) throws IOException; 
    
    /**
     * This method sends a liveness ping to the remote host.  It will
     * throw an exception if the ping fails.
     *
     * @throws Exception
     */
    public abstract void pingRemoteHost() throws Exception;
    
    public abstract void closeRemoteConnection();

    public int getIsengardProtocolVersion();

    public abstract void notifyTransportDown();
}
