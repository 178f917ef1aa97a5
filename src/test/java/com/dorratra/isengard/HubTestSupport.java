package com.dorratra.isengard;

import com.dorratra.isengard.api.TransportConfiguration;
import com.dorratra.isengard.postoffice.Address;
import com.dorratra.isengard.postoffice.PostOfficeHub;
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

	/** The address as another post office learns it: without the provider's own handler. */
	public static Address received(Address address)
	{
		Address copy = new Address(address.getPostOffice(), address.getMailboxNumber());
		copy.setGroupAccess(address.getGroupAccess());
		return copy;
	}
}
