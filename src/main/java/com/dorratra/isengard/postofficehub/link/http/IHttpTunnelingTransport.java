package com.dorratra.isengard.postofficehub.link.http;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Extends Remote so implementations can be called over RMI; every method must keep declaring
 * RemoteException, or RMI refuses the interface when exporting an implementation.
 */
public interface IHttpTunnelingTransport extends Remote {

  /**
   * transfers the specified HTTP payload to the PostofficeHub infrastructure
   * via the connected client and returns the server HTTP response payload 
   * 
   * @param payload the http request to be transferred to the PostofficeHub infrastructure
   * 
   * @return the server response encoded in an HTTP response formatting
   * 
   * @throws RemoteException
   */
  byte[] transfer(byte[] payload) throws RemoteException;
  
  
  /**
   * connects the client to the PostofficeHubHttpServer infrastructure
   */
  void connect() throws RemoteException;
  
  
  /**
   * disconnects a connected client from the PostofficeHubHttpServer infrastructure
   * 
   * @throws RemoteException thrown if the client transport cannot be properly disconnected
   */
  void disconnect() throws RemoteException;
}
