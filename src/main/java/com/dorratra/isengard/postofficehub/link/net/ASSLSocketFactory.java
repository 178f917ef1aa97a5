/*
 * Builds, once per factory, the SSLContext and cipher-suite list that subclasses use for their
 * sockets. getSSLContext lazily calls createSSLContext with a copy of the factory properties. That
 * method reads the cipher suite, trust store and key store settings, using server-specific keys
 * when a serverId is configured. It loads each configured store from disk and turns it into trust
 * or key managers. With no trust store the platform default trust managers are used, and the last
 * step picks the first SSL protocol name the runtime supports.
 */
package com.dorratra.isengard.postofficehub.link.net;

import com.dorratra.isengard.KIsengardConstants;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.io.ExtendedFile;
import com.dorratra.util.properties.IndexedProperties;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * This class provides logic for creating a SSLContext.  The specific subclasses
 * need not worry about creating SSLContexts and managing where to get the truststore 
 * and/or keystore files; they need only be concerned with creating the actual socket.
 */
public abstract class ASSLSocketFactory extends ASocketFactory implements ISSLSocketFactory {
    
    /**
     * Cached after the first successful build; a failed build leaves it null, so the next
     * getSSLContext call tries again.
     */
    private SSLContext fContext;
    private String fServerId;
    /**
     * Filled only as a side effect of createSSLContext, so getCipherSuites returns null until
     * getSSLContext has run once.
     */
    private String[] fCipherSuites;
    
    /**
     * Property key whose index-0 value is the directory searched first for relatively named trust
     * and key stores.
     */
    private static final String fSSLStorePath = "introscope.ssl.storepath";
    
    /**
     * Leaves fServerId null, so only the unsuffixed transport.tcp keys are read.
     */
    public ASSLSocketFactory( IModuleFeedbackChannel feedback ) {
        super( feedback );
    }

    public ASSLSocketFactory( IndexedProperties properties, IModuleFeedbackChannel feedback ) {
        super( properties, feedback );
        // When set, every SSL property key gets a dot and this id appended. For example, id A
        // turns transport.tcp.truststore into transport.tcp.truststore.A, with no fallback to the
        // unsuffixed key.
        fServerId = properties.getProperty("client.current.serverId");  // can be null
    }

    public String[] getCipherSuites() {
        return fCipherSuites;
    }

    public SSLContext getSSLContext() throws SSLInitializationException {
        if ( fContext == null ) {
            try {
                fContext = createSSLContext( getProperties(), getFeedbackChannel() );
            }
            catch ( Exception e ) {
                // Every failure is wrapped in this single exception type, including missing files,
                // wrong passwords and the IllegalArgumentException for missing passwords.
                throw new SSLInitializationException( "Failed to create SSLContext", e );
            }
        }
        return fContext;
    }       

    /**
     * An absolute name is used as given. For a relative name, the store-path directory combined
     * with the name is tried first, if that property is set and the file exists there; otherwise
     * the name is taken relative to the working directory. For example, with store path /opt/ssl
     * and name trust.jks, /opt/ssl/trust.jks is used when present, else ./trust.jks. If neither
     * exists, FileNotFoundException reports the last candidate.
     */
    private File getTrustStoreFile( String trustStoreName ) throws FileNotFoundException {
        ExtendedFile trustStorePath = null;
    
        File f = null;
        if ( !ExtendedFile.isAbsolutePath( trustStoreName ) ) {
            String storePath = getProperties().getIndexedProperty( fSSLStorePath, 0 );
            if ( storePath != null )
                trustStorePath = new ExtendedFile( new File( storePath ), trustStoreName );
        }
        
        if ( trustStorePath != null && trustStorePath.exists() )
            f = new File( trustStorePath.getAbsolutePath() );
        else
            f = new File( trustStoreName );
        
        if ( !f.exists() )
            throw new FileNotFoundException( "truststore file does not exist: " + f.getAbsolutePath() );
        
        return f;
    }

    private KeyStore getTrustStore( 
            String trustStoreName, String trustStorePwd ) 
                throws KeyStoreException, 
                       NoSuchAlgorithmException, 
                       CertificateException, 
                       IOException {
        File trustStorePath = getTrustStoreFile( trustStoreName );
        InputStream f = null;
        try {
            // Uses the platform default keystore type, so the file must be in that format; the
            // password is used to check the store's integrity on load.
            KeyStore keyStore = KeyStore.getInstance( KeyStore.getDefaultType() );
            char[] passwordChars = trustStorePwd.toCharArray();
    
            // open the middleman file to pass to keystore.load 
            f = new BufferedInputStream( new FileInputStream( trustStorePath ) );
            keyStore.load( f, passwordChars );
            return keyStore;
        }
        finally {
            try {
                if ( f != null )
                    f.close();
            }
            catch ( IOException e ) {
             
            }
        }
    }
    
    /**
     * Trusts exactly the certificates in the loaded store, using the platform default trust
     * algorithm; subclasses may override this.
     */
    protected TrustManager[] createTrustManagers( KeyStore keyStore )
        throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory trustFactory = 
            TrustManagerFactory.getInstance( TrustManagerFactory.getDefaultAlgorithm() );
        trustFactory.init( keyStore );
        return trustFactory.getTrustManagers();
    
    }
    
    protected TrustManager[] createDefaultTrustManagers() {
        // Create trust managers backed by the platform's default trust store
        try {
            TrustManagerFactory trustFactory = 
                TrustManagerFactory.getInstance( TrustManagerFactory.getDefaultAlgorithm() );
            // A null KeyStore makes the factory fall back to the JVM's default trust store.
            trustFactory.init( (KeyStore) null );
            return trustFactory.getTrustManagers();
        }
        catch ( GeneralSecurityException e ) {
            throw new IllegalStateException( "Failed to create default trust managers", e );
        }
    }
    
    /**
     * Same lookup order as the trust store: the store-path directory first for relative names,
     * then the name as given.
     */
    private File getKeyStoreFile( String keyStoreName ) throws FileNotFoundException {
        ExtendedFile keyStorePath = null;
    
        File f = null;
        if ( !ExtendedFile.isAbsolutePath( keyStoreName ) ) {
            String storePath = getProperties().getIndexedProperty( fSSLStorePath, 0 );
            if ( storePath != null )
                keyStorePath = new ExtendedFile( new File( storePath ), keyStoreName );
        }
        
        if ( keyStorePath != null && keyStorePath.exists() )
            f = new File( keyStorePath.getAbsolutePath() );
        else
            f = new File( keyStoreName );
        
        if ( !f.exists() )
            throw new FileNotFoundException( "keystore file does not exist: " + f.getAbsolutePath() );
        
        return f;
    }
    
    private KeyStore getKeyStore( 
            String keyStoreName, String keyStorePwd ) 
                throws KeyStoreException, 
                       NoSuchAlgorithmException, 
                       CertificateException, 
                       IOException {
        File keyStorePath = getKeyStoreFile( keyStoreName );
        InputStream f = null;
        try {
            KeyStore keyStore = KeyStore.getInstance( KeyStore.getDefaultType() );
            char[] passwordChars = keyStorePwd.toCharArray();

            // open the middleman file to pass to keystore.load 
            f = new BufferedInputStream( new FileInputStream( keyStorePath ) );
            keyStore.load( f, passwordChars );
            return keyStore;
        }
        finally {
            try {
                if ( f != null )
                    f.close();
            }
            catch ( IOException e ) {
             
            }
        }
    }
    
    /**
     * The store password is also used for each private key, so a key stored under a different
     * password fails with UnrecoverableKeyException.
     */
    protected KeyManager[] createKeyManagers( KeyStore keyStore, String keyStorePwd )
        throws NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException {
        KeyManagerFactory keyFactory = 
            KeyManagerFactory.getInstance( KeyManagerFactory.getDefaultAlgorithm() );
        keyFactory.init( keyStore, keyStorePwd.toCharArray() );
        return keyFactory.getKeyManagers();
    
    }
    
    /**
     * Each setting is read under its serverId-specific key when fServerId is set. A named store
     * with a missing or empty password throws IllegalArgumentException naming the password key.
     */
    protected SSLContext createSSLContext(
			IndexedProperties properties, IModuleFeedbackChannel feedback )
			throws KeyManagementException, NoSuchAlgorithmException,
			KeyStoreException, CertificateException, IOException,
			UnrecoverableKeyException {
        // Create a trust manager     	
    	
    	String key = null;
    	if (fServerId == null)
    		key = "transport.tcp.ciphersuites";
    	else
    		key = "transport.tcp.ciphersuites." + fServerId;
    	
    	// The empty array is passed as the fallback, and the result is kept on the instance for
    	// getCipherSuites.
    	fCipherSuites = properties.safeGetSeparatedProperty( key, ", ", new String[0] );

    	if (fServerId == null)
    		key = "transport.tcp.truststore";
    	else
    		key = "transport.tcp.truststore." + fServerId;
    	
        String trustStoreName = properties.getProperty( key );
        
        if (fServerId == null)
        	key = "transport.tcp.trustpassword";
        else
        	key = "transport.tcp.trustpassword." + fServerId; 
            
        String trustStorePwd = properties.getProperty( key );

        // Only a named store without a password is rejected; a password without a store name is
        // allowed and leads to the default trust managers below.
        if ( !StringUtils.isEmpty( trustStoreName ) && StringUtils.isEmpty( trustStorePwd ) ) {
        	throw new IllegalArgumentException( "trust store password property is missing " + key );
        }
        
    TrustManager[] trustManagers = null;
    // Custom trust needs both values non-null; otherwise the platform defaults apply and a verbose
    // message records the choice.
    if ( trustStoreName != null && trustStorePwd != null ) {
        KeyStore trustStore = getTrustStore( trustStoreName, trustStorePwd );    
        trustManagers = createTrustManagers( trustStore );
    }
    else {
        trustManagers = createDefaultTrustManagers();
        feedback.verbose( "No trust store configured.  Using default trust manager" );        
    }
      
        // Create a key manager     	
    	
    	if (fServerId == null)
    		key = "transport.tcp.keystore";
    	else
    		key = "transport.tcp.keystore." + fServerId; 
        
        String keyStoreName = properties.getProperty( key );

    	if (fServerId == null)
    		key = "transport.tcp.keypassword";
    	else
    		key = "transport.tcp.keypassword." + fServerId; 
        
        String keyStorePwd = properties.getProperty( key );

        if ( !StringUtils.isEmpty( keyStoreName ) && StringUtils.isEmpty( keyStorePwd ) ) {
        	throw new IllegalArgumentException( "key store password property is missing " + key );
        }
        
    KeyManager[] keyManagers = null;
    // Without both a key store name and a password, keyManagers stays null, and SSLContext.init
    // then uses the provider's default key manager.
    if ( keyStoreName != null && keyStorePwd != null ) {
        KeyStore keyStore = getKeyStore( keyStoreName, keyStorePwd );
        keyManagers = createKeyManagers( keyStore, keyStorePwd );
    }

    return createSSLContext(keyManagers, trustManagers);
    }

	protected SSLContext createSSLContext(KeyManager[] keyManagers,
			TrustManager[] trustManagers) throws NoSuchAlgorithmException,
			KeyManagementException {
		// Probes the names in KIsengardConstants.kSSLProtocols in order and keeps the first one
		// the runtime supports. If none is supported, the loop ends on the last name, and the
		// getInstance call below throws its NoSuchAlgorithmException.
		String sslProto = null;
        for ( int i = 0; i < KIsengardConstants.kSSLProtocols.length; i++ ) {
            sslProto = KIsengardConstants.kSSLProtocols[i];
            try {
                SSLContext.getInstance( sslProto );
                break;
            }
            catch ( NoSuchAlgorithmException e ) {
             //keep trying with next protocol
            }
        }
        SSLContext sslContext = SSLContext.getInstance( sslProto );
        // A null SecureRandom lets the runtime choose its default source of randomness.
        sslContext.init( keyManagers, trustManagers, null );
        return sslContext;
	}
} // ASSLSocketFactory
