/*
 * Socket factory for HTTPS tunneling built on the SSL socket factory base, whose constructor takes
 * connector properties and may throw IsengardException. As in the HTTP variant, each createSocket
 * overload throws UnsupportedOperationException, and connections come from getHttpTunnelingClient,
 * which returns a new ApacheHttpTunnelingClient. Two static helpers change process-wide defaults
 * of HttpsURLConnection: one installs a hostname verifier, the other installs the socket factory
 * of a given SSL context.
 */
package com.dorratra.isengard.client.transport.http.tunneling;

import com.dorratra.isengard.IsengardException;
import com.dorratra.isengard.postofficehub.link.http.client.IHttpTunnelingClient;
import com.dorratra.isengard.postofficehub.link.net.ASSLSocketFactory;
import com.dorratra.isengard.postofficehub.link.net.IHTTPSocketFactory;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.IndexedProperties;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

public class HttpsTunnelingSocketFactory extends ASSLSocketFactory implements IHTTPSocketFactory {

   private final static String scheme = "https";

   /**
    * Captured once at class load, before setDefaultHostnameVerifier can replace the default, so
    * the wrapper below calls the platform verifier and not itself.
    */
   private final static HostnameVerifier kPlatformHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

   public HttpsTunnelingSocketFactory(final IndexedProperties connectorProperties,  IModuleFeedbackChannel feedback) throws IsengardException{
      super(connectorProperties, feedback);
   }

   
   public static String getSchema() {
      return scheme;
   }

   @Override
   public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
      throw new UnsupportedOperationException();
   }


   @Override
   public Socket createSocket(String host, int port, InetAddress localHost,
         int localPort) throws IOException, UnknownHostException {

      throw new UnsupportedOperationException();
   }


   @Override
   public Socket createSocket(InetAddress host, int port) throws IOException {

      throw new UnsupportedOperationException();
   }


   @Override
   public Socket createSocket(InetAddress address, int port,
         InetAddress localAddress, int localPort) throws IOException {

      throw new UnsupportedOperationException();
   }

   @Override
   public String getSocketType() {
   	return "https tunneling";
   }
   
   
   /**
    * Affects every later HttpsURLConnection in the JVM that sets no verifier of its own; the
    * installed verifier only delegates to the captured platform one, so its answers match the
    * platform check.
    */
   public static void setDefaultHostnameVerifier() {
      HostnameVerifier hostnameVerifier = new HostnameVerifier() {

         @Override
         public boolean verify(String hostName, SSLSession session) {
            return kPlatformHostnameVerifier.verify(hostName, session);
         }
      };
      HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
   }
   
   /**
    * Also global to HttpsURLConnection; sslContext must be non-null, since getSocketFactory is
    * called on it directly.
    */
   public static void setDefaultSSLSocketFactory(SSLContext sslContext) {
      HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
   }
   


	@Override
	public IHttpTunnelingClient getHttpTunnelingClient(String hostName,
			int port, int socketSendBufferSize, int socketRecieveBufferSize,
			SSLContext context, boolean validateHostname,
			String[] cipherSuites, String[] protocols, boolean tryIPAddress,
			IModuleFeedbackChannel feedback) {
		// Returns a fresh client on each call with all arguments passed through unchanged;
		// validateHostname and the cipher and protocol lists go to that client and are not taken
		// from the static defaults above.
		return new ApacheHttpTunnelingClient(hostName, port, socketSendBufferSize, socketRecieveBufferSize, context, validateHostname, cipherSuites, protocols, tryIPAddress, feedback);
	}
}
