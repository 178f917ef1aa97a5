/*
 * Holds where and how to reach a server hub: host, port, an optional socket factory and the socket
 * creation properties. The factory's type decides the rest. An IHTTPSocketFactory means HTTP
 * tunneling is requested, and an ISSLSocketFactory supplies the SSL context and cipher suites.
 * With no factory, createSocket opens a plain java.net.Socket. Both buffer sizes are the same
 * fixed default.
 */
package com.dorratra.isengard.api;

import com.dorratra.isengard.postofficehub.link.net.IHTTPSocketFactory;
import com.dorratra.isengard.postofficehub.link.net.ISSLSocketFactory;
import com.dorratra.isengard.postofficehub.link.net.ISocketFactory;
import com.dorratra.util.properties.IndexedProperties;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLContext;

/**
 * <code>ServerInstanceLocator</code> names the server hub to connect to: its
 * host and port, the socket factory that reaches it (none for a plain socket)
 * and the properties the socket is created with.
 */
public class ServerInstanceLocator {
    /**
     * 32 KiB, returned for both the send and the receive buffer whatever the factory.
     */
    public static final int kDefaultSocketBufferSize = 32768;

    private final String fHostName;
    private final int fPort;
    private final ISocketFactory fSocketFactory;
    private final IndexedProperties fSocketCreationProperties;

    public ServerInstanceLocator(String hostName, int port, ISocketFactory socketFactory, IndexedProperties socketCreationProperties) {
        fHostName = hostName;
        fPort = port;
        fSocketFactory = socketFactory;
        // A null argument becomes an empty property set, so getSocketCreationProperties never
        // returns null.
        fSocketCreationProperties = socketCreationProperties == null ? new IndexedProperties() : socketCreationProperties;
    }

    public boolean isHttpTunnelingRequested() {
        return fSocketFactory instanceof IHTTPSocketFactory;
    }

    public String getHostName() {
        return fHostName;
    }

    public int getPort() {
        return fPort;
    }

    public int getSocketSendBufferSize() {
        return kDefaultSocketBufferSize;
    }

    public int getSocketReceiveBufferSize() {
        return kDefaultSocketBufferSize;
    }

    public IndexedProperties getSocketCreationProperties() {
        return fSocketCreationProperties;
    }

    public SSLContext getSSLContext() {
        // Null when there is no factory or it is not an SSL one, for example an HTTP factory.
        return fSocketFactory instanceof ISSLSocketFactory ? ((ISSLSocketFactory) fSocketFactory).getSSLContext() : null;
    }

    public String[] getCipherSuites() {
        return fSocketFactory instanceof ISSLSocketFactory ? ((ISSLSocketFactory) fSocketFactory).getCipherSuites() : null;
    }

    public Socket createSocket() throws IOException {
        // With no factory, the Socket constructor connects at once to host and port. A factory is
        // handed the same host and port.
        return fSocketFactory == null ? new Socket(fHostName, fPort) : fSocketFactory.createSocket(fHostName, fPort);
    }
}
