/*
 * Opens an outgoing hub link over HTTP tunnelling and returns the remote hub name. connect builds
 * an HTTP adapter from the locator and creates a client transport by reflection. It then starts a
 * tunnelling-client lifecycle manager on that adapter, runs the client handshake, initializes the
 * transport with the hub and finally sends the group and credential. The adapter, manager and
 * transport are kept in fields so that close, or the failure path inside connect, can shut all
 * three down.
 */
package com.dorratra.isengard.postofficehub.link;

import com.dorratra.isengard.api.ServerInstanceLocator;
import com.dorratra.isengard.api.TransportConfiguration;
import com.dorratra.isengard.postoffice.PostOfficeHub;
import com.dorratra.isengard.postofficehub.link.http.HttpTransportAdapter;
import com.dorratra.isengard.postofficehub.link.http.client.HttpTunnelingClientLifecycleManager;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.IndexedProperties;

import java.io.IOException;

public class HttpOutgoingConnection implements IOutgoingConnection
{

    private static Module sModule = new Module("HttpOutgoingConnection");
    private final TransportConfiguration fTransportConfig;
    private final ServerInstanceLocator fLocator;
    private final PostOfficeHub fHub;
    private final IModuleFeedbackChannel fFeedback;
    /**
     * Assigned only after transport.connect returns, so isConnected stays false whenever connect
     * fails partway.
     */
    private IRemoteClientTransport fTransport;
    /**
     * The adapter and the tunnelling manager are assigned early in connect, so close can release
     * them even if fTransport was never set.
     */
    private HttpTransportAdapter fTransportAdapter;
    private HttpTunnelingClientLifecycleManager fTunnelingClientMgr;

    public HttpOutgoingConnection(TransportConfiguration transportConfig, ServerInstanceLocator locator, PostOfficeHub hub)
    {
        fTransportConfig = transportConfig;
        fLocator = locator;
        fHub = hub;
        fFeedback = hub.getFeedbackChannel();
    }

    public String connect(String groupName, String groupCredential) throws IOException
    {
        String hubName = null;
        IRemoteClientTransport transport = null;
        try
        {
            fTransportAdapter = new HttpTransportAdapter(fLocator);
            TransportFactory factory = new TransportFactory();
            // 3 is the major protocol passed to the reflective factory and on to the transport's
            // constructor.
            transport = factory.newHttpTransportInstance(fTransportAdapter, 3);
            transport.setThreadFactory(fHub.getThreadFactory());
            transport.setTransportConfiguration(fTransportConfig);

            IModuleFeedbackChannel feedback = getFeedbackChannel();

            fTunnelingClientMgr = new HttpTunnelingClientLifecycleManager(fTransportAdapter, feedback);
            if (feedback.isDebugEnabled(sModule))
            {
                feedback.debug(sModule, "Established client connection: "
                        + "host: " + fLocator.getHostName()
                        + ", port: " + fLocator.getPort()
                        + ", socket send buffer size [bytes]: " + fLocator.getSocketSendBufferSize()
                        + ", socket receive buffer size [bytes]: " + fLocator.getSocketReceiveBufferSize());
            }

            // Started before the handshake and connect exchange; closeTunnelingClient stops it
            // with stop(true).
            fTunnelingClientMgr.start(fHub.getThreadFactory(), "HTTP Tunneling Client");

            ClientHandShaker handShaker = new ClientHandShaker();
            handShaker.doInitialHandshake(transport);

            // Order matters: the handshake runs first, then the transport is initialized with the
            // hub, and only then are group and credential sent.
            transport.initialize(fHub);
            hubName = transport.connect(groupName, groupCredential, new IndexedProperties());
            fTransport = transport;
        }
        finally
        {
            // Runs on every exit; a null hubName means a step threw, so the transport, tunnelling
            // client and adapter are torn down while the exception still propagates. If the
            // factory itself threw, transport is null and nothing is closed here.
            closeTransportOnConnectionFailure(hubName, transport);
        }

        return hubName;
    }

    /**
     * True only when a transport completed connect and has not been closed since.
     */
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
        // The transport is closed only while open, but the tunnelling client and adapter are
        // always released; before connect, all three fields are null and nothing happens.
        if (isConnected())
        {
            fTransport.close();
        }
        closeTunnelingClient();
        closeTransportAdapter();
    }

    private void closeTransportOnConnectionFailure(String hubName, IRemoteTransport transport)
    {
        if (hubName == null && transport != null)
        {
            // making an attempt to explicitly close
            transport.close();
            closeTunnelingClient();
            closeTransportAdapter();
        }
    }

    private void closeTransportAdapter()
    {
        if (fTransportAdapter != null)
        {
            fTransportAdapter.close();
        }
    }

    private void closeTunnelingClient()
    {
        if (fTunnelingClientMgr != null)
        {
            fTunnelingClientMgr.stop(true);
        }
    }

    private IModuleFeedbackChannel getFeedbackChannel()
    {
        return fFeedback;
    }
}
