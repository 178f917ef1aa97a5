package com.dorratra.isengard.postofficehub.link.net;

import com.dorratra.isengard.postofficehub.link.http.client.IHttpTunnelingClient;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import javax.net.ssl.SSLContext;

/**
 * Marker interface for http socket factories.
 */
public interface IHTTPSocketFactory {

    public static final int kDefaultHttpsPort = 443;

    /**
     * Return the default port of the servers this factory reaches.
     */
    public default int getPort() {
        // The fallback is 443, the standard HTTPS port; factories that reach servers on another
        // port override this.
        return kDefaultHttpsPort;
    }

    public IHttpTunnelingClient getHttpTunnelingClient(String hostName,
            int port, int socketSendBufferSize, int socketRecieveBufferSize,
            SSLContext context, boolean validateHostname,
            String[] cipherSuites, String[] protocols, boolean tryIPAddress,
            IModuleFeedbackChannel feedback);

} // IHTTPSocketFactory
