package com.dorratra.isengard.postofficehub.link.http;

import com.dorratra.isengard.api.ServerInstanceLocator;
import com.dorratra.isengard.util.io.FullDuplexPipe;
import com.dorratra.isengard.util.parameter.CheckParameter;
import com.dorratra.util.properties.IndexedProperties;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;

import javax.net.ssl.SSLContext;

/**
 * Holds the remote server's address and port, the socket buffer sizes, socket properties and SSL
 * settings, and owns a full duplex pipe that carries HTTP payload between the tunneling client and
 * the local side.
 */
public final class HttpTransportAdapter {

  /**
   * server's host IP address
   */
  private final InetAddress fRemoteHost;
  
  /**
   * server's port number
   */
  private final int fRemotePort;
  
  /**
   * properties to be used when creating the socket to the server
   */
  private IndexedProperties fSocketProperties;
  
  /**
   * size of the socket receive buffer to be utilized for building a socket to the server
   */
  private int fSocketReceiveBufferSize;
  
  /**
   * size of the socket send buffer to be utilized for building a socket to the server
   */
  private int fSocketSendBufferSize;
  
  /** pipe carrying the HTTP payload in both directions
   */
  private final FullDuplexPipe fPipe;
  
  /**
   * SSL context for SSL configuration pertaining to the HTTP tunneling transportation mechanism
   */
  private SSLContext fSSLContext;
  
  /**
   * SSL cipher suites to be utilized for SSL configuration pertaining to the HTTP tunneling transportation mechanism
   */
  private String[] fCipherSuites;


  
  /**
   * constructor
   * 
   * @param hostName the remote Isengard server's host name
   * @param port the remote Isengard server's port number
   * 
   * @throws IOException thrown if the host name cannot be resolved or the internal full duplex pipe cannot be built
   */
  public HttpTransportAdapter(String hostName, int port) throws IOException {
    super();
    
    // A null host name is rejected before any lookup, and the port must lie in 1..65535.
    CheckParameter.notNull("Host Name", hostName);
    checkPortRange(port);
    
    // The name is resolved once here, so an unknown host fails construction with an IOException
    // instead of failing later at connect time.
    fRemoteHost = InetAddress.getByName(hostName);
    
    fPipe = new FullDuplexPipe(); 

    fRemotePort = port;
    
    // Both sizes start at the locator default so they are set even if the setters are never
    // called; the setters still require a positive value.
    setSocketSendBufferSize( ServerInstanceLocator.kDefaultSocketBufferSize );
    setSocketReceiveBufferSize( ServerInstanceLocator.kDefaultSocketBufferSize );
  }
  
  
  public HttpTransportAdapter(ServerInstanceLocator instanceLocator) throws IOException {
    // The delegating constructor validates host and port first; the locator's buffer sizes then
    // replace the defaults and go through the same positive-size check.
    this(instanceLocator.getHostName(), instanceLocator.getPort());
    
    setSocketSendBufferSize( instanceLocator.getSocketSendBufferSize() );
    setSocketReceiveBufferSize( instanceLocator.getSocketReceiveBufferSize() );
    // Throws NullPointerException if the locator returns null properties.
    setSocketProperties( instanceLocator.getSocketCreationProperties() );
    
    // These stay null when the host/port constructor is used.
    fSSLContext = instanceLocator.getSSLContext();
    fCipherSuites = instanceLocator.getCipherSuites();
  }
  
  
  
  /**
   * Never returns null: when no properties were set, a new empty IndexedProperties is returned.
   */
  public IndexedProperties getSocketProperties() {
    if (fSocketProperties == null) {
      return new IndexedProperties();
    }
    return getDefensiveCopy(fSocketProperties);
  }
  

  /**
   * Null is rejected rather than taken as clearing the properties.
   */
  public void setSocketProperties(IndexedProperties socketProperties) {
    if (socketProperties == null) {
      throw new NullPointerException("Socket properties is null.");
    }
    fSocketProperties = getDefensiveCopy(socketProperties);
  }
  
    
  public int getSocketReceiveBufferSize() {
    return fSocketReceiveBufferSize;
  }

  
  /**
   * Zero and negative sizes throw IllegalArgumentException, the same rule as for the send buffer.
   */
  public void setSocketReceiveBufferSize(int size) {
    if (size <= 0) {
      throw new IllegalArgumentException("illegal buffer size: " + size);
    }
    fSocketReceiveBufferSize = size;
  }

  public int getSocketSendBufferSize() {
    return fSocketSendBufferSize;
  }
  

  public void setSocketSendBufferSize(int size) {
    if (size <= 0) {
      throw new IllegalArgumentException("illegal buffer size: " + size);
    }
    fSocketSendBufferSize = size;
  }
  
  
  /**
   * The lifecycle manager passes every server response here, including zero-length ones.
   */
  public void postHttpPayloadToTransport(byte[] payload) throws IOException {
    fPipe.writeToInputStream(payload);
  }
  
  
  /**
   * The lifecycle manager reads this on each loop and treats a zero-length result as no pending
   * data.
   */
  public byte[] retrieveOutgoingHttpPayloadFromTransport() throws IOException {
    return fPipe.readFromOutputStream();
  }
  
  
  public InputStream getIncomingHttpTrafficStream() {
    return fPipe.getInputStream();
  }
  
  
  public OutputStream getOutgoingHttpTrafficStream() {
    return fPipe.getOutputStream();
  }

  
  public InetAddress getRemoteHost() {
    return fRemoteHost;
  }

  
  public int getRemotePort() {
    return fRemotePort;
  }
  
  
  /**
   * Closing is best effort: an IOException from the pipe is swallowed, so close never throws.
   */
  public void close() {
    try {
      fPipe.close();
    }
    catch (IOException ignore) {
      // ignore
    }
  }
  
  
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("HttpTransportAdapter[");
      sb.append("addr=");
      sb.append(getRemoteHost());
      sb.append(", port=");
      sb.append(getRemotePort());
      sb.append(", socket send buffer size [bytes]: ");
      sb.append(getSocketSendBufferSize());
      sb.append(", socket receive buffer size [bytes]: ");
      sb.append(getSocketReceiveBufferSize());
    sb.append("]");
    
    return sb.toString();
  }
  
 
  
//---------------- private helper methods -------------------
  
  
  private void checkPortRange(int port) {
    // Valid ports are 1 to 65535; port 0 is rejected.
    if (port < 1 || port > 65535) {
      throw new IllegalArgumentException("port out of range:" + port);
    }
  }
  
  
  private IndexedProperties getDefensiveCopy(IndexedProperties ip) {
    return IndexedProperties.newInstance(ip);
  }



  public SSLContext getSSLContext() {
    return fSSLContext;
  }


  public String[] getCipherSuites() {
    return fCipherSuites;
  }
  
}
