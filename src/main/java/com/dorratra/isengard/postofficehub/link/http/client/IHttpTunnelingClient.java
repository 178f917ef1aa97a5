package com.dorratra.isengard.postofficehub.link.http.client;

import java.io.IOException;

/**
 * Http tunneling client is designed to do one thing - establish and maintain a connection with 
 * a remote system using the http protocol and allow for a bidirectional data transfer. 
 */
public interface IHttpTunnelingClient  {
    /**
     * Opens the connection without a proxy; failure to connect is reported as
     * HTTPNotRunningException rather than IOException.
     */
    public void connect() throws HTTPNotRunningException;
    public void connect( ProxyConfiguration proxyConfig ) throws HTTPNotRunningException;    
    public void disconnect() throws IOException;
    /**
     * Sends the given bytes and returns the bytes that come back.
     */
    public byte[] transfer( byte[] data ) throws IOException;
} // IHttpTunnelingClient
