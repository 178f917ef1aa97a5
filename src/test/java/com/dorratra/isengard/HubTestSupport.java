package com.dorratra.isengard;

import com.dorratra.isengard.api.ServerInstanceLocator;
import com.dorratra.isengard.api.TransportConfiguration;
import com.dorratra.isengard.postoffice.Address;
import com.dorratra.isengard.postoffice.PostOfficeHub;
import com.dorratra.isengard.postoffice.StandInServerHub;
import com.dorratra.isengard.postofficehub.link.net.ObfuscatedSocketFactory;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;
import com.dorratra.util.thread.DefaultThreadFactory;

import java.io.IOException;

/**
 * What the tests share: a quiet feedback channel and a hub built as a program builds one.
 */
public class HubTestSupport
{
	/**
	 * The channel is given SeverityLevel.WARN.
	 */
	public static final IModuleFeedbackChannel kFeedback = new SystemOutFeedbackChannel("test", SeverityLevel.WARN);

	public static PostOfficeHub newHub(String name)
	{
		// Unlike newClientHub, this hub is given its name and the test class loader.
		return new PostOfficeHub(name, null, new TransportConfiguration(), kFeedback, HubTestSupport.class.getClassLoader(), new DefaultThreadFactory(true));
	}

	/** A stand-in server hub that lets in the login with the password "secret". */
	public static StandInServerHub newServer(String login)
	{
		try
		{
			return new StandInServerHub(login, "secret", kFeedback);
		}
		catch (Exception e)
		{
			// Checked failures are rethrown unchecked so that this can be used in field
			// initialisers.
			throw new IllegalStateException(e);
		}
	}

	/** A client hub, as a program that connects to a server builds one. */
	public static PostOfficeHub newClientHub()
	{
		try
		{
			return new PostOfficeHub(new TransportConfiguration(), kFeedback, new DefaultThreadFactory(true));
		}
		catch (ClassNotFoundException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** Where a stand-in server listening with obfuscated sockets on the given port of 127.0.0.1 is found. */
	public static ServerInstanceLocator locator(int port)
	{
		// The last argument is null here, while the tunnel tests pass their own properties in that
		// place.
		return new ServerInstanceLocator("127.0.0.1", port, new ObfuscatedSocketFactory(kFeedback), null);
	}

	/** Connects the client hub as "Agent" / "secret" to the stand-in server on the port; its post offices are to be created afterwards. */
	public static PostOfficeHub connect(PostOfficeHub hub, int port) throws IOException
	{
		// "Agent" is the login the tunnel tests build their server with.
		hub.connectToServerHub(10000, "Agent", "secret", locator(port));
		return hub;
	}

	/** The path of a file under src/test/resources. */
	public static String resource(String name)
	{
		// The resource must exist. getPath returns the URL's path, in which characters such as
		// spaces are escaped.
		return HubTestSupport.class.getResource("/" + name).getPath();
	}

	/** The address as another post office learns it: without the provider's own handler. */
	public static Address received(Address address)
	{
		// The copy keeps only the post office, the mailbox number and the group access.
		Address copy = new Address(address.getPostOffice(), address.getMailboxNumber());
		copy.setGroupAccess(address.getGroupAccess());
		return copy;
	}
}
