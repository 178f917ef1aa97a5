package com.dorratra.isengard;

import com.dorratra.isengard.api.TransportConfiguration;
import com.dorratra.isengard.postoffice.Address;
import com.dorratra.isengard.postoffice.PostOfficeHub;
import com.dorratra.isengard.postoffice.StandInServerHub;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;
import com.dorratra.util.thread.DefaultThreadFactory;

/**
 * What the tests share: a quiet feedback channel and a hub built as a program builds one.
 */
public class HubTestSupport
{
	public static final IModuleFeedbackChannel kFeedback = new SystemOutFeedbackChannel("test", SeverityLevel.WARN);

	public static PostOfficeHub newHub(String name)
	{
		return new PostOfficeHub(name, null, new TransportConfiguration(), kFeedback, HubTestSupport.class.getClassLoader(), new DefaultThreadFactory(true));
	}

	/** A stand-in server hub that lets in the login "Agent" with the password "secret". */
	public static StandInServerHub newServer()
	{
		try
		{
			return new StandInServerHub("Agent", "secret", kFeedback);
		}
		catch (Exception e)
		{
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

	/** The path of a file under src/test/resources. */
	public static String resource(String name)
	{
		return HubTestSupport.class.getResource("/" + name).getPath();
	}

	/** The address as another post office learns it: without the provider's own handler. */
	public static Address received(Address address)
	{
		Address copy = new Address(address.getPostOffice(), address.getMailboxNumber());
		copy.setGroupAccess(address.getGroupAccess());
		return copy;
	}
}
