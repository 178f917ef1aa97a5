/*
 * Socket factory that also supplies a prepared SSLContext and cipher suites.
 */
package com.dorratra.isengard.postofficehub.link.net;

import javax.net.ssl.SSLContext;

public interface ISSLSocketFactory extends ISocketFactory {
    public SSLContext getSSLContext();  
    public String[] getCipherSuites();   
} // ISSLSocketFactory
