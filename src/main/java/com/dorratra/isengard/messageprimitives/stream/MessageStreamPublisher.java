package com.dorratra.isengard.messageprimitives.stream;

import com.dorratra.isengard.message.AMessage;
import com.dorratra.isengard.message.MessageUndeliverableException;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.InterfaceUtilities;
import com.dorratra.isengard.messageprimitives.InvalidIsengardInterface;
import com.dorratra.isengard.messageprimitives.MethodCallMessage;
import com.dorratra.isengard.messageprimitives.service.MessageService;
import com.dorratra.isengard.messageprimitives.service.MessageServiceFactory;
import com.dorratra.isengard.postoffice.Address;
import com.dorratra.isengard.postoffice.IPostOfficeNotification;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.postoffice.PostOfficeSpecifier;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;

/**
 * A Message Stream Publisher sends a stream of messages to multiple subscribers.  As
 * subscribers subscribe, publishing to those particular subscribers will begin.  As
 * subscribers unsubscribe, publishing to those particular subscribers will cease.
 * If no subscriptions remain, the publishing machinery is shut down.
 * <p>
 * Subclasses should implement startPublishing and stopPublishing.  Those methods
 * should send messages to subscribers via sendMessage(message, subscriberAddress).
 * @stereotype messageservice
 */

public class MessageStreamPublisher extends MessageService implements IMessageStreamPublisherService, InvocationHandler, IPostOfficeNotification
{
	/**
	 * Copy-on-write list. Writers build a new list under the object lock and swap the reference,
	 * so readers use a snapshot without locking. Duplicates are kept, so an address subscribed
	 * twice gets each message twice.
	 */
	private volatile ArrayList fSubscribers = new ArrayList();
	/** Class object for interface being published through this MessageStream */
	private Class fInterface;
	/** Version number of the interface being published through this MessageStream */
	private int fInterfaceVersion;
	private Object fPublisher;
	static Class publisherServiceClass;
	static Class rawPublisherClass;
	
	/**
	 * Constructor.
	 * @param publishInterface Interface through which this publisher will publish.
	 */
	public MessageStreamPublisher(PostOffice po, Class publishInterface) throws InvalidIsengardInterface
	{
		super(po);

		// Resolved by name once and kept in a static field that getInterface also uses.
		Class c = publisherServiceClass;
		if (c == null)
		{
			try
			{
				c = Class.forName("com.dorratra.isengard.messageprimitives.stream.IMessageStreamPublisherService");
			}
			catch (ClassNotFoundException cnf)
			{
				throw new NoClassDefFoundError(cnf.getMessage());
			}
			publisherServiceClass = c;
		}

		initialize(c, this);
		
		fInterface = publishInterface;
		fInterfaceVersion = InterfaceUtilities.getInterfaceVersion(publishInterface);
		// Calls on this proxy arrive at invoke and are broadcast to all current subscribers.
		fPublisher = Proxy.newProxyInstance(publishInterface.getClassLoader(), new Class[] { publishInterface }, this);

		// Cause us to be notified of postoffices disappearing, because if a subscribing postoffice disappears, we should remove all of its subscribers.
		receivePostOfficeNotification(this);
	}
	
	/**
	 * Returns the Publisher's primary proxy to the interface that is published
	 * by this MessageStream (ie works with the interface that was handed into
	 * the Constructor).
	 */
	public Object getPublisher()
	{
		return fPublisher;
	}


	/**
	 * Returns the Publisher's second proxy, which implements IRawStreamPublisher.
	 * This is very similar to getPublisher, which is a proxy for regular calls.
	 */
	public IRawStreamPublisher getRawPublisher()
	{
		Class c = rawPublisherClass;
		if (c == null)
		{
			try
			{
				c = Class.forName("com.dorratra.isengard.messageprimitives.stream.IRawStreamPublisher");
			}
			catch (ClassNotFoundException cnf)
			{
				throw new NoClassDefFoundError(cnf.getMessage());
			}
			rawPublisherClass = c;
		}
		
		// Each call builds a new proxy over the same handler, so raw calls are broadcast through
		// invoke like regular ones.
		return (IRawStreamPublisher) Proxy.newProxyInstance(c.getClassLoader(), new Class[] { c }, this);
	}


	/**
	 * Close stream.  Sends a StreamCloseMessage to subscribers if there are any.
	 * This does NOT unsubscribe upstream.
	 */
	public void close()
	{
		// The close message goes out before super.close, while the mailbox can still send.
		if (fSubscribers.size() > 0)
		{
			sendMessage(new StreamCloseMessage());
		}

		cancelPostOfficeNotification(this);

		super.close();
	}

	public String getInterfaceName()
	{
		return fInterface.getName();
	}
	
	/**
	 * Every published call answers null. Published methods should return void or an object type,
	 * because a primitive return type makes the proxy throw NullPointerException.
	 */
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
	{
		// equals, hashCode and toString are answered here, not published
		if (method.getDeclaringClass() == Object.class)
		{
			return method.getName().equals("equals") ? Boolean.valueOf(proxy == args[0]) : method.invoke(this, args);
		}
		sendData(method, args);
		return null;
	}


	private synchronized void subscribeToStreamInternal(Address subscriber) throws ConnectionException
	{
		ArrayList subscribers = new ArrayList(fSubscribers);
		subscribers.add(subscriber);
		fSubscribers = subscribers;

		// startPublishing runs only on the change from 0 to 1 subscribers, and it runs while the
		// lock is held.
		if (fSubscribers.size() == 1)	// Was this the first subscription?
		{
			startPublishing();
		}
	}

	private synchronized void unsubscribeToStreamInternal(Address subscriber)
	{
		// remove drops only the first copy of a duplicated address. Removing from an already empty
		// list still reaches size 0, so stopPublishing runs again.
		ArrayList subscribers = new ArrayList(fSubscribers);
		subscribers.remove(subscriber);
		fSubscribers = subscribers;

		if (fSubscribers.size() == 0)	// Was this the last subscription?
		{
			stopPublishing();
		}
	}
	
	
	/**
	 * Send a message to all subscribers.
	 * Any subscribers to which the message is undeliverable will be removed.
	 */
	private void sendMessage(AMessage m)
	{
		// The loop works on this snapshot. Removals below replace fSubscribers and do not disturb
		// the iteration.
		ArrayList subscribers = fSubscribers;

		if (subscribers.size() != 0)
		{
			for (int i = 0; i < subscribers.size(); i++)
			{
				Address subAddress = (Address)subscribers.get(i);

				try
				{
					sendMessage(m, subAddress);
				}
				catch (MessageUndeliverableException e)
				{
					// Subscriber not valid - remove.
					unsubscribeToStreamInternal(subAddress);
				}
			}
		}
	}

	/**
	 * Send one set of data to all subscribers.
	 * Override this to provide logging or other services.
	 */
	protected void sendData(Method m, Object[] args)
	{
		MethodCallMessage msg = new MethodCallMessage(m, fInterfaceVersion, args);
		sendMessage(msg);
	}
	

	// --------------------------------------------------------------------------
	// -------------- IMessageStreamPublisherService Methods.--------------------
	// --------------------------------------------------------------------------

	/**
	 * Called after all subscribers to the stream have been subscribed.
	 * @see RegisteredMessageStreamPublisher#subscriptionsFinished
	 */
	public void SubscriptionsFinished()
	{
	}

	/** 
	 * Returns true if there is at least one subscriber.
 	 */
	public boolean shouldPublish()
	{
		if (fSubscribers.size() > 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}


	/**
	 * After a new subscriber has been added, this method will be called
	 * and its result is returned to the remote subscriber.  It is called after
	 * the subscriber is added to the list of subscribers, thus is can safely
	 * send messages to the remote subscriber.
	 * Override this if this Publisher cannot publish immediately, but needs to do things like acquire
	 * a resource remotely (eg run queries against a database).
	 * This should return immediately.  When the publisher is ready to send data to the subscriber,
	 * it should call sendMessage(message, subscriberAddress).
	 */
	protected Object replyToSubscription()
	{
		return null;
	}
	
	
	// --------------------------------------------------------------------------
	// -------------- StreamPublisherService Interface Methods.-------------------
	// --------------------------------------------------------------------------

	public Object subscribeToStream(Address subscriber) throws ConnectionException
	{
		subscribeToStreamInternal(subscriber);
		// Runs after the subscriber is listed and any first-subscriber startPublishing has run, so
		// the reply hook may send to it at once.
		return replyToSubscription();
	}

	public void unsubscribeToStream(Address subscriber)
	{
		unsubscribeToStreamInternal(subscriber);
	}
	
	/**
	 * To be called when the implementation should start publishing events.
	 * Called after the first subscriber has been added to the subscriber list.
	 */
	protected void startPublishing()
	{
	}
	
	/**
	 * To be called when there are no more subscriptions to events.
	 * Called after the last subscriber has been removed from the subscriber list.
	 */
	protected void stopPublishing()
	{
	}


	// --------------------------------------------------------------------------
	// -------------------- Static Convenience Methods --------------------------
	// --------------------------------------------------------------------------
	/**
	 * Return an IMessageStreamPublisherService messaging proxy for this publisher
	 */
	public static IMessageStreamPublisherService getInterface(PostOffice po, Address publisher)
	{
		Class c = publisherServiceClass;
		if (c == null)
		{
			try
			{
				c = Class.forName("com.dorratra.isengard.messageprimitives.stream.IMessageStreamPublisherService");
			}
			catch (ClassNotFoundException cnf)
			{
				throw new NoClassDefFoundError(cnf.getMessage());
			}
			publisherServiceClass = c;
		}

		return (IMessageStreamPublisherService) MessageServiceFactory.getService(po, c, publisher);
	}

	// ---------------------------------------------------------------------
	// -------------------- IPostOfficeNotification interface --------------
	// ----------------------------------------------------------------------


	public void postOfficeAdded(PostOfficeSpecifier added)
	{
	}

	public void postOfficeRemoved(PostOfficeSpecifier removed)
	{
		Address[] subscribers;

		// Take a snapshot of the subscribers, then unsubscribe outside the lock
		synchronized(fSubscribers)
		{
			subscribers = (Address[]) fSubscribers.toArray(new Address[fSubscribers.size()]);
		}

		for (int i = 0; i < subscribers.length; i++)
		{
			// Every subscriber on the removed post office is dropped. If that drops the last one,
			// publishing stops.
			if (subscribers[i].getPostOffice().equals(removed))
			{
				unsubscribeToStreamInternal(subscribers[i]);
			}
		}
	}
	
}
