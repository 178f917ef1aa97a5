package com.dorratra.isengard.messageprimitives.stream;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.postoffice.Address;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.registry.IRegistryService;
import com.dorratra.isengard.registry.RegistryEntry;
import com.dorratra.isengard.util.tree.DirectoryPath;
import com.dorratra.isengard.util.tree.EntryNotFoundException;
import com.dorratra.isengard.util.tree.InvalidPathException;

/**
 * A Stream Subscriber that can subscribe to a stream by name.
 */

public class RegisteredMessageStreamSubscriber extends MessageStreamSubscriber
{
	public RegisteredMessageStreamSubscriber(PostOffice po)
	{
		super(po);
	}
	
	/**
	 * subscribeTo - Subscribe to the stream at the given name.
	 * This stream subscriber cannot already be subscribed.
	 * @param streamName Name of stream to subscribe to.  Registry service will determine the address of the stream.
	 * @param callHandler Object which will handle stream callbacks.
	 * @throws ConnectionException If communication with the stream publisher or the registry fails.
	 */
	public void subscribeTo(String streamName, IMessageStream callHandler) throws EntryNotFoundException, ConnectionException
	{
		subscribeTo(getAddress(streamName), callHandler);
	}
		
	private Address getAddress(String serviceName) throws EntryNotFoundException, ConnectionException
	{
		IRegistryService registry = getPostOffice().getRegistry();
		RegistryEntry serviceEntry;
		try
		{
			// Stream names live under /stream, and a leading slash is not doubled, so "quotes" and
			// "/quotes" both resolve to "/stream/quotes". The name must be non-empty.
			if (serviceName.charAt(0) != '/') serviceEntry = registry.getEntry(new DirectoryPath("/stream/" + serviceName));
			else serviceEntry = registry.getEntry(new DirectoryPath("/stream" + serviceName));
		}
		catch (InvalidPathException ipe)
		{
			// A malformed name is reported like an unknown one, so callers only need to handle
			// EntryNotFoundException.
			throw new EntryNotFoundException(ipe.getPath());
		}
		
		return serviceEntry.getAddress();
	}
}
