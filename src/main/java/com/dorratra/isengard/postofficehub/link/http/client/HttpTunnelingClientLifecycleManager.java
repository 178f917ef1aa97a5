/*
 * Runs one HTTP tunneling session for a transport adapter. The constructor reads connection and
 * TLS settings from the adapter and builds the tunneling client. It then probes reachability to
 * choose between a proxy route and a direct route, and connects. doTask runs the shuttle loop: it
 * pulls outgoing payloads from the adapter, sends them through the client and posts each reply
 * back, and sends an empty poll roughly once a second when idle. The loop ends when execution
 * stops or a throwable is raised, then disconnects the client and closes the adapter. Traffic
 * counters change only while kSetStatsOn is true.
 */
package com.dorratra.isengard.postofficehub.link.http.client;

import com.dorratra.isengard.client.transport.http.tunneling.ApacheHttpTunnelingClient;
import com.dorratra.isengard.postofficehub.link.http.HttpTransportAdapter;
import com.dorratra.isengard.util.thread.AThreadedExecutable;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLContext;

/**
 * Connects an http tunneling client to the remote host (directly or through a proxy)
 * and shuttles payloads between the transport and the server.
 */
public class HttpTunnelingClientLifecycleManager extends AThreadedExecutable  {
	
    /**
     * Compile-time switch for the counters below; while it is false, doTask never calls the stats
     * methods and every counter stays at zero.
     */
    private static final boolean kSetStatsOn = false;

    /**
     * Shared by every instance; tags this class's log messages and is also handed to
     * ProxyConfiguration so its messages carry the same module.
     */
    private static Module sModule = new Module("HttpTunnelingClient");
    
    private final HttpTransportAdapter fTransportAdapter;
    /**
     * Built once in the constructor and connected before doTask can run; nothing here reconnects
     * it after doTask has disconnected it.
     */
    private final IHttpTunnelingClient fTunnelingClient;
    private final IModuleFeedbackChannel fFeedback;

    // stats
    private long fTotalNumberOfServerPolls;
    /**
     * An explicit request is a retrieved payload with at least one byte; an empty retrieval counts
     * as a server poll instead.
     */
    private long fTotalNumberOfExplicitRequests;
    /**
     * Running byte totals for payloads sent and received; they only ever grow.
     */
    private long fCurrentNumberOfRequestBytes;
    private long fCurrentNumberOfResponseBytes;
    /**
     * These four counters form a grid of request kind (explicit or poll) by whether the server
     * answered with any bytes, and they are updated only after a transfer completes.
     */
    private long fTotalNumberOfExplicitRequestsEndingInAResponse;
    private long fTotalNumberOfServerPollsEndingInAResponse;
    private long fTotalNumberOfExplicitRequestsEndingInNoResponse;
    private long fTotalNumberOfServerPollsEndingInNoResponse;

    /**
     * Construction does the connecting. It throws IOException when the direct host cannot be
     * reached, and HTTPNotRunningException when connect fails.
     */
    public HttpTunnelingClientLifecycleManager( HttpTransportAdapter transportAdapter, IModuleFeedbackChannel feedback ) throws HTTPNotRunningException, IOException  {

        super();

        fTransportAdapter = transportAdapter;
        fFeedback = feedback;

        String remoteHost = transportAdapter.getRemoteHost().getHostName();
        int remotePort = transportAdapter.getRemotePort();
        int sendSize = transportAdapter.getSocketSendBufferSize();
        int receiveSize = transportAdapter.getSocketReceiveBufferSize();
        SSLContext sslContext = transportAdapter.getSSLContext();
        String[] cipherSuites = transportAdapter.getCipherSuites();

        // The client is built before the route is chosen, and it receives the chosen proxy, or
        // null, only at connect.
        fTunnelingClient = new ApacheHttpTunnelingClient( 
            remoteHost, remotePort, sendSize, receiveSize, sslContext, true, cipherSuites, null, true, feedback );

        // Returns null when no proxy host, no port or a non-integer port is configured. An
        // unresolvable proxy host throws UnknownHostException out of this constructor instead of
        // reaching the direct-connection fallback.
        ProxyConfiguration proxyConfig = ProxyConfiguration.newInstance( 
            transportAdapter.getSocketProperties(), getFeedbackChannel(), sModule );

        if ( proxyConfig != null ) {
            try {
                getFeedbackChannel().verbose( sModule, 
                    new StringBuffer( "Pinging PROXY server " )
                        .append( proxyConfig.getHostName() )
                        .append( " at port " )
                        .append( proxyConfig.getPort() )
                        .toString() );             
                // Opens and closes a plain socket to the proxy; an IOException here means the
                // proxy is treated as absent.
                proxyConfig.pingProxy();
            }
            catch ( IOException e ) {
                getFeedbackChannel().verbose( sModule, 
                    new StringBuffer( "Proxy server " )
                        .append( proxyConfig.getHostName() )
                        .append( " cannot be reached" )
                        .toString() );
                getFeedbackChannel().verbose( sModule, 
                    new StringBuffer( "Attempting a direction connection to " )
                        .append( remoteHost )
                        .toString() );
                // Clearing the config both triggers the direct probe below and makes connect go
                // without a proxy.
                proxyConfig = null;
            }
        }
        // The direct route is probed first, so an unreachable host fails here with IOException
        // before connect is tried. A reachable proxy skips this probe.
        if ( proxyConfig == null ) pingHost( remoteHost, remotePort );
        fTunnelingClient.connect( proxyConfig );
    }


    // Keeps transferring data between the transport and the server while executing;
    // disconnects the client and closes the transport when done or on error.
    @Override
	protected void doTask() {
        HttpTransportAdapter transportAdapter = fTransportAdapter;
        IHttpTunnelingClient tunnelingClient = fTunnelingClient;
        
        try {
           
            // If there is no data for 50 iterations, send a no-data poll to the server.
            int counter = 0;
            // The loop checks isExecuting once per pass, so a stop request takes effect after at
            // most one retrieval, one transfer and one 20 ms sleep.
            while ( isExecuting() ) {
                // An empty array means nothing is waiting, and its length decides below whether to
                // send.
                byte[] clientRequest = transportAdapter.retrieveOutgoingHttpPayloadFromTransport();   
                byte[] serverResponse;
                if (kSetStatsOn) {
                	updateClientRequestStats( clientRequest );
                }
                // After a transfer the counter is reset to 0 and then raised to 1 by the increment
                // below. An idle link therefore reaches 50 after 50 sleeps, about 1000 ms plus
                // retrieval time. The empty payload then goes out as a poll, and any reply is
                // posted to the transport like any other.
                if ( clientRequest.length > 0 || counter == 50 ) {
                    serverResponse = tunnelingClient.transfer( clientRequest );
                    if (kSetStatsOn) {
                    	updateServerResponseStats( clientRequest, serverResponse );
                    }
                    // Posted even when empty, and in the same order the transfers were made.
                    transportAdapter.postHttpPayloadToTransport( serverResponse );
                    counter = 0;
                }
                // Paces the loop at one pass per 20 ms. An interrupt here throws
                // InterruptedException, which the catch below handles like any other error, ending
                // the session.
                Thread.sleep( 20 );
                counter++;
            }    
        } catch ( Throwable t ) {
            // Catching Throwable means errors as well as exceptions end the loop and still reach
            // the cleanup in finally.
            getFeedbackChannel().debug( sModule, "Client will disconnect from server due to error encountered while transfering data: ", t );
        }
        finally {
            try {
                // Disconnect failures are swallowed so the adapter is still closed; the debug
                // message is logged only if disconnect returns normally.
                tunnelingClient.disconnect();
                getFeedbackChannel().debug( sModule, "Disconnecting http tunneling client." );
            } catch ( Exception e ) {}
            transportAdapter.close();
        }
    }

    /**
     * Ping remote host
     * @throws IOException if can't connect
     */
    private void pingHost( String remoteHostName, int remotePort ) throws IOException {
        // Probes reachability by opening and immediately closing a plain TCP socket. Resolved
        // addresses are tried in order, and the first one that accepts ends the search; if all
        // refuse, the last IOException is rethrown. If the name does not resolve, the array stays
        // empty and the host-name Socket constructor is used, which throws UnknownHostException
        // itself.
        Socket s = null;
        try {
            InetAddress[] remoteAddresses = new InetAddress[0];
            try {
                remoteAddresses = InetAddress.getAllByName( remoteHostName );
            }
            catch ( UnknownHostException e ) {
            }

            if ( remoteAddresses.length >= 1 ) {
                IOException thrownException = null;
                for ( int i = 0; i < remoteAddresses.length; ++i ) {
                    try {
                        s = new Socket( remoteAddresses[i], remotePort );
                        // Reset because an earlier address may have failed before this one
                        // connected; without the reset, the success would still be rethrown as a
                        // failure.
                        thrownException = null;
                        break;  // exit the loop - we connected to a host succesfully.
                    }
                    catch ( IOException e ) {
                        // keep trying
                        thrownException = e;    // throw below if all tries fail to connect
                    }
                }
                if ( thrownException != null ) {
                    throw thrownException;
                }
            }
            else {
                s = new Socket( remoteHostName, remotePort );
            }
        }
        finally {
            // The socket only proves that the port answers; closing it here, with close errors
            // ignored, leaves no connection held after the probe.
            if ( s != null ) {
                try {
                    s.close();
                }
                catch ( IOException e ) {
                }
            }
        }    
    }

    private IModuleFeedbackChannel getFeedbackChannel() {
        return fFeedback;
    }

    private void updateClientRequestStats( byte[] clientRequest ) {
        if ( clientRequest.length > 0 ) {
            fCurrentNumberOfRequestBytes += clientRequest.length;
            fTotalNumberOfExplicitRequests++;
        }
        else {
            // Counted on every empty retrieval, so this grows on each idle 20 ms pass even though
            // only every fiftieth pass actually sends a poll.
            fTotalNumberOfServerPolls++;
        }        
    }

    private void updateServerResponseStats( byte[] clientRequest, byte[] serverResponse ) {
        int numberOfRequestBytes = clientRequest.length;
        int numberOfResponseBytes = serverResponse.length;

        if ( numberOfRequestBytes > 0 ) {
            if ( numberOfResponseBytes > 0 ) {
                fTotalNumberOfExplicitRequestsEndingInAResponse++;
            }
            else {
                fTotalNumberOfExplicitRequestsEndingInNoResponse++;
            }
        }
        else {
            if ( numberOfResponseBytes > 0 ) {
                fTotalNumberOfServerPollsEndingInAResponse++;
            }
            else {
                fTotalNumberOfServerPollsEndingInNoResponse++;
            }
        }    
        // Response bytes are added for polls as well as explicit requests, so this total includes
        // data returned in reply to empty polls.
        fCurrentNumberOfResponseBytes += numberOfResponseBytes;
    }

} // HttpTunnelingClientLifecycleManager
