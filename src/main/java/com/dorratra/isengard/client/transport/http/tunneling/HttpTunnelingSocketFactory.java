/*
 * Socket factory for plain HTTP tunneling that opens no raw sockets: every createSocket overload
 * throws UnsupportedOperationException, and connections are made through getHttpTunnelingClient
 * instead. That method builds an ApacheHttpTunnelingClient from the host, port, buffer sizes, SSL
 * settings and feedback channel it receives. The factory reports port 80 and the socket type "http
 * tunneling".
 */
package com.dorratra.isengard.client.transport.http.tunneling;

import com.dorratra.isengard.postofficehub.link.http.client.IHttpTunnelingClient;
import com.dorratra.isengard.postofficehub.link.net.ASocketFactory;
import com.dorratra.isengard.postofficehub.link.net.IHTTPSocketFactory;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLContext;

public class HttpTunnelingSocketFactory extends ASocketFactory implements IHTTPSocketFactory {

   /**
    * Returned by getPort as the standard HTTP port; the value is fixed even though the field
    * belongs to each instance.
    */
   private final int         kDefaultHttpPort = 80;

   /**
    * Exposed through the static getSchema so callers can read the scheme without building a
    * factory.
    */
   private final static String scheme         = "http";

   public HttpTunnelingSocketFactory(IModuleFeedbackChannel feedback) {
      super(feedback);
   }

   
   public static String getSchema() {
      return scheme;
   }


   /**
    * Raw sockets are not offered here or in the three overloads below; a caller that uses them
    * gets an unchecked UnsupportedOperationException and must use getHttpTunnelingClient.
    */
   @Override
   public Socket createSocket(String host, int port)
         throws IOException, UnknownHostException {
      throw new UnsupportedOperationException();
   }


   @Override
   public Socket createSocket(String host, int port, InetAddress localHost,
         int localPort) throws IOException, UnknownHostException {
      
      throw new UnsupportedOperationException();
   }


   @Override
   public Socket createSocket(InetAddress host, int port)
         throws IOException {
      
      throw new UnsupportedOperationException();
   }


   @Override
   public Socket createSocket(InetAddress address, int port,
         InetAddress localAddress, int localPort) throws IOException {

      throw new UnsupportedOperationException();
   }
   
   @Override
   public String getSocketType() {
   	return "http tunneling";
   }

	@Override
	public int getPort() {
		return kDefaultHttpPort;
	}


	@Override
	public IHttpTunnelingClient getHttpTunnelingClient(String hostName,
			int port, int socketSendBufferSize, int socketRecieveBufferSize,
			SSLContext context, boolean validateHostname,
			String[] cipherSuites, String[] protocols, boolean tryIPAddress,
			IModuleFeedbackChannel feedback) {
		// A new client is built on every call, and each argument is passed through unchanged, so
		// any checks on host, port or buffer sizes happen in that client.
		return new ApacheHttpTunnelingClient(hostName, port, socketSendBufferSize, socketRecieveBufferSize, context, validateHostname, cipherSuites, protocols, tryIPAddress, feedback);
	}
}
