// Stand-in for the product's server hub (not in this tree): a server PostOfficeHub that clients connect to.
package com.dorratra.isengard.postoffice;

import com.dorratra.isengard.api.TransportConfiguration;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.MessageService;
import com.dorratra.isengard.messageprimitives.service.RegisteredMessageService;
import com.dorratra.isengard.postofficehub.auth.FailedToAuthenticateException;
import com.dorratra.isengard.postofficehub.auth.IAuthenticateServerGroup;
import com.dorratra.isengard.postofficehub.link.net.ObfuscatedSocket;
import com.dorratra.isengard.registry.IRegistryService;
import com.dorratra.isengard.service.subscription.stream.IStreamSubscriptionService;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;
import com.dorratra.util.thread.DefaultThreadFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketImpl;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A server hub named "Server" with one post office, "Main", that hosts the
 * registry and the stream-subscription service and lets in the clients that
 * give its one login and password. Each client gets a hub name of its own
 * that starts with its login. Clients reach it over sockets (plain or
 * obfuscated) or SSL on 127.0.0.1.
 * <p>
 * Started from the command line with the socket port, then optionally the
 * SSL, HTTP and HTTPS tunnelling ports; the settings are the system properties
 * standin.login, standin.password, for SSL and HTTPS standin.keystore and
 * standin.keypassword, and standin.http.soaponly (see StandInHttpTunnel).
 */
public class StandInServerHub implements IAuthenticateServerGroup
{
	private final String fLogin;
	private final String fPassword;
	private final AtomicInteger fClientCount = new AtomicInteger();
	private final PostOfficeHub fHub;
	private final PostOffice fPostOffice;
	private final List fServerSockets = new ArrayList();

	public StandInServerHub(String login, String password, IModuleFeedbackChannel feedback) throws Exception
	{
		fLogin = login;
		fPassword = password;
		fHub = new PostOfficeHub("Server", this, TransportConfiguration.getDefaultServerConfiguration(), feedback,
			getClass().getClassLoader(), new DefaultThreadFactory(true));
		fPostOffice = fHub.getOrCreatePostOffice("Main");

		StandInStreamSubscriptions streamSubscriptions = new StandInStreamSubscriptions(fPostOffice);
		StandInRegistry registry = new StandInRegistry(fPostOffice, streamSubscriptions);
		streamSubscriptions.setRegistry(registry);
		fPostOffice.addPostOfficeNotification(registry);
		MessageService registryService = new MessageService(fPostOffice, 1);
		registryService.initialize(IRegistryService.class, registry);
		registryService.allowAllGroupsToAccess();
		fHub.setRegistryAddress(registryService.getAddress());

		RegisteredMessageService subscriptionService = new RegisteredMessageService(fPostOffice);
		subscriptionService.allowAllGroupsToAccess();
		subscriptionService.registerService(IStreamSubscriptionService.class, streamSubscriptions);
	}

	public PostOfficeHub getHub()
	{
		return fHub;
	}

	public PostOffice getPostOffice()
	{
		return fPostOffice;
	}

	/**
	 * Lets in only the configured login and password.
	 */
	public String authenticateAndGetHubName(PostOffice po, String groupName, Object credential, String hostName, int isengardProtocolVersion)
		throws ConnectionException, FailedToAuthenticateException
	{
		if (!fLogin.equals(groupName) || !fPassword.equals(credential))
		{
			throw new FailedToAuthenticateException("Login " + groupName + " from " + hostName + " refused");
		}
		return groupName + "-" + fClientCount.incrementAndGet();
	}

	/**
	 * Accepts clients on the given port of 127.0.0.1 (0 for any free port);
	 * obfuscated sockets are what an ObfuscatedSocketFactory connects with.
	 * @return the port
	 */
	public int listen(int port, final boolean obfuscated) throws IOException
	{
		return listen(new ServerSocket(port, 50, InetAddress.getLoopbackAddress())
		{
			public Socket accept() throws IOException
			{
				if (!obfuscated)
				{
					return super.accept();
				}
				Socket socket = new ObfuscatedSocket((SocketImpl) null);
				implAccept(socket);
				return socket;
			}
		}, "socket");
	}

	/**
	 * Accepts SSL clients on the given port of 127.0.0.1 (0 for any free port).
	 * @return the port
	 */
	public int listenSSL(int port, SSLContext context) throws IOException
	{
		return listen(context.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress()), "ssl");
	}

	/**
	 * Serves each client that connects; socket traffic is always obfuscated above the socket.
	 */
	private int listen(final ServerSocket serverSocket, final String type)
	{
		synchronized (fServerSockets)
		{
			fServerSockets.add(serverSocket);
		}
		fHub.getThreadFactory().IThreadFactory_createNewThread(Thread.NORM_PRIORITY, "Stand-in " + type + " accept", new Runnable()
		{
			public void run()
			{
				while (!serverSocket.isClosed())
				{
					try
					{
						final Socket socket = serverSocket.accept();
						serve(new StandInServerTransport(socket.getInputStream(), socket.getOutputStream(), socket.getInetAddress(), socket.getPort(), true, type, socket));
					}
					catch (IOException e)
					{
						fHub.getFeedbackChannel().verbose("Stand-in " + type + " listener: " + e);
					}
				}
			}
		}).start();
		return serverSocket.getLocalPort();
	}

	/**
	 * Serves a client on a thread of its own.
	 */
	void serve(final StandInServerTransport transport)
	{
		fHub.getThreadFactory().IThreadFactory_createNewThread(Thread.NORM_PRIORITY, "Stand-in connect", new Runnable()
		{
			public void run()
			{
				try
				{
					transport.serve(fHub);
				}
				catch (IOException e)
				{
					fHub.getFeedbackChannel().verbose("Stand-in client connection failed: " + e);
					transport.close();
				}
			}
		}).start();
	}

	public void close()
	{
		synchronized (fServerSockets)
		{
			for (int i = 0; i < fServerSockets.size(); i++)
			{
				try
				{
					((ServerSocket) fServerSockets.get(i)).close();
				}
				catch (IOException e)
				{
				}
			}
		}
		fHub.close();
	}

	/**
	 * An SSLContext whose key comes from the key store file (the default key store type).
	 */
	public static SSLContext createSSLContext(String keyStore, String password) throws Exception
	{
		KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
		InputStream in = new FileInputStream(keyStore);
		try
		{
			store.load(in, password.toCharArray());
		}
		finally
		{
			in.close();
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, password.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);
		return context;
	}

	public static void main(String[] args) throws Exception
	{
		String login = System.getProperty("standin.login");
		String password = System.getProperty("standin.password");
		if (args.length < 1 || login == null || password == null)
		{
			System.err.println("usage: -Dstandin.login=<login> -Dstandin.password=<password> [-Dstandin.keystore=<file> -Dstandin.keypassword=<password>]"
				+ " [-Dstandin.http.soaponly=true] StandInServerHub <socket port> [<ssl port> [<http port> [<https port>]]]");
			System.exit(2);
		}
		StandInServerHub server = new StandInServerHub(login, password, new SystemOutFeedbackChannel("StandInServer", SeverityLevel.INFO));
		System.out.println("Stand-in server hub: obfuscated sockets on 127.0.0.1:" + server.listen(Integer.parseInt(args[0]), true));
		SSLContext context = args.length > 1 ? createSSLContext(System.getProperty("standin.keystore"), System.getProperty("standin.keypassword")) : null;
		if (args.length > 1)
		{
			System.out.println("Stand-in server hub: SSL on 127.0.0.1:" + server.listenSSL(Integer.parseInt(args[1]), context));
		}
		boolean soapOnly = Boolean.getBoolean("standin.http.soaponly");
		if (args.length > 2)
		{
			System.out.println("Stand-in server hub: HTTP tunnelling on 127.0.0.1:" + new StandInHttpTunnel(server, Integer.parseInt(args[2]), null, soapOnly).getPort());
		}
		if (args.length > 3)
		{
			System.out.println("Stand-in server hub: HTTPS tunnelling on 127.0.0.1:" + new StandInHttpTunnel(server, Integer.parseInt(args[3]), context, soapOnly).getPort());
		}
		Thread.currentThread().join();
	}
}
