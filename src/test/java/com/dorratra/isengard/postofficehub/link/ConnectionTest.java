/*
 * Tests how a client hub connects to the server hub fServer. A plain connection gives the client a
 * hub name starting with Agent, and a hard disconnect reports the route as removed. The tests also
 * cover a refused password, failures that reach the caller as a socket timeout or an interrupted
 * wait, and an SSL connection that trusts the server's certificate or is refused without its trust
 * password. Each test listens on a free port, passing 0, and tearDown closes both hubs.
 */
package com.dorratra.isengard.postofficehub.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorratra.isengard.HubTestSupport;
import com.dorratra.isengard.api.ServerInstanceLocator;
import com.dorratra.isengard.postoffice.IPostOfficeNotification;
import com.dorratra.isengard.postoffice.PostOfficeHub;
import com.dorratra.isengard.postoffice.PostOfficeSpecifier;
import com.dorratra.isengard.postoffice.StandInServerHub;
import com.dorratra.isengard.postofficehub.auth.FailedToAuthenticateException;
import com.dorratra.isengard.postofficehub.link.net.ObfuscatedSocketFactory;
import com.dorratra.isengard.postofficehub.link.net.SSLInitializationException;
import com.dorratra.isengard.postofficehub.link.net.SSLSocketFactory;
import com.dorratra.util.properties.IndexedProperties;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class ConnectionTest
{
	private final StandInServerHub fServer = HubTestSupport.newServer("Agent");
	private final PostOfficeHub fClient = HubTestSupport.newClientHub();

	@After
	public void tearDown()
	{
		fClient.close();
		fServer.close();
	}

	@Test
	public void aClientHubConnectsReachesTheServerAndHearsTheRouteGoDown() throws Exception
	{
		final BlockingQueue removed = new LinkedBlockingQueue();
		fClient.setPostOfficeNotification(new IPostOfficeNotification()
		{
			public void postOfficeAdded(PostOfficeSpecifier specifier)
			{
			}

			public void postOfficeRemoved(PostOfficeSpecifier specifier)
			{
				removed.add(specifier);
			}
		});
		// Port 0 lets the server take any free port, and listen returns the one it got.
		int port = fServer.listen(0, true);
		HubTestSupport.connect(fClient, port);

		// The hub name is passed as the failure message, so a wrong name shows in the report.
		assertTrue(fClient.getHubName(), fClient.getHubName().startsWith("Agent"));
		PostOfficeSpecifier serverPO = fServer.getPostOffice().getSpecifier();
		assertTrue(fClient.isConnectedPO(serverPO));
		// After hardDisconnect the server's post office must be reported removed within 10
		// seconds.
		fClient.hardDisconnect();
		assertEquals(serverPO, removed.poll(10, TimeUnit.SECONDS));
	}

	@Test
	public void aWrongPasswordIsRefused() throws Exception
	{
		int port = fServer.listen(0, true);
		try
		{
			// The server refuses the wrong password, and the exception text must say so with
			// "refused".
			fClient.connectToServerHub(10000, "Agent", "wrong", HubTestSupport.locator(port));
			fail();
		}
		catch (FailedToAuthenticateException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains("refused"));
		}
	}

	@Test
	public void aConnectThatFailsTellsTheCallerWhy() throws Exception
	{
		// a socket factory whose connect timed out
		ObfuscatedSocketFactory timingOut = new ObfuscatedSocketFactory(HubTestSupport.kFeedback)
		{
			// Throws at once, as a socket whose connect timed out would; connectToServerHub must
			// pass the SocketTimeoutException to its caller.
			public Socket createSocket(String host, int port) throws IOException
			{
				throw new SocketTimeoutException("connect timed out");
			}
		};
		try
		{
			fClient.connectToServerHub(10000, "Agent", "secret", new ServerInstanceLocator("127.0.0.1", fServer.listen(0, true), timingOut, null));
			fail();
		}
		catch (SocketTimeoutException e)
		{
		}

		// interrupted while waiting for the server's ACK
		final Thread connecting = Thread.currentThread();
		fClient.setPostOfficeNotification(new IPostOfficeNotification()
		{
			public void postOfficeAdded(PostOfficeSpecifier specifier)
			{
				// the server's ACK comes after its route: interrupt the connecting thread while it waits for the ACK,
				// and hold the ACK back until the wait has ended
				while (connecting.getState() != Thread.State.TIMED_WAITING)
				{
					Thread.yield();
				}
				// The loop above ends once the connecting thread is in a timed wait, which the
				// test takes to be the wait for the ACK.
				connecting.interrupt();
				// The flag clears when the wait ends by interruption; the connect code must then
				// set it again, as the catch block checks.
				while (connecting.isInterrupted())
				{
					Thread.yield();
				}
			}

			public void postOfficeRemoved(PostOfficeSpecifier specifier)
			{
			}
		});
		try
		{
			HubTestSupport.connect(fClient, fServer.listen(0, true));
			fail();
		}
		catch (InterruptedIOException e)
		{
			// Thread.interrupted also clears the flag, so the thread is not left interrupted for
			// tearDown.
			assertTrue(Thread.interrupted());
		}
	}

	@Test
	public void aClientHubConnectsOverSSLTrustingTheServersCertificate() throws Exception
	{
		// Server key store and client trust store are p12 resources, both with the password
		// standin.
		int port = fServer.listenSSL(0, StandInServerHub.createSSLContext(HubTestSupport.resource("standin-server.p12"), "standin"));
		IndexedProperties properties = new IndexedProperties();
		properties.setProperty("transport.tcp.truststore", HubTestSupport.resource("standin-trust.p12"));
		properties.setProperty("transport.tcp.trustpassword", "standin");
		fClient.connectToServerHub(10000, "Agent", "secret", new ServerInstanceLocator("127.0.0.1", port, new SSLSocketFactory(properties, HubTestSupport.kFeedback), properties));
		assertTrue(fClient.isConnectedPO(fServer.getPostOffice().getSpecifier()));

		// Without the trust password, building the socket factory's SSL setup fails with
		// SSLInitializationException wrapping IllegalArgumentException; a new client hub is used
		// since fClient is already connected.
		properties.remove("transport.tcp.trustpassword");
		try
		{
			HubTestSupport.newClientHub().connectToServerHub(10000, "Agent", "secret", new ServerInstanceLocator("127.0.0.1", port, new SSLSocketFactory(properties, HubTestSupport.kFeedback), properties));
			fail();
		}
		catch (SSLInitializationException e)
		{
			assertTrue(e.getCause() instanceof IllegalArgumentException);
		}
	}
}
