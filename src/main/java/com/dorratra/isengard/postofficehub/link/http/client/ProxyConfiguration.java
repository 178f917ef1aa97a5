/*
 * Holds the proxy host, port and optional credentials for HTTP tunneling, and builds them from
 * transport properties. newInstance reads the transport.http.proxy keys and returns null unless
 * both a host and an integer port are set. It attaches credentials only when user name and
 * password are both non-empty, and the realm is optional. The constructor resolves the host name
 * so that a bad host fails at configuration time, and pingProxy lets a caller test the proxy
 * before using it.
 */
package com.dorratra.isengard.postofficehub.link.http.client;

import com.dorratra.isengard.util.parameter.CheckParameter;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.IndexedProperties;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Simple configuration property holder used to decide if a proxy server
 * should be used for http tunneling.
 */
public class ProxyConfiguration {

    /**
     * Module used for log messages when a caller uses the two-argument newInstance.
     */
    private static Module sModule = new Module( "ProxyConfiguration" );
    
    private final String fHostName;
    private final int fPort;
    /**
     * Becomes true only through setAuthenticationCredentials and is never cleared, so when
     * requiresAuthentication is true, user name and password are non-null.
     */
    private boolean fRequiresAuthentication;
    private String fUserName;
    private String fPassword;
    /**
     * Stays null when only user name and password were set.
     */
    private String fRealm;

    /**
     * The resolved address is discarded and only the name is kept, so later connections resolve it
     * again. The port is stored as given, and Socket rejects an out-of-range value only when it is
     * used.
     */
    public ProxyConfiguration( String hostname, int port ) throws UnknownHostException {
        CheckParameter.notNull( "Host Name", hostname );
        InetAddress.getByName( hostname );  // throws UnknownHostException if host configured is bad
        fHostName = hostname;
        fPort = port;        
    }

    public static ProxyConfiguration newInstance( IndexedProperties properties, IModuleFeedbackChannel feedback ) 
        throws UnknownHostException {
        return newInstance(properties, feedback, sModule);
    }

    /**
     * Each configuration gap yields a logged message and a null result, never a partial object.
     * For example, a port value of 80a raises NumberFormatException, which is logged, and null is
     * returned. An UnknownHostException from the constructor is not caught.
     */
    public static ProxyConfiguration newInstance( IndexedProperties properties, IModuleFeedbackChannel feedback, Module module ) 
        throws UnknownHostException {
        ProxyConfiguration proxyConfig = null;
        String hostname = properties.getTrimmedProperty( "transport.http.proxy.host" );
        if ( !StringUtils.isEmpty( hostname ) ) {
            feedback.verbose( module, 
                new StringBuffer( "Using proxy server for http tunneling: " ).append( hostname ).toString() );    
            String portString = properties.getTrimmedProperty( "transport.http.proxy.port" );
            if ( !StringUtils.isEmpty( portString ) ) {
                try {
                    int port = Integer.parseInt( portString );
                    feedback.verbose( module, 
                        new StringBuffer( "Using proxy server port: " ).append( port ).toString() );                    
                    proxyConfig = new ProxyConfiguration( hostname, port );
                    String userName = properties.getTrimmedProperty( "transport.http.proxy.username" );
                    String password = properties.getTrimmedProperty( "transport.http.proxy.password" );
                    // Both must be non-empty; a user name without a password, or the reverse,
                    // leaves the proxy unauthenticated with no log message.
                    if ( !( StringUtils.isEmpty( userName ) || StringUtils.isEmpty( password ) ) ) {
                        String realm = properties.getTrimmedProperty( "transport.http.proxy.realm" );
                        if ( StringUtils.isEmpty( realm ) ) {
                            feedback.verbose( module, "Configuring password authentication for proxy server." ); 
                            proxyConfig.setAuthenticationCredentials( userName, password );
                        }
                        else {
                            feedback.verbose( module, 
                                new StringBuffer( "Configuring password authentication for proxy server with realm: " ).append( realm ).toString() );
                            proxyConfig.setAuthenticationCredentials( userName, password, realm );
                        }                        
                    }
                }
                catch ( NumberFormatException e ) {
                    feedback.verbose( 
                        module, 
                        new StringBuffer( "Failed to configure proxy server since the port is not an integer: " ).append( portString ).toString() );
                }
            }
            else {
                feedback.verbose( module, "Failed to configure proxy server since no port is specified." );
            }
        }
        return proxyConfig;
    }

    /**
     * Succeeds only if a TCP connection to the host and port opens; the socket is closed at once
     * and close errors are ignored. Failure to resolve or connect surfaces as IOException.
     */
    public void pingProxy() throws IOException {
        Socket s = null;
        try {
            // throws an exception immediately if the host:port is not alive
            s = new Socket( getHostName(), getPort() );
        }
        finally {
            if ( s != null ) {
                try {
                    s.close();
                }
                catch ( IOException e ) {
                }
            }
        }    
    }

    public String getHostName() {
        return fHostName;
    }

    public int getPort() {
        return fPort;
    }

    /**
     * Each argument must be non-null; empty strings are accepted here, since only newInstance
     * filters them out.
     */
    public void setAuthenticationCredentials( String userName, String password ) {
        CheckParameter.notNull( "User Name", userName );
        CheckParameter.notNull( "Password", password );
        fUserName = userName;
        fPassword = password;
        fRequiresAuthentication = true;
    }

    public void setAuthenticationCredentials( String userName, String password, String realm ) {
        // The realm is checked before delegating, so a null realm throws with no fields changed.
        // Otherwise user name and password are validated and stored first, then the realm.
        CheckParameter.notNull( "Realm", realm );
        setAuthenticationCredentials( userName, password );
        fRealm = realm;
    }

    public boolean requiresAuthentication() {
        return fRequiresAuthentication;
    }

    public String getUserName() {
        return fUserName;
    }

    public String getPassword() {
        return fPassword;
    }

    public String getRealm() {
        return fRealm;
    }

} // ProxyConfiguration
