/*
 * Carries opaque byte payloads to a tunneling server over HTTP or HTTPS through one Apache
 * HttpClient, choosing between two wire formats at connect time. connect tries the host name first
 * and, if allowed, each resolved IP address. For each attempt, connectToHost builds a fresh client
 * and probes the binary endpoint, falling back to the SOAP endpoint when the probe answers 404.
 * Whichever POST connectToHost leaves set (fMethodIsengard for binary, otherwise fMethod) decides
 * how transfer and disconnect talk to the server, so connect must succeed before either is called.
 * Every response body is read through one shared buffer, and nothing here is synchronized.
 */
package com.dorratra.isengard.client.transport.http.tunneling;

import com.dorratra.isengard.postofficehub.link.http.client.HTTPNotRunningException;
import com.dorratra.isengard.postofficehub.link.http.client.IHttpTunnelingClient;
import com.dorratra.isengard.postofficehub.link.http.client.ProxyConfiguration;
import com.dorratra.util.Base64;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.io.NonSyncByteArrayOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.AuthSchemes;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.ConnectionConfig;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;

public class ApacheHttpTunnelingClient implements IHttpTunnelingClient {
	
	private static Module sModule = new Module("ApacheHttpTunnelingClient");
	private static final byte[] kEmptyArray = {};
	/**
	 * SOAP endpoint path; connectToHost appends it after the scheme, host and port.
	 */
	private static final String kTunnelingServiceContext = "/em/transport/services/IsengardHttpTunnelingService";
	private static final String kTunnelingIsengardServiceContext = "/em/transport/tunnel/";
	private static final String kContentType = "text/xml";
	private static final String kContentTypeIsengard = "application/isengard";
	private static final String kCharset = "UTF-8";
	private static final String kConnectSOAPRequest = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soapenv:Body><ns1:connect soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:ns1=\"urn:isengard.dorratra.com\"/></soapenv:Body></soapenv:Envelope>";
	private static final String kDisconnectSOAPRequest = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soapenv:Body><ns1:disconnect soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:ns1=\"urn:isengard.dorratra.com\"/></soapenv:Body></soapenv:Envelope>";
	/**
	 * The request envelope is split around the in0 element so the Base64 payload can be spliced in
	 * as bytes without building a string; see getTransferRequest.
	 */
	private static final String kTransferSOAPRequestStart = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soapenv:Body><ns1:transfer soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:ns1=\"urn:isengard.dorratra.com\"><in0 xsi:type=\"soapenc:base64Binary\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\">";
	private static final String kTransferSOAPRequestEnd = "</in0></ns1:transfer></soapenv:Body></soapenv:Envelope>";
	private static final String kEmptyTransferSOAPRequest = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soapenv:Body><ns1:transfer soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:ns1=\"urn:isengard.dorratra.com\"><in0 xsi:type=\"soapenc:base64Binary\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\"></in0></ns1:transfer></soapenv:Body></soapenv:Envelope>";
	/**
	 * Only the UTF-8 byte length of this prefix, and of the matching end string, is used:
	 * transferUsingWS cuts that many bytes off each side of the reply instead of parsing the XML,
	 * so a server reply must match these lengths exactly.
	 */
	private static final String kTransferSOAPResponseStart = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soapenv:Body><ns1:transferResponse soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:ns1=\"urn:isengard.dorratra.com\"><transferReturn xsi:type=\"soapenc:base64Binary\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\">";
	private static final String kTransferSOAPResponseEnd = "</transferReturn></ns1:transferResponse></soapenv:Body></soapenv:Envelope>";
	/**
	 * getFaultMessageAsString removes this many characters from the front, and the end string's
	 * length from the back, leaving the text inside the Fault element.
	 */
	private static final String kErrorSOAPResponseStart = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soapenv:Body><soapenv:Fault>";
	private static final String kErrorSOAPResponseEnd = "</soapenv:Fault></soapenv:Body></soapenv:Envelope>";
	/**
	 * Filled once in the static block so each transfer reuses the encoded byte forms.
	 */
	private static byte[] sTransferSOAPRequestStartBytes;
	private static byte[] sTransferSOAPRequestEndBytes;
	private static byte[] sEmptyTransferSOAPRequestBytes;
	private static int sTransferSOAPResponseStartNumBytes;
	private static int sTransferSOAPResponseEndNumBytes;
	

	// use an Apache HttpClient.  Not synchronized.
	private HttpClient fHttpClient; 
	/**
	 * Replaced on every connectToHost attempt; closeHttpConnection acts on whichever manager is
	 * current.
	 */
	private BasicHttpClientConnectionManager fConnManager;
	
	private ProxyConfiguration fProxyConfig;
	private String fTunnelingServiceAddress;
	/**
	 * SOAP-mode POST, created only when the binary probe gets 404; it is reused for every SOAP
	 * transfer and for the disconnect.
	 */
	private HttpPost fMethod;
	
	/**
	 * Scratch buffer for getResponse, replaced on each connectToHost attempt and reset after every
	 * read.
	 */
	private NonSyncByteArrayOutputStream fOutStream;
	
	private final String fHostName;
	private final int fPort;
	private final SSLContext fSSLContext;
	private final boolean fValidateHostname;
	private String[] fCipherSuites;
	private String[] fProtocols;
	/**
	 * When true, connect goes on to try each resolved address of fHostName after the host name
	 * itself fails.
	 */
	private boolean fTryIPAddress;
	private IModuleFeedbackChannel fFeedback;
	
	private String fTunnelingIsengardServiceAddress;
	/**
	 * Binary-mode POST to the transfer endpoint; being non-null marks binary mode for transfer and
	 * disconnect.
	 */
	private HttpPost fMethodIsengard;
	private final int fSocketSendBufferSize;
	private final int fSocketRecieveBufferSize;
	
	static {
		// Throwing here turns a missing charset into a class-initialization error, so no instance
		// can exist without these byte forms.
		try {
			sTransferSOAPRequestStartBytes = kTransferSOAPRequestStart.getBytes("UTF-8");
			sTransferSOAPRequestEndBytes = kTransferSOAPRequestEnd.getBytes("UTF-8");
			sEmptyTransferSOAPRequestBytes = kEmptyTransferSOAPRequest.getBytes("UTF-8");
			sTransferSOAPResponseStartNumBytes = kTransferSOAPResponseStart.getBytes("UTF-8").length;
			sTransferSOAPResponseEndNumBytes = kTransferSOAPResponseEnd.getBytes("UTF-8").length;
			

		} catch (UnsupportedEncodingException ex) {
			throw new IllegalStateException(
					"Charset " + kCharset + " is not supported.");
		}
	}
	
	/**
	 * Only stores settings; no network work happens until connect. Empty cipher-suite or protocol
	 * arrays become null, which SSLConnectionSocketFactory treats as using the context defaults.
	 */
	public ApacheHttpTunnelingClient(String hostName, int port, int socketSendBufferSize, int socketRecieveBufferSize, SSLContext context, boolean validateHostname, String [] cipherSuites, String[] protocols, boolean tryIPAddress, IModuleFeedbackChannel feedback) {
		// This is a JVM-wide system property, so selecting the no-op commons-logging logger
		// affects every commons-logging user in the process.
		System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.NoOpLog");
		fHostName = hostName;
		fPort = port;
		fSSLContext = context;
		fValidateHostname = validateHostname;
		fCipherSuites = cipherSuites != null && cipherSuites.length > 0 ? cipherSuites : null;
		fProtocols = protocols != null && protocols.length > 0 ? protocols : null;
		fFeedback = feedback;
		fTryIPAddress = tryIPAddress;
		fSocketSendBufferSize = socketSendBufferSize;
		fSocketRecieveBufferSize = socketRecieveBufferSize;
	}

	/**
	 * The exception that reaches the caller comes from the last attempt. For example, if the name
	 * and two addresses all fail, the second address's error is rethrown.
	 */
	public void connect() throws HTTPNotRunningException {
		HTTPNotRunningException thrownException = null;
		try {
			connectToHost(fHostName);
		} catch (HTTPNotRunningException ex) {
			thrownException = ex;
			// if we can't attempt the IP address "alias" of our host name, rethrow
			if (!fTryIPAddress) {
				throw thrownException;
			}
			
			// get IP addresses for our host, throwing if we can't 
			InetAddress[] addresses = new InetAddress[0];
			try {
				addresses = InetAddress.getAllByName(fHostName);
			} catch (UnknownHostException unknownEx) {
				// A lookup failure rethrows the original host-name error, not the lookup error.
				throw thrownException;
			}
			
			// try each IP address successively 
			if (addresses.length > 0) {
				for (int i = 0; i < addresses.length; ++i) {
					InetAddress address = addresses[i];
					String ipAddress = address.getHostAddress();
					try {
						connectToHost(ipAddress);
					} catch (HTTPNotRunningException ipAddrEx) {
			    		thrownException = ipAddrEx;
						continue;
					}
					// The first address that connects ends the search; later addresses are not
					// tried.
					return;
				}
			}
			
			// if, for some reason, we are here, just rethrow
			throw thrownException;
		}
	}

	/**
	 * @param host server name or IP address to try to connect to.
	 * @throws HTTPNotRunningException if an exception occurs during the connect method
	 */
	private void connectToHost(String host) throws HTTPNotRunningException {
		// IPv6 literals must be bracketed before they are pasted into the URLs below.
		host = determineAndFormatIPv6HostAddress(host);
		SSLConnectionSocketFactory socketFactory = null;
		// A null SSL context selects plain HTTP; otherwise HTTPS is used with the given context,
		// protocols and suites.
		if (fSSLContext == null) {
			fTunnelingServiceAddress = "http://" + host
					+ ":" + fPort + kTunnelingServiceContext;
			fTunnelingIsengardServiceAddress = "http://" + host
					+ ":" + fPort + kTunnelingIsengardServiceContext;
		} else {
			HostnameVerifier hostNameVerifier;
			if (fValidateHostname) {
				hostNameVerifier = SSLConnectionSocketFactory
						.getDefaultHostnameVerifier();
			} else {
				// Server certificates are accepted without a host-name check when validation is
				// off.
				hostNameVerifier = new NoopHostnameVerifier();
			}

			socketFactory = new SSLConnectionSocketFactory(fSSLContext,
					fProtocols, fCipherSuites, hostNameVerifier);
			fTunnelingServiceAddress = "https://" + host
					+ ":" + fPort + kTunnelingServiceContext;
			
			fTunnelingIsengardServiceAddress = "https://" + host
					+ ":" + fPort + kTunnelingIsengardServiceContext;
		}

		boolean connected = false;
		// create the byte array output stream 
		fOutStream = new NonSyncByteArrayOutputStream();
		// Single-connection manager; the https entry falls back to the library default factory
		// when no context was given.
		fConnManager = new BasicHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
				.register("http", PlainConnectionSocketFactory.getSocketFactory())
				.register("https", socketFactory != null ? socketFactory : SSLConnectionSocketFactory.getSocketFactory()).build());

		// Preferred order of target auth schemes when the server sends a challenge: Basic, then
		// NTLM, then Digest.
		List<String> authPrefs = new ArrayList<String>(3);
		authPrefs.add(AuthSchemes.BASIC);
		authPrefs.add(AuthSchemes.NTLM);
		authPrefs.add(AuthSchemes.DIGEST);

		try {
			SocketConfig socketConfig = SocketConfig.custom()
					.setRcvBufSize(fSocketRecieveBufferSize)
					.setSndBufSize(fSocketSendBufferSize).build();
			fConnManager.setSocketConfig(socketConfig);

			// The connection's I/O buffer is sized from the receive-buffer setting as well.
			fConnManager.setConnectionConfig(ConnectionConfig.custom().setBufferSize(fSocketRecieveBufferSize)
					.build());

			// 30 s to open the socket and 30 s of read inactivity before a request fails.
			RequestConfig requestConfig = RequestConfig.custom()
					.setConnectTimeout(30000)
					.setSocketTimeout(30000)
					.setTargetPreferredAuthSchemes(authPrefs).build();

			HttpHost proxyHost = null;

			BasicCredentialsProvider provider = new BasicCredentialsProvider();
			if (fProxyConfig != null) {
				proxyHost = new HttpHost(fProxyConfig.getHostName(),
						fProxyConfig.getPort());
				if (fProxyConfig.requiresAuthentication()) {
					String realm = fProxyConfig.getRealm();
					// A null realm matches a challenge from any realm.
					if (realm == null) {
						realm = AuthScope.ANY_REALM;
					}
					// in the following style of use, we can only handle UserName
					// and Password
					// or NTLM based credentials.
					Credentials creds = getProxyCredentials();
					// The credentials are bound to the proxy host and port only, so they are
					// offered to the proxy and not to the tunneling server.
					AuthScope scope = new AuthScope(proxyHost, realm, 
							AuthScope.ANY_SCHEME);
					provider.setCredentials(scope, creds);

				}
			}

			HttpClient httpClient = HttpClientBuilder.create()
					.setDefaultRequestConfig(requestConfig)
					.setConnectionManager(fConnManager).setProxy(proxyHost)
					.setDefaultCredentialsProvider(provider).build();

			fHttpClient = httpClient;

			// The binary probe decides the mode. A 200 selects binary and prepares the transfer
			// POST, and a 404 falls back to the SOAP connect. Any other status, including -1 when
			// every attempt threw, fails the connect.
			int statusBinary = connectBinary(httpClient);
			if (statusBinary == HttpStatus.SC_OK) {
				connected = true;
				fMethodIsengard = new HttpPost(fTunnelingIsengardServiceAddress
						+ "transfer");
			} else if (statusBinary == HttpStatus.SC_NOT_FOUND) {
				fMethod = new HttpPost(fTunnelingServiceAddress);
				// SOAP 1.1 requires a SOAPAction header; an empty quoted value is sent.
				fMethod.setHeader("SOAPAction",
						"\"\"");
				StringEntity entity = new StringEntity(kConnectSOAPRequest,
						kContentType, kCharset);
				// Chunked encoding sends the body without a Content-Length header.
				entity.setChunked(true);
				fMethod.setEntity(entity);
				HttpResponse response = httpClient.execute(fMethod);

				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					String faultMsg = getFaultMessageAsString(response,
							kCharset);
					throw new RemoteException(
							"Error when connecting to tunneling server: "
									+ faultMsg);
				}
				connected = true;
			} else {
				throw new RemoteException(
						"Error when connecting to tunneling server: status="
								+ statusBinary);
			}
		} catch (Exception e) {
			throw new HTTPNotRunningException(
					"The HTTP Tunneling server cannot be reached at: "
							+ fTunnelingServiceAddress + ": " + e.getMessage(),
					e);
		} finally {
			// Releasing returns the connection to the manager so the next request can lease it.
			if (fMethod != null) {
				fMethod.releaseConnection();
			}
			// On failure the idle connection is closed and fHttpClient cleared. Until a later
			// connect succeeds, transfer then returns an empty array and disconnect does nothing.
			if (!connected) {
				closeHttpConnection();
				fHttpClient = null;
			}
		}
	}

	// Tries the binary tunnel up to 10 times, waiting while the server answers 503.
	private int connectBinary(HttpClient httpClient) {
		// -1 is returned if every attempt throws before a status is read.
		int status = -1;
		for (int i = 0; i < 10; i++) {
			HttpPost method = new HttpPost(fTunnelingIsengardServiceAddress
					+ "connect");
			try {
				StringEntity entity = new StringEntity(
						"", kContentTypeIsengard,
						kCharset);
				entity.setChunked(true);
				method.setEntity(entity);

				HttpResponse response = httpClient.execute(method);
				status = response.getStatusLine().getStatusCode();
				// A 404 or 200 ends the loop at once, and so does any status other than 503. Only
				// a 503 sleeps 5 s and tries again, so ten 503 replies cost about 50 s and return
				// 503.
				if (status == HttpStatus.SC_NOT_FOUND)
					break;
				if (status == HttpStatus.SC_OK) {
					break;
				}
				if (status != HttpStatus.SC_SERVICE_UNAVAILABLE) {
					break;
				}
				Thread.sleep(5000L);
			} catch (SSLHandshakeException handshake) {
				fFeedback.warn(sModule,
						"connectBinary failed to perform SSL handshake: "
								+ handshake.getMessage());
			} catch (Throwable t) {
				fFeedback.debug(sModule, "connectBinary caught exception: ", t);
			} finally {
				// Each attempt uses its own POST and frees its connection, so the next attempt can
				// lease the manager's single connection.
				method.releaseConnection();
			}
		}
		return status;
	}

	/**
	 * Converts IPv6 addresses in <code>host</code> into a string which can be used in contructing HTTP session URLs.
	 */
	private String determineAndFormatIPv6HostAddress(String host) {
		try {
			InetAddress address = InetAddress.getByName(host);
			ClassLoader classLoader = address.getClass().getClassLoader();
			// The class is loaded by reflection through the address's class loader and checked
			// with isInstance rather than with an instanceof test.
			Class inet6AddressCls = Class.forName("java.net.Inet6Address", true, classLoader);
			if (inet6AddressCls.isInstance(address)) {
				host = address.getHostName();
				if (host.equals(address.getHostAddress())) {
					host = new StringBuffer("[").append(host).append("]").toString();
				}
			}
		} catch (ClassNotFoundException ex) {
			// just ignore and return the host string we read off first
		} catch (UnknownHostException ex) {
			// just ignore and return the host string we read off first
		}
		// if the format isn't an IP V6 address, we just return the passed-in string
		return host;
	}

	/**
	 * The proxy setting stays in place for later connect() calls on this instance.
	 */
	public void connect(ProxyConfiguration config) throws HTTPNotRunningException {
		fProxyConfig = config ;
		connect();
	}

	/**
	 * The mode is chosen the same way as in transfer, and both branches free the POST and close
	 * idle connections even when the request fails. In binary mode an HttpException is only
	 * printed, while the SOAP branch lets a failure reach the caller as an IOException.
	 */
	public void disconnect() throws IOException {
		if (fHttpClient != null) {
			if (fMethodIsengard != null) {
				try {
					disconnectBinary();
				} catch (HttpException e) {
					e.printStackTrace();
				} finally {
					safeReleaseConnection(fMethodIsengard);
					closeHttpConnection();
				}
			} else {
				try {
					StringEntity requestEntity = new StringEntity(
							kDisconnectSOAPRequest, kContentType, kCharset);
					requestEntity.setChunked(true);
					fMethod.setEntity(requestEntity);

					HttpResponse response = fHttpClient.execute(fMethod);
					if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
						String faultMsg = getFaultMessageAsString(response,
								kCharset);
						throw new RemoteException("Error when disconnecting from tunneling server: " + faultMsg); 
					}
				} finally {
					safeReleaseConnection(fMethod);
					closeHttpConnection();
				}	
			}
		}
	}
	
	/**
	 * Release that tolerates null and swallows any exception, so disconnect always reaches
	 * closeHttpConnection.
	 */
	private void safeReleaseConnection(HttpPost postMethod){
		if(postMethod == null)
			return;
		try {
			postMethod.releaseConnection();
		} catch (Exception e) {
			// Thrown if already closed
		}
	}

	/**
	 * Posts an empty body to the disconnect endpoint. Unlike the SOAP path, a non-200 reply's
	 * whole body becomes the error text.
	 */
	private void disconnectBinary() throws UnsupportedEncodingException,
			IOException, HttpException, RemoteException {
		HttpPost method = new HttpPost(fTunnelingIsengardServiceAddress
				+ "disconnect");
		try {
			StringEntity entity = new StringEntity(
					"", kContentTypeIsengard, kCharset);
			entity.setChunked(true);
			method.setEntity(entity);

			HttpResponse response = fHttpClient.execute(method);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				String faultMsg = getResponseAsString(response, kCharset);
				throw new RemoteException(
						"Error when disconnecting from tunneling server: "
								+ faultMsg);
			}
		} finally {
			method.releaseConnection();
		}
	}

	/**
	 * Dispatches on the mode chosen by connectToHost; a non-null fMethodIsengard means the binary
	 * endpoint answered 200.
	 */
	public byte[] transfer(byte[] serverData) throws IOException {
		if (fMethodIsengard != null) {
			return transferUsingBinary(serverData);
		} 
		
		return transferUsingWS(serverData);
	}

	/**
	 * Wraps the payload as Base64 in the SOAP transfer envelope and unwraps the reply by fixed
	 * byte offsets. Returns an empty array when no client is connected or when the reply carries
	 * no data.
	 */
	private byte[] transferUsingWS(byte[] serverData) throws IOException {
		byte[] result = kEmptyArray;
		if (fHttpClient != null) {
			try {
				byte[] requestBytes = getTransferRequest(serverData);
				
				ByteArrayEntity requestEntity = new ByteArrayEntity(requestBytes);
				requestEntity.setChunked(true);
				requestEntity.setContentType(kContentType);
				fMethod.setEntity(requestEntity);

				HttpResponse response = fHttpClient.execute(fMethod);

				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					String faultMsg = getFaultMessageAsString(response, kCharset);
					throw new RemoteException(
							"Error when transfering data to/from tunneling server: "
									+ faultMsg);
				}

				byte[] responseBytes = getResponse(response);
				// The payload length is the reply size minus the fixed prefix and suffix. For
				// example, a reply 12 bytes longer than prefix plus suffix carries 12 Base64
				// characters, which decode to 9 bytes.
				int transferedDataLength = responseBytes.length - sTransferSOAPResponseStartNumBytes - sTransferSOAPResponseEndNumBytes;
				if (transferedDataLength == 0) {
					result = kEmptyArray;
				} else {
					byte[] transferedData = new byte[transferedDataLength];
					System.arraycopy(responseBytes, sTransferSOAPResponseStartNumBytes, transferedData, 0, transferedDataLength);
					result = com.dorratra.util.Base64.decode(transferedData);
				}
			} finally {
				fMethod.releaseConnection();
			}
		}
		return result;
	}
	
	/**
	 * Sends the payload bytes as they are and returns the raw reply body; this mode adds no
	 * envelope or encoding.
	 */
	private byte[] transferUsingBinary(byte[] serverData) throws IOException {
		byte[] result = kEmptyArray;
		if (fHttpClient != null) {
			try {
				ByteArrayEntity requestEntity = new ByteArrayEntity(serverData);
				requestEntity.setContentType(kContentTypeIsengard);
				requestEntity.setChunked(true);
				fMethodIsengard.setEntity(requestEntity);
				
				HttpResponse response = fHttpClient.execute(fMethodIsengard);

				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					String faultMsg = getFaultMessageAsString(response, kCharset);
					throw new RemoteException(
							"Error when transfering data to/from tunneling server: " + faultMsg);
				}
				return getResponse(response);
			} finally {
				fMethodIsengard.releaseConnection();
			}
		}
		return result;
	}	
	
	/**
	 * @return the proxy credentials
	 */
	private Credentials getProxyCredentials() {
		String username = fProxyConfig.getUserName();
	    Credentials credentials;
	    if (username.indexOf("\\") == -1) {
	    	credentials = new UsernamePasswordCredentials(username, fProxyConfig.getPassword());
	    } else {
	    	String[] domainUsername = username.split("\\\\");
	    	String hostname = "";
	    	try {
	    		InetAddress addr = InetAddress.getLocalHost();
	            hostname = addr.getHostName();
	            if (hostname != null) {
	                if(hostname.indexOf(".") != -1){
	                	// Keeps the text from the last dot onward, e.g. "pc1.corp.example" yields
	                	// ".example".
	                	int hostIndex = hostname.lastIndexOf(".");
	                	hostname = hostname.substring(hostIndex);
	                	}
	            } else {
	                hostname = addr.getHostAddress();
	            }
	    	} catch (UnknownHostException e) {
	    		// A failed lookup leaves the workstation empty rather than failing the connect.
	    		hostname = "";
	    	}
	    	credentials = new NTCredentials(domainUsername[1], fProxyConfig.getPassword(), hostname, domainUsername[0]);
	    	fFeedback.verbose(sModule, "NTLM Proxy Credentials: Domain: " + domainUsername[0] + ", " +
						"Host:" + hostname + ", " + 
	    			"User Name: " + domainUsername[1]);
	    }
	    return credentials;
	}

	/**
	 * For a non-empty payload, builds start bytes + Base64 bytes + end bytes in one array with
	 * three copies. An empty payload uses the precomputed envelope whose in0 element is empty
	 * instead.
	 */
	private byte[] getTransferRequest(byte[] serverData) throws IOException {
		byte[] requestBytes = null;
		if (serverData.length > 0) {
			byte[] encodedData = Base64.encodeBytesToBytes(serverData);
			requestBytes = new byte[sTransferSOAPRequestStartBytes.length + encodedData.length + sTransferSOAPRequestEndBytes.length];
			System.arraycopy(sTransferSOAPRequestStartBytes, 0, requestBytes, 0, sTransferSOAPRequestStartBytes.length);
			System.arraycopy(encodedData, 0, requestBytes, sTransferSOAPRequestStartBytes.length, encodedData.length);
			System.arraycopy(sTransferSOAPRequestEndBytes, 0, requestBytes, sTransferSOAPRequestStartBytes.length + encodedData.length, sTransferSOAPRequestEndBytes.length);

		} else {
			// This is the shared static array itself, not a copy; the caller only hands it to an
			// entity.
			requestBytes = sEmptyTransferSOAPRequestBytes;
		}
		return requestBytes;
	}
	
	/**
	 * Strips the fixed fault envelope by character count. A reply shorter than prefix plus suffix
	 * throws StringIndexOutOfBoundsException, which is logged with the full body when debug is on
	 * and then rethrown.
	 */
	private String getFaultMessageAsString(HttpResponse httpResponse, String charset) throws UnsupportedEncodingException, IOException, StringIndexOutOfBoundsException {
		String response = getResponseAsString(httpResponse, charset);
		try {
			return response.substring(kErrorSOAPResponseStart.length(), response.length() - kErrorSOAPResponseEnd.length());
		} catch (StringIndexOutOfBoundsException ex) {
			if (fFeedback.isDebugEnabled()) {
				fFeedback.debug(sModule, ex.getMessage() + ": " + response);
			}
			throw ex;
		}
	}
	
	private String getResponseAsString(HttpResponse httpResponse, String charset) throws IOException, UnsupportedEncodingException {
		return new String(getResponse(httpResponse), charset);
	}
	
	/**
	 * Drains the response entity in 4 KB reads into the shared fOutStream and copies the result
	 * out. The finally block resets the buffer, so the next call starts empty even after a read
	 * error. Reading stops when read returns 0 or -1.
	 */
	private byte[] getResponse(HttpResponse httpResponse) throws IOException {
		InputStream inStream = httpResponse.getEntity().getContent();
		NonSyncByteArrayOutputStream outStream = fOutStream;
		byte []responseBytes = null;
		try {
			byte[] buffer = new byte[1024 * 4];
			int len = 0;
			while ((len = inStream.read(buffer)) > 0) {
				outStream.write(buffer, 0, len);
			}
			responseBytes = outStream.toByteArray();
		} finally {
			outStream.reset();
		}
		return responseBytes;
	}
	
	/**
	 * With an idle time of zero, the manager's connection is closed if it is not leased. The
	 * manager itself stays open, and a later connect builds a new one.
	 */
	private void closeHttpConnection() {
		fConnManager.closeIdleConnections(0, TimeUnit.SECONDS);
	}
}
