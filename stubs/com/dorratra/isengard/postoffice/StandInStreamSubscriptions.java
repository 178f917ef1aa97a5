// Stand-in for the product's server hub (not in this tree): its stream-subscription service.
package com.dorratra.isengard.postoffice;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.MessageServiceFactory;
import com.dorratra.isengard.messageprimitives.stream.IMessageStreamPublisherService;
import com.dorratra.isengard.ongoingquery.QuerySyntaxException;
import com.dorratra.isengard.registry.RegistryEntry;
import com.dorratra.isengard.service.subscription.stream.AStreamSubscription;
import com.dorratra.isengard.service.subscription.stream.IStreamSubscription;
import com.dorratra.isengard.service.subscription.stream.IStreamSubscriptionService;
import com.dorratra.isengard.util.tree.DirectoryPathAndEntry;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Pattern;

/**
 * Tells each subscriber of the streams registered under /stream/ that match
 * its pattern when one appears and when one goes away, then tells a new
 * stream's publisher that its subscriptions are finished. The calls go out
 * one at a time on a thread of their own, never inside a registry call.
 */
public class StandInStreamSubscriptions implements IStreamSubscriptionService
{
	private static final String kStreamContext = "/stream/";

	private final PostOffice fPostOffice;
	private StandInRegistry fRegistry;

	//The subscribers' addresses with their patterns.
	private final Map fSubscribers = new LinkedHashMap();
	private final Executor fNotifier;

	public StandInStreamSubscriptions(final PostOffice po)
	{
		fPostOffice = po;
		fNotifier = Executors.newSingleThreadExecutor(new ThreadFactory()
		{
			public Thread newThread(Runnable r)
			{
				return po.getPostOfficeHub().getThreadFactory().IThreadFactory_createNewThread(Thread.NORM_PRIORITY, "Stream Subscription Notifier", r);
			}
		});
	}

	void setRegistry(StandInRegistry registry)
	{
		fRegistry = registry;
	}

	public void subscribeToStream(String eventFilter, final Address notificationAddress) throws QuerySyntaxException
	{
		final DirectoryPathAndEntry[] existing = fRegistry.queryEntries(eventFilter);
		synchronized (fSubscribers)
		{
			fSubscribers.put(notificationAddress, Pattern.compile(eventFilter));
		}
		fNotifier.execute(new Runnable()
		{
			public void run()
			{
				for (int i = 0; i < existing.length; i++)
				{
					tell(notificationAddress, true, existing[i].getPath().getPathString(), (RegistryEntry) existing[i].getEntry());
				}
			}
		});
	}

	public void unsubscribeToStream(Address notificationAddress)
	{
		synchronized (fSubscribers)
		{
			fSubscribers.remove(notificationAddress);
		}
	}

	void streamAdded(final String path, final RegistryEntry entry)
	{
		if (path.startsWith(kStreamContext))
		{
			fNotifier.execute(new Runnable()
			{
				public void run()
				{
					tellSubscribers(true, path, entry);
					try
					{
						((IMessageStreamPublisherService) MessageServiceFactory.getService(fPostOffice, IMessageStreamPublisherService.class, entry.getAddress())).SubscriptionsFinished();
					}
					catch (ConnectionException e)
					{
						fPostOffice.getFeedbackChannel().warn("Could not finish the subscriptions of " + path + ": " + e);
					}
				}
			});
		}
	}

	void streamRemoved(final String path, final RegistryEntry entry)
	{
		if (path.startsWith(kStreamContext))
		{
			fNotifier.execute(new Runnable()
			{
				public void run()
				{
					tellSubscribers(false, path, entry);
				}
			});
		}
	}

	private void tellSubscribers(boolean available, String path, RegistryEntry entry)
	{
		Object[] subscribers;
		synchronized (fSubscribers)
		{
			subscribers = fSubscribers.entrySet().toArray();
		}
		for (int i = 0; i < subscribers.length; i++)
		{
			Map.Entry subscriber = (Map.Entry) subscribers[i];
			if (((Pattern) subscriber.getValue()).matcher(path).matches())
			{
				tell((Address) subscriber.getKey(), available, path, entry);
			}
		}
	}

	private void tell(Address subscriber, boolean available, String path, RegistryEntry entry)
	{
		try
		{
			IStreamSubscription subscription = AStreamSubscription.getInterface(fPostOffice, subscriber);
			if (available)
			{
				subscription.StreamAvailable(path, entry);
			}
			else
			{
				subscription.StreamUnavailable(path, entry);
			}
		}
		catch (ConnectionException e)
		{
			//The subscriber is gone: clients never unsubscribe.
			unsubscribeToStream(subscriber);
		}
	}
}
