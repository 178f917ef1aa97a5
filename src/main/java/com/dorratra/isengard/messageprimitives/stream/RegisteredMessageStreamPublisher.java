package com.dorratra.isengard.messageprimitives.stream;

import EDU.oswego.cs.dl.util.concurrent.Semaphore;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.InvalidIsengardInterface;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.registry.IRegistryService;
import com.dorratra.isengard.registry.RegistryEntry;
import com.dorratra.isengard.util.tree.DirectoryPath;
import com.dorratra.isengard.util.tree.EntryAlreadyExistsException;
import com.dorratra.isengard.util.tree.InvalidPathException;
import com.dorratra.util.exception.UnexpectedExceptionError;

import java.util.HashMap;
import java.util.Map;

/**
 * A stream publisher that registers itself with a properties and a name so other clients can easily find and subscribe to the stream
 * @stereotype message service
 * @stereotype publisher
 */

public class RegisteredMessageStreamPublisher extends MessageStreamPublisher
{
	// Publisher interface information
	private final String fServiceName;
	private volatile boolean fSubscriptionsComplete;
	private Semaphore fWaitForSubscriptions = new Semaphore(0);


	public RegisteredMessageStreamPublisher(PostOffice po, String streamName, Class publishInterface, Map properties, String [] groupName) throws EntryAlreadyExistsException, InvalidIsengardInterface, ConnectionException
	{
		super(po, publishInterface);

		synchronized (this)
		{
			// "ticks" gives "/stream/ticks", and "/ticks" gives the same. An empty name throws
			// StringIndexOutOfBoundsException.
			if (streamName.charAt(0) == '/') fServiceName = "/stream" + streamName;
			else fServiceName = "/stream/" + streamName;
			fSubscriptionsComplete = false;
		}
		if (groupName == null)
		{
			allowAllGroupsToAccess();
		}
		else
		{
			setGroupAccess(groupName);
		}
		registerStream(properties);
		// The constructor blocks until SubscriptionsFinished is called. An interrupt while waiting
		// becomes UnexpectedExceptionError.
		waitForSubscriptions();
	}

	public RegisteredMessageStreamPublisher(PostOffice po, String streamName, Class publishInterface, String [] groupName) throws EntryAlreadyExistsException, InvalidIsengardInterface, ConnectionException
	{
		this(po, streamName, publishInterface, new HashMap(), groupName);
	}
	
	
	public void close()
	{
		// The entry is removed from the registry first, so no new subscriber finds the stream
		// while it closes.
		unregisterStream();
		super.close();
	}

	private void registerStream(Map properties) throws EntryAlreadyExistsException, ConnectionException
	{
		IRegistryService registry = getPostOffice().getRegistry();

		RegistryEntry newEntry = new RegistryEntry();
		newEntry.setAddress(getAddress());
		newEntry.setProperties(properties);
		registry.addEntry(getPostOffice().getSpecifier(), new DirectoryPath(fServiceName), newEntry);
	}
	
	private void unregisterStream()
	{
		try
		{
			IRegistryService registry = getPostOffice().getRegistry();
			registry.deleteEntry(new DirectoryPath(fServiceName));
		}
		catch (InvalidPathException e)
		{
			// Already unregistered
		}
		catch (ConnectionException e)
		{
			// Registry disappeared, so we don't have to unregister
		}
	}
	
	/** 
	 * This method is called after all subscribers to a stream have subscribed.
	 * This allows a publisher to make sure that all subscribers
	 * have subscribed before passing a single message through the stream.
	 */
	protected void subscriptionsFinished()
	{
	}

	private final void waitForSubscriptions()
	{
		// SubscriptionsFinished sets the flag before releasing, so one permit ends the loop. A
		// permit without the flag makes it wait again.
		while (fSubscriptionsComplete == false)
		{
			try
			{
				fWaitForSubscriptions.acquire();
			}
			catch (InterruptedException e)
			{
				throw new UnexpectedExceptionError(e);
			}
		}
	}

	public synchronized void SubscriptionsFinished()
	{
		fSubscriptionsComplete = true;
		subscriptionsFinished();
		fWaitForSubscriptions.release();
	}
}
