/*
 * Runs a two-hub demo in one process. Both hubs log in with the same login and password to one
 * server locator. A post office on the provider hub registers an IGreeter implementation and a
 * "ticks" stream publisher. A post office on the consumer hub calls greet and subscribes to
 * "ticks". A latch keeps main from closing the hubs until all three ticks have reached the
 * subscriber.
 */
package com.dorratra.isengard.example;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.isengard.api.ServerInstanceLocator;
import com.dorratra.isengard.api.TransportConfiguration;
import com.dorratra.isengard.client.transport.http.tunneling.HttpTunnelingService;
import com.dorratra.isengard.client.transport.http.tunneling.HttpTunnelingSocketFactory;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;
import com.dorratra.isengard.messageprimitives.service.MessageServiceFactory;
import com.dorratra.isengard.messageprimitives.service.RegisteredMessageService;
import com.dorratra.isengard.messageprimitives.stream.IMessageStream;
import com.dorratra.isengard.messageprimitives.stream.RegisteredMessageStreamPublisher;
import com.dorratra.isengard.messageprimitives.stream.RegisteredMessageStreamSubscriber;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.postoffice.PostOfficeHub;
import com.dorratra.isengard.postofficehub.link.net.ISocketFactory;
import com.dorratra.isengard.postofficehub.link.net.ObfuscatedSocketFactory;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;
import com.dorratra.util.thread.DefaultThreadFactory;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

/**
 * Connects two client hubs to a server hub, registers a greeting service and
 * a stream on one, calls the service and subscribes to the stream from the
 * other, and prints what comes back.
 * <p>
 * Arguments: login password port [http] (http: the port is the server's HTTP
 * tunnelling port, else its obfuscated socket port).
 */
public class IsengardExample
{
	/**
	 * The consumer reaches this contract through MessageServiceFactory.getService, and the
	 * provider supplies it as the anonymous class passed to registerService.
	 */
	public interface IGreeter extends IMessageService
	{
		public static final int kInterfaceVersion = 1;

		String greet(String name) throws ConnectionException;
	}

	public interface ITicker extends IMessageStream
	{
		public static final int kInterfaceVersion = 1;

		void tick(int count) throws ConnectionException;
	}

	public static void main(String[] args) throws Exception
	{
		final IModuleFeedbackChannel feedback = new SystemOutFeedbackChannel("Example", SeverityLevel.INFO);

		// An agent hosting the HTTP tunnelling plug-in starts it like this.
		new HttpTunnelingService().IAgentService_startService(new IAgent()
		{
			public IModuleFeedbackChannel IAgent_getModuleFeedback()
			{
				return feedback;
			}
		}, new HashMap());

		// The http factory is chosen only when a fourth argument equals "http" exactly,
		// case-sensitively; with three arguments the other factory is used.
		boolean http = args.length > 3 && args[3].equals("http");
		ISocketFactory factory = http ? (ISocketFactory) new HttpTunnelingSocketFactory(feedback) : new ObfuscatedSocketFactory(feedback);
		// A missing or non-numeric port argument throws here, before either hub is created.
		ServerInstanceLocator server = new ServerInstanceLocator("127.0.0.1", Integer.parseInt(args[2]), factory, null);
		PostOfficeHub providerHub = new PostOfficeHub(new TransportConfiguration(), feedback, new DefaultThreadFactory(true));
		PostOfficeHub consumerHub = new PostOfficeHub(new TransportConfiguration(), feedback, new DefaultThreadFactory(true));
		providerHub.connectToServerHub(10000, args[0], args[1], server);
		consumerHub.connectToServerHub(10000, args[0], args[1], server);
		PostOffice provider = providerHub.getOrCreatePostOffice("Provider");
		PostOffice consumer = consumerHub.getOrCreatePostOffice("Consumer");

		RegisteredMessageService service = new RegisteredMessageService(provider);
		// Access is opened to all groups before the implementation is registered.
		service.allowAllGroupsToAccess();
		service.registerService(IGreeter.class, new IGreeter()
		{
			public String greet(String name)
			{
				// The caller passes the consumer hub's name, so the printed line names both hubs,
				// e.g. "Hello, C, from P" where C and P are the consumer and provider hub names.
				return "Hello, " + name + ", from " + providerHub.getHubName();
			}
		});
		IGreeter greeter = (IGreeter) MessageServiceFactory.getService(consumer, IGreeter.class);
		System.out.println(greeter.greet(consumerHub.getHubName()));

		RegisteredMessageStreamPublisher stream = new RegisteredMessageStreamPublisher(provider, "ticks", ITicker.class, null);
		// The count of 3 matches the three ticks published by the loop below.
		final CountDownLatch received = new CountDownLatch(3);
		// This callback prints each tick and counts the latch down once per delivered tick.
		new RegisteredMessageStreamSubscriber(consumer).subscribeTo("ticks", new ITicker()
		{
			public void tick(int count)
			{
				System.out.println("Tick " + count);
				received.countDown();
			}
		});
		// Calls made on this publisher proxy are what the subscriber's tick callback receives.
		ITicker ticker = (ITicker) stream.getPublisher();
		for (int count = 1; count <= 3; count++)
		{
			ticker.tick(count);
		}
		// This wait has no timeout, so it blocks indefinitely if fewer than three ticks arrive.
		received.await();

		// The consumer hub is closed first, then the provider hub.
		consumerHub.close();
		providerHub.close();
	}
}
