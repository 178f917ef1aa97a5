/*
 * Runs the HTTP and HTTPS tunnelling socket factories end to end. A provider hub registers an
 * IGreeter service with fServer, a StandInHttpTunnel listens in front of that server on a free
 * port, and fClient connects through the tunnel, calls the greeter and disconnects. setUp
 * registers the provider and a removal listener before each test, callThroughTheTunnel is the
 * shared path, and fRemoved carries the client's postOfficeRemoved notifications to the tests.
 * Relay is a threaded TCP forwarder used as an HTTP proxy, configured through fProperties, which
 * is passed to every ServerInstanceLocator.
 */
package com.dorratra.isengard.client.transport.http.tunneling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorratra.isengard.HubTestSupport;
import com.dorratra.isengard.api.ServerInstanceLocator;
import com.dorratra.isengard.messageprimitives.service.MessageServiceFactory;
import com.dorratra.isengard.messageprimitives.service.RegisteredMessageService;
import com.dorratra.isengard.messageprimitives.service.RegisteredMessageServiceTest.IGreeter;
import com.dorratra.isengard.postoffice.IPostOfficeNotification;
import com.dorratra.isengard.postoffice.PostOfficeHub;
import com.dorratra.isengard.postoffice.PostOfficeSpecifier;
import com.dorratra.isengard.postoffice.StandInHttpTunnel;
import com.dorratra.isengard.postoffice.StandInServerHub;
import com.dorratra.isengard.postofficehub.link.net.ISocketFactory;
import com.dorratra.util.properties.IndexedProperties;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HttpTunnelingTest
{
	/**
	 * Server hub named "Agent"; clients log in to it under that name with "secret", and its own
	 * post office's specifier is what fRemoved should yield once a client's route goes down.
	 */
	private final StandInServerHub fServer = HubTestSupport.newServer("Agent");
	private final PostOfficeHub fProviderHub = HubTestSupport.newClientHub();
	private final PostOfficeHub fClient = HubTestSupport.newClientHub();
	/**
	 * Shared transport settings: proxy and truststore keys are set per test, and because the same
	 * instance goes into every ServerInstanceLocator they apply to the next connect. JUnit builds
	 * a new test instance per test, so each test starts with no keys set.
	 */
	private final IndexedProperties fProperties = new IndexedProperties();
	/**
	 * Receives the specifiers of post offices that fClient reports removed; tests poll it with a
	 * 10-second timeout to wait for the route to the server to go down.
	 */
	private final BlockingQueue fRemoved = new LinkedBlockingQueue();

	@Before
	public void setUp() throws Exception
	{
		// The notification is installed before any connect so no removal can be missed; additions
		// are ignored.
		fClient.setPostOfficeNotification(new IPostOfficeNotification()
		{
			public void postOfficeAdded(PostOfficeSpecifier specifier)
			{
			}

			public void postOfficeRemoved(PostOfficeSpecifier specifier)
			{
				fRemoved.add(specifier);
			}
		});
		// The provider reaches fServer directly on the port returned by listen(0, true), so only
		// fClient's route goes through the tunnel.
		RegisteredMessageService service = new RegisteredMessageService(HubTestSupport.connect(fProviderHub, fServer.listen(0, true)).getOrCreatePostOffice("Provider"));
		service.allowAllGroupsToAccess();
		service.registerService(IGreeter.class, new IGreeter()
		{
			public String greet(String name)
			{
				return "hello " + name;
			}
		});
	}

	@After
	public void tearDown()
	{
		// Clients are closed before the server they route through.
		fClient.close();
		fProviderHub.close();
		fServer.close();
	}

	/**
	 * Connects through the tunnel, calls the provider's service, disconnects
	 * and waits for the route to the server to go down.
	 */
	private void callThroughTheTunnel(String host, int port, ISocketFactory factory) throws Exception
	{
		// The locator pairs host and port with the socket factory under test, so that factory
		// decides whether the bytes go over plain HTTP, over HTTPS or through a proxy set in
		// fProperties.
		fClient.connectToServerHub(10000, "Agent", "secret", new ServerInstanceLocator(host, port, factory, fProperties));
		// The greeter is looked up from a "Tunnelled" post office on fClient; the greeting coming
		// back proves a full round trip through the tunnel to the provider hub.
		IGreeter greeter = (IGreeter) MessageServiceFactory.getService(fClient.getOrCreatePostOffice("Tunnelled"), IGreeter.class);
		assertEquals("hello tunnel", greeter.greet("tunnel"));

		fClient.hardDisconnect();
		// poll returns null if no removal arrives within 10 seconds, which fails the comparison
		// instead of hanging.
		assertEquals(fServer.getPostOffice().getSpecifier(), fRemoved.poll(10, TimeUnit.SECONDS));
	}

	@Test
	public void aServiceIsCalledThroughAnHttpTunnel() throws Exception
	{
		// Port 0 lets the tunnel pick a free port, read back through getPort; the fourth argument
		// is false here and true in the SOAP test, which is the only difference between the two.
		callThroughTheTunnel("127.0.0.1", new StandInHttpTunnel(fServer, 0, null, false).getPort(), new HttpTunnelingSocketFactory(HubTestSupport.kFeedback));
	}

	@Test
	public void aServiceIsCalledThroughTheSOAPFormWhenTheBinaryTunnelIsMissing() throws Exception
	{
		callThroughTheTunnel("127.0.0.1", new StandInHttpTunnel(fServer, 0, null, true).getPort(), new HttpTunnelingSocketFactory(HubTestSupport.kFeedback));
	}

	@Test
	public void aServiceIsCalledThroughAnHttpsTunnelWithTheHostnameChecked() throws Exception
	{
		// The tunnel serves HTTPS with the key store standin-server.p12; the client trusts it
		// through standin-trust.p12, and both truststore keys are set before connecting so the
		// factory built next sees them.
		int port = new StandInHttpTunnel(fServer, 0, StandInServerHub.createSSLContext(HubTestSupport.resource("standin-server.p12"), "standin"), false).getPort();
		fProperties.setProperty("transport.tcp.truststore", HubTestSupport.resource("standin-trust.p12"));
		fProperties.setProperty("transport.tcp.trustpassword", "standin");
		callThroughTheTunnel("127.0.0.1", port, new HttpsTunnelingSocketFactory(fProperties, HubTestSupport.kFeedback));
	}

	@Test
	public void requestsGoThroughTheProxyOrDirectWhenItCannotBeReached() throws Exception
	{
		int port = new StandInHttpTunnel(fServer, 0, null, false).getPort();
		// With the proxy set, the first call must pass through the Relay, and fRelayed above zero
		// shows that bytes really went through it.
		Relay proxy = useProxyTo(port);
		callThroughTheTunnel("127.0.0.1", port, new HttpTunnelingSocketFactory(HubTestSupport.kFeedback));
		assertTrue(proxy.fRelayed.get() > 0);
		// Closing the relay's server socket makes its blocked accept throw, which ends the accept
		// loop.
		proxy.fSocket.close();

		Socket unreachable = bindWithoutListening();
		// Only the proxy port changes, to a bound port with no listener, so connecting to the
		// proxy is refused; a new hub still connecting shows the factory then goes direct to the
		// tunnel.
		fProperties.setProperty("transport.http.proxy.port", String.valueOf(unreachable.getLocalPort()));
		PostOfficeHub direct = HubTestSupport.newClientHub();
		direct.connectToServerHub(10000, "Agent", "secret", new ServerInstanceLocator("127.0.0.1", port, new HttpTunnelingSocketFactory(HubTestSupport.kFeedback), fProperties));
		assertTrue(direct.isConnectedPO(fServer.getPostOffice().getSpecifier()));
		direct.close();
		unreachable.close();
	}

	@Test
	public void theClientClosesItsConnectionsWhenItDisconnects() throws Exception
	{
		int port = new StandInHttpTunnel(fServer, 0, null, false).getPort();
		Relay proxy = useProxyTo(port);
		callThroughTheTunnel("127.0.0.1", port, new HttpTunnelingSocketFactory(HubTestSupport.kFeedback));
		// Waits for one release per accepted connection, each coming from a client-to-endpoint
		// pump once the client's side ends, so every connection the client opened must have been
		// closed. If nothing was accepted the count is 0 and the wait passes at once.
		assertTrue(proxy.fClosedByClient.tryAcquire(proxy.fAccepted.get(), 10, TimeUnit.SECONDS));
	}

	@Test
	public void aServiceIsCalledThroughAnHttpTunnelToAnIPv6Address() throws Exception
	{
		int port = new StandInHttpTunnel(fServer, 0, null, false).getPort();
		// With the proxy set, "::1" appears only inside the request, because Relay always connects
		// to the loopback address on the tunnel port whatever host the request names.
		useProxyTo(port);
		callThroughTheTunnel("::1", port, new HttpTunnelingSocketFactory(HubTestSupport.kFeedback));
	}

	@Test
	public void aClientWhoseTunnelGoesAwayLogsNothingFromHttpClient() throws Exception
	{
		final BlockingQueue logged = new LinkedBlockingQueue();
		// Collects every record published to the "org.apache.http" logger and, through parent
		// handlers, to its child loggers; the test expects none while the tunnel goes away.
		Handler handler = new Handler()
		{
			public void publish(LogRecord record)
			{
				logged.add(record.getLoggerName() + ": " + record.getMessage());
			}

			public void flush()
			{
			}

			public void close()
			{
			}
		};
		Logger httpClientLogger = Logger.getLogger("org.apache.http");
		httpClientLogger.addHandler(handler);
		StandInHttpTunnel tunnel = new StandInHttpTunnel(fServer, 0, null, false);
		fClient.connectToServerHub(10000, "Agent", "secret", new ServerInstanceLocator("127.0.0.1", tunnel.getPort(), new HttpTunnelingSocketFactory(HubTestSupport.kFeedback), fProperties));
		// Closing the tunnel cuts the client's route; waiting for the removal makes sure the
		// client has handled the loss before the handler is removed and the log is checked.
		tunnel.close();
		assertEquals(fServer.getPostOffice().getSpecifier(), fRemoved.poll(10, TimeUnit.SECONDS));
		httpClientLogger.removeHandler(handler);
		// An empty queue prints as "[]", and any record would show up in the failure message.
		assertEquals("[]", logged.toString());
	}

	@Test
	public void withoutAnEndpointTheConnectionFails() throws Exception
	{
		Socket unreachable = bindWithoutListening();
		try
		{
			// Nothing listens on the locator port, so the connection is refused and
			// connectToServerHub must throw IOException; returning normally reaches fail().
			fClient.connectToServerHub(10000, "Agent", "secret", new ServerInstanceLocator("127.0.0.1", unreachable.getLocalPort(), new HttpTunnelingSocketFactory(HubTestSupport.kFeedback), fProperties));
			fail();
		}
		catch (IOException e)
		{
		}
		unreachable.close();
	}

	/** Starts a Relay to the port and has clients take it as their proxy. */
	private Relay useProxyTo(int port) throws IOException
	{
		Relay proxy = new Relay(port);
		// Clients learn of the proxy only through these two properties, the relay's host and its
		// listening port.
		fProperties.setProperty("transport.http.proxy.host", "127.0.0.1");
		fProperties.setProperty("transport.http.proxy.port", String.valueOf(proxy.fSocket.getLocalPort()));
		return proxy;
	}

	/** Holds a port of 127.0.0.1 that nothing listens on (and no other socket can take). */
	private static Socket bindWithoutListening() throws IOException
	{
		Socket socket = new Socket();
		// Port 0 picks a free loopback port; the socket is never connected, and getLocalPort
		// reports the port it holds.
		socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		return socket;
	}

	/**
	 * A plain forwarding proxy: relays each connection's bytes to the endpoint,
	 * which takes the absolute request URIs a proxy is sent (whatever their host),
	 * and counts the connections it accepted and those their client closed.
	 */
	private static class Relay
	{
		/**
		 * Listens on the loopback address only, with a backlog of 50; port 0 picks a free port,
		 * which useProxyTo reads back.
		 */
		final ServerSocket fSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		/**
		 * Total bytes copied in both directions over all connections.
		 */
		final AtomicLong fRelayed = new AtomicLong();
		/**
		 * Connections accepted so far; the close test reads it once as the number of releases to
		 * wait for.
		 */
		final AtomicInteger fAccepted = new AtomicInteger();
		/**
		 * Starts with no permits and gains one per connection when the client's side of that
		 * connection ends.
		 */
		final Semaphore fClosedByClient = new Semaphore(0);

		Relay(final int target) throws IOException
		{
			start(new Runnable()
			{
				public void run()
				{
					try
					{
						// Accepts one connection at a time, hands it to two pump threads and
						// returns to accept at once; the loop ends only when accept or the
						// outbound connect throws, for example after fSocket is closed.
						while (true)
						{
							Socket in = fSocket.accept();
							fAccepted.incrementAndGet();
							Socket out = new Socket(InetAddress.getLoopbackAddress(), target);
							// The client-to-endpoint pump signals fClosedByClient; the reverse
							// pump gets a throwaway semaphore because ends on the endpoint side
							// are not counted.
							pump(in, out, fClosedByClient);
							pump(out, in, new Semaphore(0));
						}
					}
					catch (IOException e)
					{
					}
				}
			});
		}

		/** Copies from one socket to the other; releases ended once from's input ends. */
		private void pump(final Socket from, final Socket to, final Semaphore ended)
		{
			start(new Runnable()
			{
				public void run()
				{
					try
					{
						InputStream in = from.getInputStream();
						OutputStream out = to.getOutputStream();
						byte[] buffer = new byte[4096];
						// A blocking read into a non-empty buffer returns at least one byte or -1
						// at end of stream, so the loop ends only at end of input.
						for (int n; (n = in.read(buffer)) > 0;)
						{
							out.write(buffer, 0, n);
							fRelayed.addAndGet(n);
						}
						// The release happens before shutdownOutput and only when input ends
						// normally; if a read or write throws, that connection is never counted as
						// closed by its client.
						ended.release();
						// Half-closing passes the end of stream on to the peer while the reverse
						// direction can still carry data.
						to.shutdownOutput();
					}
					catch (IOException e)
					{
					}
				}
			});
		}

		private static void start(Runnable runnable)
		{
			// Daemon threads let the JVM exit while relays still block in accept or read; they are
			// never joined.
			Thread thread = new Thread(runnable, "Test proxy");
			thread.setDaemon(true);
			thread.start();
		}
	}
}
