/*
 * Keeps a numbered table of local mailboxes, each with its own delivery queue, and moves messages
 * between them and the hub. Outgoing messages go straight to the hub. An incoming message is
 * looked up by mailbox number and either handled on the arriving thread or appended to that
 * mailbox's queue, which a pool of delivery threads drains. Removals of other post offices travel
 * through a separate queue so listeners hear of them on a delivery thread; additions are passed on
 * at once. Registry clients are cached per address, and client mailboxes are closed once their
 * proxies are collected.
 */
package com.dorratra.isengard.postoffice;

import com.dorratra.isengard.message.AControlMessage;
import com.dorratra.isengard.message.AMessage;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.MessageServiceFactory;
import com.dorratra.isengard.registry.IRegistryService;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A <code>PostOffice</code> holds the mailboxes of one named place on a
 * {@link PostOfficeHub}. It sends their messages through the hub and delivers
 * the messages the hub hands it to the mailboxes, in order per mailbox, on
 * its own delivery threads. Replies and other messages the hub should deliver
 * directly are delivered at once on the arriving thread, so that a handler
 * blocked in a nested call still gets its reply.
 */
public class PostOffice implements IPostOfficeNotification
{
    /**
     * Shared by all post offices, for errors reported from close and from the delivery threads.
     */
    private static Module sModule = new Module("PostOffice");

    //Mailbox 0 is the hub's pseudo-address, mailbox 1 the registry.
    private static final int kFirstDynamicMailbox = 2;

    private final PostOfficeHub fHub;
    private final PostOfficeSpecifier fSpecifier;

    //Mailboxes and their delivery queues by mailbox number; the map is the lock.
    private final Map fMailboxes = new HashMap();
    /**
     * Changed together with fMailboxes under the fMailboxes lock, so a number has a queue exactly
     * when it has a mailbox.
     */
    private final Map fDeliveryQueues = new HashMap();
    /**
     * Only grows. With 2 and 3 already registered at fixed numbers, createNewMailbox skips to 4
     * and leaves the counter at 5.
     */
    private int fNextMailboxNumber = kFirstDynamicMailbox;

    /**
     * Copy-on-write, so listeners may be added or removed while a notification loop walks a
     * snapshot.
     */
    private final CopyOnWriteArrayList fNotifications = new CopyOnWriteArrayList();
    /**
     * Its null mailbox makes its run loop call the listeners' postOfficeRemoved instead of a
     * mailbox handler.
     */
    private final DeliveryQueue fNotificationQueue = new DeliveryQueue(null);
    private final ThreadPoolExecutor fDeliveryThreads;

    /**
     * Registry clients keyed by registry address, so a changed hub registry address gets a new
     * client.
     */
    private final Map fRegistries = new HashMap();
    /**
     * WeakReferences to proxies land here once the proxies are collected.
     */
    private final ReferenceQueue fCollectedProxies = new ReferenceQueue();
    /**
     * Maps each WeakReference to the client mailbox to close when its proxy is gone.
     */
    private final Map fProxyClients = new HashMap();

    /**
     * Volatile so deliverFromHub and postOfficeRemoved see a close without taking the mailbox
     * lock.
     */
    private volatile boolean fClosed;

    public PostOffice(PostOfficeHub hub, String name)
    {
        fHub = hub;
        fSpecifier = new PostOfficeSpecifier(hub.getHubName(), name);
        final String threadName = "PostOffice " + fSpecifier + " Delivery";
        int threads = hub.getDefaultTransportConfiguration().getIsengardClientPOThreadPoolSize();
        // Core and maximum size are both the configured count. With an unbounded queue, work is
        // refused only after shutdown, and the DiscardPolicy then drops it.
        fDeliveryThreads = new ThreadPoolExecutor(threads, threads, 60, TimeUnit.SECONDS, new LinkedBlockingQueue(), new ThreadFactory()
        {
            public Thread newThread(Runnable r)
            {
                // Every delivery thread comes from the hub's thread factory and carries this post
                // office's name.
                return fHub.getThreadFactory().IThreadFactory_createNewThread(Thread.NORM_PRIORITY, threadName, r);
            }
        }, new ThreadPoolExecutor.DiscardPolicy());
        // Lets even core threads end after 60 idle seconds, so a quiet post office holds no
        // threads.
        fDeliveryThreads.allowCoreThreadTimeOut(true);
        // The hub learns of this post office only at the end of construction, once every field is
        // set.
        hub.addLocalPostOffice(this);
    }

    public PostOfficeSpecifier getSpecifier()
    {
        return fSpecifier;
    }

    public PostOfficeHub getPostOfficeHub()
    {
        return fHub;
    }

    public IModuleFeedbackChannel getFeedbackChannel()
    {
        return fHub.getFeedbackChannel();
    }

    public boolean isClosed()
    {
        return fClosed;
    }

    public boolean isConnectedPO(PostOfficeSpecifier postOffice)
    {
        return fHub.isConnectedPO(postOffice);
    }

    int createNewMailbox(Mailbox mailbox)
    {
        synchronized (fMailboxes)
        {
            // Skips numbers taken by registerNewMailbox, so a dynamic number never replaces a
            // fixed one.
            while (fMailboxes.containsKey(Integer.valueOf(fNextMailboxNumber)))
            {
                fNextMailboxNumber++;
            }
            // The counter only moves forward, so numbers freed by closed mailboxes are not handed
            // out again here.
            int number = fNextMailboxNumber++;
            addMailbox(mailbox, number);
            return number;
        }
    }

    void registerNewMailbox(Mailbox mailbox, int mailboxNumber) throws MailboxInUseException
    {
        synchronized (fMailboxes)
        {
            // A taken number throws and leaves the existing mailbox and its queue untouched.
            if (fMailboxes.containsKey(Integer.valueOf(mailboxNumber)))
            {
                throw new MailboxInUseException("Mailbox " + mailboxNumber + " is in use on " + fSpecifier);
            }
            addMailbox(mailbox, mailboxNumber);
        }
    }

    private void addMailbox(Mailbox mailbox, int mailboxNumber)
    {
        fMailboxes.put(Integer.valueOf(mailboxNumber), mailbox);
        fDeliveryQueues.put(Integer.valueOf(mailboxNumber), new DeliveryQueue(mailbox));
    }

    void closeMailbox(Mailbox mailbox)
    {
        synchronized (fMailboxes)
        {
            Integer number = Integer.valueOf(mailbox.getMailboxNumber());
            // Removes only if the table still holds this very mailbox, so closing a stale mailbox
            // does not drop a newer one with the same number.
            if (fMailboxes.get(number) == mailbox)
            {
                fMailboxes.remove(number);
                fDeliveryQueues.remove(number);
            }
        }
    }

    private DeliveryQueue getDeliveryQueue(int mailboxNumber)
    {
        synchronized (fMailboxes)
        {
            // Null when no mailbox has that number; deliverFromHub treats that as unavailable.
            return (DeliveryQueue) fDeliveryQueues.get(Integer.valueOf(mailboxNumber));
        }
    }

    /**
     * Sends a message from one of this post office's mailboxes.
     */
    void handleMessage(AMessage message, Address destination)
    {
        // Outgoing messages are not queued here; they go straight to the hub with their
        // destination.
        fHub.routeMessage(message, destination);
    }

    /**
     * Delivers a message the hub routed to this post office.
     */
    public void deliverFromHub(AMessage message, Address destination)
    {
        // After close, incoming messages are dropped with no reply.
        if (fClosed)
        {
            return;
        }
        // A message that could not be read is reported to the hub as unrecoverable. It is then
        // replaced by an undeliverable notice for the same destination that carries the exception.
        if (message instanceof CorruptedMessage)
        {
            Throwable t = ((CorruptedMessage) message).getException();
            fHub.reportUnrecoverableException(t);
            message = new MessageUndeliverableMessage(null, destination, "Corrupted message", t);
        }
        DeliveryQueue queue = getDeliveryQueue(destination.getMailboxNumber());
        // No such mailbox: an ordinary message is bounced to its source address as undeliverable,
        // and a control message is dropped without reply.
        if (queue == null)
        {
            if (!(message instanceof AControlMessage))
            {
                fHub.routeMessage(new MessageUndeliverableMessage(message, destination, "Mailbox Unavailable", null), message.getSourceAddress());
            }
        }
        else if (message.getHubShouldDirectDeliver())
        {
            // Runs the handler on the arriving thread, ahead of anything already queued for that
            // mailbox.
            queue.fMailbox.handleMessage(message);
        }
        else
        {
            // Queued messages reach the mailbox one at a time in arrival order.
            queue.add(message);
        }
    }

    /**
     * Returns the address of the local mailbox the given address names, which
     * carries the mailbox's invocation handler, or the given address.
     */
    public Address getCanonicalAddress(Address address)
    {
        // Only addresses on this post office can be rewritten. Others come back unchanged, as does
        // a local address whose mailbox is closed.
        if (address.getPostOffice().equals(fSpecifier))
        {
            synchronized (fMailboxes)
            {
                Mailbox mailbox = (Mailbox) fMailboxes.get(Integer.valueOf(address.getMailboxNumber()));
                if (mailbox != null)
                {
                    return mailbox.getAddress();
                }
            }
        }
        return address;
    }

    /**
     * Returns a client of the registry service the hub knows of.
     */
    public IRegistryService getRegistry() throws ConnectionException
    {
        Address address = fHub.getRegistryAddress();
        synchronized (fRegistries)
        {
            // Created once per address under the lock, so concurrent callers share one client.
            IRegistryService registry = (IRegistryService) fRegistries.get(address);
            if (registry == null)
            {
                registry = (IRegistryService) MessageServiceFactory.getService(this, IRegistryService.class, address);
                fRegistries.put(address, registry);
            }
            return registry;
        }
    }

    public void addPostOfficeNotification(IPostOfficeNotification notification)
    {
        fNotifications.add(notification);
    }

    public void removePostOfficeNotification(IPostOfficeNotification notification)
    {
        fNotifications.remove(notification);
    }

    public void postOfficeAdded(PostOfficeSpecifier postOffice)
    {
        // Additions reach each listener at once on the calling thread, unlike removals.
        Object[] notifications = fNotifications.toArray();
        for (int i = 0; i < notifications.length; i++)
        {
            ((IPostOfficeNotification) notifications[i]).postOfficeAdded(postOffice);
        }
    }

    /**
     * Queues the removal on the delivery path; the listeners hear of it there.
     */
    public void postOfficeRemoved(PostOfficeSpecifier postOffice)
    {
        // After close, removals are ignored. Otherwise they reach listeners on a delivery thread,
        // in arrival order.
        if (!fClosed)
        {
            fNotificationQueue.add(new PostOfficeRemovedMessage(postOffice));
        }
    }

    /**
     * Closes the client mailbox once the proxy that uses it is garbage collected.
     */
    public void registerCloseOnWeakReference(Mailbox client, Object proxy)
    {
        Reference collected;
        synchronized (fProxyClients)
        {
            // Registering the reference with fCollectedProxies makes it appear there once the
            // proxy is collected. The map keeps the reference itself reachable.
            fProxyClients.put(new WeakReference(proxy, fCollectedProxies), client);
            // Each registration also drains proxies collected so far; no other code shown here
            // polls the queue.
            collected = fCollectedProxies.poll();
        }
        for (; collected != null; collected = fCollectedProxies.poll())
        {
            Mailbox collectedClient;
            synchronized (fProxyClients)
            {
                collectedClient = (Mailbox) fProxyClients.remove(collected);
            }
            // Each collected client is closed after its entry leaves the map, outside the lock.
            collectedClient.close();
        }
    }

    public void close()
    {
        synchronized (fMailboxes)
        {
            // The flag is checked and set under the mailbox lock, so only the first close goes on
            // to close mailboxes and leave the hub.
            if (fClosed)
            {
                return;
            }
            fClosed = true;
        }
        Object[] mailboxes;
        synchronized (fMailboxes)
        {
            // Copied under the lock, so the closes below work on a snapshot without holding it.
            mailboxes = fMailboxes.values().toArray();
        }
        for (int i = 0; i < mailboxes.length; i++)
        {
            try
            {
                ((Mailbox) mailboxes[i]).close();
            }
            catch (Throwable t)
            {
                // A failing mailbox is logged and the remaining ones still close.
                getFeedbackChannel().error(sModule, "Failed to close mailbox " + mailboxes[i] + " of " + fSpecifier, t);
            }
        }
        // The hub drops this post office after its mailboxes close. shutdown still runs delivery
        // tasks already accepted but refuses new ones.
        fHub.removePostOffice(this);
        fDeliveryThreads.shutdown();
    }

    public String toString()
    {
        return "PostOffice[" + fSpecifier + "]";
    }

    /**
     * The messages waiting for one mailbox (or, without a mailbox, the
     * post office removals waiting for the listeners), handed to the delivery
     * threads one at a time in arrival order.
     */
    private class DeliveryQueue implements Runnable
    {
        /**
         * Null for the post office removal queue.
         */
        private final Mailbox fMailbox;
        private final LinkedList fMessages = new LinkedList();
        /**
         * True from hand-off to the pool until run finds the queue empty, so at most one thread
         * drains a queue and its order holds.
         */
        private boolean fScheduled;

        DeliveryQueue(Mailbox mailbox)
        {
            fMailbox = mailbox;
        }

        void add(AMessage message)
        {
            synchronized (this)
            {
                fMessages.addLast(message);
                if (fScheduled)
                {
                    return;
                }
                fScheduled = true;
            }
            // Only the caller that set fScheduled submits, so a queue is never in the pool twice.
            fDeliveryThreads.execute(this);
        }

        public void run()
        {
            while (true)
            {
                AMessage message;
                synchronized (this)
                {
                    if (fMessages.isEmpty())
                    {
                        // Cleared under the same lock add uses, so a message added right after
                        // this return schedules a fresh run.
                        fScheduled = false;
                        return;
                    }
                    message = (AMessage) fMessages.removeFirst();
                }
                try
                {
                    if (fMailbox != null)
                    {
                        fMailbox.handleMessage(message);
                    }
                    else
                    {
                        // The queue without a mailbox only ever receives PostOfficeRemovedMessage,
                        // from postOfficeRemoved.
                        PostOfficeSpecifier removed = ((PostOfficeRemovedMessage) message).getPostOffice();
                        Object[] notifications = fNotifications.toArray();
                        for (int i = 0; i < notifications.length; i++)
                        {
                            ((IPostOfficeNotification) notifications[i]).postOfficeRemoved(removed);
                        }
                    }
                }
                catch (Throwable t)
                {
                    // A failing handler is logged and the loop moves to the next message, so the
                    // queue keeps draining.
                    getFeedbackChannel().error(sModule, "Failed to deliver " + message + " on " + fSpecifier, t);
                }
            }
        }
    }
}
