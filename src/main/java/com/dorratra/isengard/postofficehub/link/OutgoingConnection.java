/*
 * Opens an outgoing hub link over a plain TCP socket and returns the remote hub name. connect asks
 * the locator for a socket and wraps it in a client transport built by reflection. It then turns
 * on TCP_NODELAY, bounds reads with the configured timeout, runs the client handshake, initializes
 * the transport with the hub and sends the group name and credential. The transport and socket are
 * kept in fields for isConnected and close. If any step fails, the partly built transport and
 * socket are closed before the exception leaves connect.
 */
package com.dorratra.isengard.postofficehub.link;

import com.dorratra.isengard.api.ServerInstanceLocator;
import com.dorratra.isengard.api.TransportConfiguration;
import com.dorratra.isengard.postoffice.PostOfficeHub;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class OutgoingConnection implements IOutgoingConnection
{

    private static Module sModule = new Module("OutgoingConnection");
    private final TransportConfiguration fTransportConfig;
    private final ServerInstanceLocator fServerLocator;
    private final PostOfficeHub fHub;
    private IRemoteClientTransport fTransport;
    private Socket fSocket;

    public OutgoingConnection(TransportConfiguration transportConfig, ServerInstanceLocator serverLocator, PostOfficeHub hub)
    {
        fTransportConfig = transportConfig;
        fServerLocator = serverLocator;
        fHub = hub;
    }

    public String connect(String groupName, String groupCredential) throws IOException
    {
        String hubName = null;
        IRemoteClientTransport transport = null;

        Socket socket = null;

        IModuleFeedbackChannel feedback = fHub.getFeedbackChannel();
        try
        {
            TransportFactory factory = new TransportFactory();
            socket = fServerLocator.createSocket();
            transport = factory.newSocketTransportInstance(socket, 3);
            // Stored before the handshake so close can reach the socket; after a failure it still
            // refers to the socket the failure path closed.
            fSocket = socket;

            // The socket's original read timeout is saved here and restored only after a
            // successful connect.
            int oldTimeout = socket.getSoTimeout();
            socket.setSoTimeout(30000);

            // Disable Nagle's algorithm (TCP_NODELAY).
            socket.setTcpNoDelay(true);

            // Reads during the handshake and connect are bounded by the configured timeout; a slow
            // server raises SocketTimeoutException, which the catch below logs.
            socket.setSoTimeout(fTransportConfig.getSocketTimeout());

            if (feedback.isDebugEnabled(sModule))
            {
                feedback.debug(sModule, "Established client connection: "
                        + "host: " + socket.getInetAddress()
                        + ", port: " + socket.getPort()
                        + ", socket send buffer size [bytes]: " + socket.getSendBufferSize()
                        + ", socket receive buffer size [bytes]: " + socket.getReceiveBufferSize());
            }

            transport.setThreadFactory(fHub.getThreadFactory());
            transport.setTransportConfiguration(fTransportConfig);

            ClientHandShaker handShaker = new ClientHandShaker();
            handShaker.doInitialHandshake(transport);
            transport.initialize(fHub);

            // Unlike the HTTP path, this passes the locator's socket creation properties to the
            // transport.
            hubName = transport.connect(groupName, groupCredential, fServerLocator.getSocketCreationProperties());
            fTransport = transport;

            fSocket.setSoTimeout(oldTimeout);
        }
        catch (SocketTimeoutException ste)
        {
            // no socket yet when creating it timed out
            if (socket != null)
            {
                // Logged without an isDebugEnabled check; getSoTimeout reports the configured
                // timeout that expired.
                feedback.debug(sModule, "Client connection attempt timed out after "
                                + socket.getSoTimeout()
                                + " milliseconds: host: "
                                + socket.getInetAddress()
                                + ", port: "
                                + socket.getPort());
            }
            // Rethrown unchanged; the finally block still closes the transport and socket because
            // hubName is null.
            throw ste;
        }
        finally
        {
            // On any failure hubName stays null, so the transport and the raw socket are both
            // closed; if createSocket threw, both are null and nothing is closed.
            closeTransportOnConnectionFailure(hubName, transport, socket);
        }

        return hubName;
    }

    public boolean isConnected()
    {
        if (fTransport == null || fTransport.isClosed())
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    public void close()
    {
        if (isConnected())
        {
            fTransport.close();
        }
        // The socket is closed separately from the transport; a second close on a Socket has no
        // effect.
        closeSocket(fSocket);
    }

    private void closeTransportOnConnectionFailure(String hubName, IRemoteTransport transport, Socket s)
    {
        if (hubName == null)
        {
            // making an attempt to explicitly close
            if (transport != null)
            {
                transport.close();
            }
            closeSocket(s);
            //try to close socket which may not have been wrapped into transport
        }
    }

    private void closeSocket(Socket socket)
    {
        if (socket != null)
        {
            // Close errors are swallowed so that neither close nor the failure path in connect
            // throws from here.
            try
            {
                socket.close();
            }
            catch (IOException e)
            {
            }
        }
    }
}
