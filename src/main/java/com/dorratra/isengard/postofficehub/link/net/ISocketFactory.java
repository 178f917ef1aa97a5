package com.dorratra.isengard.postofficehub.link.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Socket factory classes are intended to shield particular messaging subsystems from 
 * having to worry about the specific type of TCP based socket it uses to do its transport. 
 */
public interface ISocketFactory {


    /** 
     * @throws IOException if socket cannot be established.
     */
    public Socket createSocket( 
       String remoteHost, int remotePort ) 
            throws IOException, UnknownHostException;

    /**
     * Also binds the local end of the socket to localAddress and localPort.
     */
    public Socket createSocket( 
        String remoteHost, int remotePort,
    InetAddress localAddress, int localPort ) 
           throws IOException, UnknownHostException;

    /**
     * Takes an already resolved address, so no UnknownHostException is declared.
     */
    public Socket createSocket( 
       InetAddress remoteAddress, int remotePort ) 
            throws IOException;

    /**
     * Resolved remote address plus an explicit local binding.
     */
    public Socket createSocket( 
        InetAddress remoteAddress, int remotePort, 
    InetAddress localAddress, int localPort ) 
           throws IOException;

    /**
     * Return the type of socket this factory is configured to create.
     */
    public String getSocketType();

} // ISocketFactory
