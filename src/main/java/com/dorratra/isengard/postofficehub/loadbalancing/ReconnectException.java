package com.dorratra.isengard.postofficehub.loadbalancing;

/** This exception signals to a server that a client must reconnect
    to another host. */
public class ReconnectException extends Exception
{

  /**
   * The host and port name where the client must reconnect; the exception message stays null, so
   * toString carries them.
   */
  public ReconnectException(String reconnectHostName, int reconnectPort)
  {
    super();

    fHostName = reconnectHostName;
    fPort     = reconnectPort;
  }

  public String getReconnectHost()
  {
    return fHostName;
  }

  public int getReconnectPort()
  {
    return fPort;
  }

  public String toString() 
  {
    // Prints the class name then host@port, for example "...ReconnectException: hostA@4000".
    return getClass().getName() + ": " + getReconnectHost() + "@" + getReconnectPort();
  }

  private final String fHostName;
  private final int    fPort;
  private static final long serialVersionUID = -5132044467364690195L;
}
