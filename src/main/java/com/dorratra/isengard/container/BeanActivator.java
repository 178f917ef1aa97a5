/*
 * Creates one bean from its descriptor, binds it to a post office, and records every bus resource
 * the bean opens so they can all be closed together. These resources are subscriptions, message
 * services, sinks, registry subscriptions, pipes and published streams. The constructor picks the
 * post office, then createBean loads the bean class through the hub's default class loader and
 * calls init with this activator. The container next calls activateBean, which checks dependencies
 * and interfaces, starts the bean, registers the services its descriptor declares and activates
 * the publisher. passivateBean stops the bean and closes everything recorded. StreamManager and
 * MessageServiceReference are handles the bean uses to reach this bookkeeping.
 */
package com.dorratra.isengard.container;

import com.dorratra.isengard.container.beans.AIsengardBean;
import com.dorratra.isengard.container.beans.IStreamNotification;
import com.dorratra.isengard.container.beans.IsengardBeanDescriptor;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.InvalidIsengardInterface;
import com.dorratra.isengard.messageprimitives.pipe.AAsyncMessagePipeEndpoint;
import com.dorratra.isengard.messageprimitives.pipe.IMessagePipeData;
import com.dorratra.isengard.messageprimitives.service.IMessageService;
import com.dorratra.isengard.messageprimitives.service.RegisteredMessageService;
import com.dorratra.isengard.messageprimitives.sink.ISinkNotification;
import com.dorratra.isengard.messageprimitives.sink.RegisteredMessageSink;
import com.dorratra.isengard.messageprimitives.stream.IMessageStream;
import com.dorratra.isengard.messageprimitives.stream.MessageStreamSubscriber;
import com.dorratra.isengard.messageprimitives.stream.RegisteredMessageStreamSubscriber;
import com.dorratra.isengard.messageprimitives.stream.StreamSpecifier;
import com.dorratra.isengard.ongoingquery.QuerySyntaxException;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.registry.RegistryEntry;
import com.dorratra.isengard.util.tree.EntryAlreadyExistsException;
import com.dorratra.isengard.util.tree.EntryNotFoundException;
import com.dorratra.isengard.util.tree.InvalidPathException;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/** 
 * Instantiates a bean from a bean descriptor 
 */
public class BeanActivator
{
    private static Module sModule = new Module("BeanActivator");
    
    public AIsengardBean getBean()
    {
        return fBean;
    }

    private String getBeanClass()
    {
        return fDescriptor.getBeanClassName();
    }

    /**
     * Returns the post office used by the bean.
     */
    public PostOffice getPostOffice()
    {
        return fPostOffice;
    }

    public IModuleFeedbackChannel getFeedbackChannel()
    {
        return fCore.getFeedbackChannel();
    }

    private ClassLoader getClassLoader()
    {
        return getPostOffice().getPostOfficeHub().getDefaultClassloader();
    }

    BeanContainerCore getCore()
    {
        return fCore;
    }

    IsengardBeanDescriptor getBeanDescriptor()
    {
        return fDescriptor;
    }

    /**
     * Any BeanActivationException from createBean propagates, so the container never receives a
     * half-built activator; startupOrder is later read by the container's comparator to decide
     * passivation order.
     */
    BeanActivator(BeanContainerCore core, int startupOrder, IsengardBeanDescriptor descriptor) throws BeanActivationException
    {
        fDescriptor = descriptor;
        fCore = core;
        fStartupOrder = startupOrder;
        final String postOfficeName = fDescriptor.getPostOfficeName();
        // A null post office name means the bean lives on the container's own post office;
        // otherwise the hub returns the named post office, creating it if needed.
        if (postOfficeName == null)
            fPostOffice = fCore.getPostOffice();
        else
            fPostOffice = fCore.getPostOffice().getPostOfficeHub().getOrCreatePostOffice(postOfficeName);
        fDynamicSubscriptions = new HashMap();
        fStaticSubscriptions = new HashMap();
        fMessageServices = new HashSet();
        fMessageSinks = new HashSet();
        fRegistrySubscriptions = new HashSet();
        fMessagePipes = new HashMap();
        // The publisher is bound to the post office chosen above, so streams created through
        // StreamManager are published there.
        fPublisher = new BeanPublisher(fPostOffice);
        
        // Runs last because init receives this activator and may immediately use the collections
        // and publisher initialised above.
        createBean();
    }

    /**
     * Creates and initializes the bean.
     */
    private void createBean() throws BeanActivationException
    {
        try
        {
            getFeedbackChannel().trace(sModule, "Activating bean:" + fDescriptor.getInstanceName());
            // The descriptor instantiates the bean class using the post office hub's default class
            // loader.
            Object preBean = fDescriptor.createBean(this.getClassLoader());
            
            // An explicit type check turns a wrong bean class into an InstantiationException,
            // which the catch below wraps with the descriptor, instead of a bare
            // ClassCastException.
            if (!(preBean instanceof AIsengardBean))
                throw new InstantiationException("Bean class not implementation of IsengardBean");
            else
            {
                fBean = (AIsengardBean) preBean;
                fBean.init(this, fDescriptor);
            }
        }
        catch (RuntimeException e)
        {
            // Runtime exceptions pass through unwrapped; only checked exceptions from creation or
            // init become a BeanActivationException naming the descriptor.
            throw e;
        }
        catch (Exception e)
        {
            throw new BeanActivationException(fDescriptor, e);
        }
    }

    public IBeanStreamManager getStreamManager()
    {
        // A fresh StreamManager is returned per call, but it holds no state and forwards
        // everything to this activator and its publisher, so all instances behave alike.
        return new StreamManager();
    }
    
    public AAsyncMessagePipeEndpoint createMessagePipe(Object key, Class endpointClass) throws InvalidIsengardInterface
    {
        // The bean itself is cast to IMessagePipeData, so this fails with ClassCastException for a
        // bean that does not implement it.
        AAsyncMessagePipeEndpoint pipe = new AAsyncMessagePipeEndpoint(fPostOffice, endpointClass, (IMessagePipeData) fBean);
        fMessagePipes.put(key, pipe);
        return pipe;
    }
    
    public void destroyMessagePipe(Object key)
    {
        // Removing an unknown key yields null, so unknown keys are silently ignored.
        AAsyncMessagePipeEndpoint pipe = (AAsyncMessagePipeEndpoint) fMessagePipes.remove(key);
        if (pipe != null)
            pipe.close();
    }

    public IMessageServiceReference createMessageService(Class interfaceClass, String serviceName, String[] allowedGroups, boolean grouped)
        throws EntryAlreadyExistsException, InvalidPathException, InvalidIsengardInterface, ConnectionException
    {
        // The service is added to fMessageServices only after registerService succeeds, so a
        // failed registration leaves nothing tracked; a null allowedGroups opens the service to
        // every group.
        RegisteredMessageService bms = new RegisteredMessageService(fPostOffice);
        if (allowedGroups == null)
            bms.allowAllGroupsToAccess();
        else
            bms.setGroupAccess(allowedGroups);
        bms.setGrouped(grouped);
        bms.registerService(interfaceClass, serviceName, (IMessageService) fBean);
        fMessageServices.add(bms);
        return new MessageServiceReference(bms);
    }
    
    public IMessageServiceReference createMessageService(Class interfaceClass, String[] allowedGroups, boolean grouped)
    throws EntryAlreadyExistsException, InvalidPathException, InvalidIsengardInterface, ConnectionException
    {
        // Delegates to the handler overload with the bean itself as handler, which requires the
        // bean to implement IMessageService.
        return createMessageService((IMessageService) fBean, interfaceClass, allowedGroups, grouped);
    }

    /**
     * Common path for registration-based services; tracking the service in fMessageServices lets
     * stopServicesAndSubscriptions close it and lets the returned reference unregister it
     * individually.
     */
    public IMessageServiceReference createMessageService(MessageServiceRegistration registration)
    throws EntryAlreadyExistsException, ConnectionException, InvalidIsengardInterface, InvalidPathException
    {
        RegisteredMessageService bms = new RegisteredMessageService(fPostOffice);
        bms.registerMessageService(registration);
        fMessageServices.add(bms);
        return new MessageServiceReference(bms);
    }
    
    public IMessageServiceReference createMessageService(IMessageService handler, Class interfaceClass, String[] allowedGroups, boolean grouped)
        throws EntryAlreadyExistsException, InvalidPathException, InvalidIsengardInterface, ConnectionException
    {
        return createMessageService(new MessageServiceRegistration(handler, interfaceClass, null, allowedGroups, grouped));
    }

    public void destroyMessageService(Class interfaceClass, String location) throws InvalidPathException, InvalidIsengardInterface, ConnectionException
    {
        // The name is derived the same way as for registration, then the tracked services are
        // scanned linearly; the first match is removed and closed, and no match is a silent no-op.
        String serviceName = RegisteredMessageService.getServiceName(interfaceClass, location);
        RegisteredMessageService service = null;
        for (Iterator it = fMessageServices.iterator(); it.hasNext();)
        {
            RegisteredMessageService s = ((RegisteredMessageService) it.next());
            if (s.getServiceInfo().getServiceName().equals(serviceName))
            {
                service = s;
                break;
            }
        }
        if (service != null)
        {
            fMessageServices.remove(service);
            service.close();
        }
    }

    /**
     * Unlike the overload below, the caller chooses the stream name and the notification target;
     * sinks are kept in fMessageSinks and closed only when services and subscriptions are stopped.
     */
    public void createMessageSink(String streamName, Class interfaceClass, String[] allowedGroups, ISinkNotification notifiable)
        throws EntryAlreadyExistsException, InvalidPathException, InvalidIsengardInterface, ConnectionException
    {
        RegisteredMessageSink bms = new RegisteredMessageSink(fPostOffice, interfaceClass, streamName, notifiable);
        if (allowedGroups == null)
            bms.allowAllGroupsToAccess();
        else
            bms.setGroupAccess(allowedGroups);
        fMessageSinks.add(bms);
    }

    public void createMessageSink(Class interfaceClass, String[] allowedGroups)
    throws EntryAlreadyExistsException, InvalidPathException, InvalidIsengardInterface, ConnectionException
    {
        // The bean itself is the notification target here, so it must implement ISinkNotification.
        RegisteredMessageSink bms = new RegisteredMessageSink(fPostOffice, interfaceClass, (ISinkNotification) fBean);
        if (allowedGroups == null)
            bms.allowAllGroupsToAccess();
        else
            bms.setGroupAccess(allowedGroups);
        fMessageSinks.add(bms);
    }
    
    public void createRegistrySubscription(String subscriptionName) throws QuerySyntaxException, ConnectionException
    {
        // The subscription is given this activator and is closed with the others in
        // stopServicesAndSubscriptions.
        fRegistrySubscriptions.add(new BeanStreamSubscription(fPostOffice, subscriptionName, this));
    }
    
    /**
     * Starts the bean and registers its message services.
     */
    void activateBean() throws BeanActivationException
    {
        // Dependency checking runs before anything is started or registered, so a failure here
        // leaves nothing to clean up.
        fBean.checkDependencies();
    	//preflight interface check
        MessageServiceRegistration[] messageServices = this.getBeanDescriptor().getMessageServices();
        // Preflight check: every interface declared in the descriptor must be implemented by the
        // bean, so a mismatch fails activation before start is ever called.
        for (int i = 0; i < messageServices.length; i++)
        {
            if (!messageServices[i].getInterfaceClass().isInstance(fBean))
                throw new BeanActivationException(fDescriptor, new ClassCastException(fBean.getClass().getName() + " does not implement " + messageServices[i].getInterfaceClass().getName()));
        }
        try
        {
            fBean.start();

            try
            {
                for (int i = 0; i < messageServices.length; i++)
                    createMessageService(messageServices[i]);
            }
            catch (Exception e)
            {
                // If a service registration fails after start, the bean is stopped first; errors
                // from stop are only logged so the original exception reaches the outer catch.
                try
                {
                    fBean.stop();
                }
                catch (Throwable t)
                {
                    getFeedbackChannel().error(t.toString());
                }
                throw e;
            }
        }
        catch (Exception t)
        {
        	// Closes whatever was opened before the failure, including services registered earlier
        	// in the loop; with three declared services where the second fails, the first is
        	// closed here.
        	stopServicesAndSubscriptions();
            throw new BeanActivationException(fDescriptor, t);
        }
        // The publisher is activated only after the bean started and all declared services
        // registered; every failure path exits before this.
        fPublisher.activate();
    }

    private void addSubscription(String streamName, boolean dynamicSource) throws QuerySyntaxException, EntryNotFoundException, ConnectionException
    {
        // Dynamic subscriptions are DynamicBeanSubscription objects in fDynamicSubscriptions, and
        // static ones are registered subscribers in fStaticSubscriptions; both are keyed by stream
        // name and both require the bean to implement IMessageStream.
        if (dynamicSource)
        {
            if (getFeedbackChannel().isTraceEnabled(sModule))
                getFeedbackChannel().trace(sModule, "Registering:" + getInstanceName() + " for " + streamName);
            DynamicBeanSubscription sub = new DynamicBeanSubscription(getPostOffice(), (IMessageStream) fBean, fBean, streamName);
            fDynamicSubscriptions.put(streamName, sub);
        }
        else
        {
            RegisteredMessageStreamSubscriber sub = new RegisteredMessageStreamSubscriber(fPostOffice);
            sub.subscribeTo(streamName, (IMessageStream) fBean);
            fStaticSubscriptions.put(streamName, sub);
        }
    }

    /**
     * Stored in the same static map as name-keyed subscriptions but keyed by the specifier object,
     * so that map holds both kinds of key.
     */
    public void addSubscription(StreamSpecifier spec) throws ConnectionException
    {
        MessageStreamSubscriber sub = new MessageStreamSubscriber(fPostOffice);
        sub.subscribeTo(spec.getStreamAddress(), (IMessageStream) fBean);
        fStaticSubscriptions.put(spec, sub);
    }

    public void removeSubscription(StreamSpecifier spec)
    {
        MessageStreamSubscriber sub = (MessageStreamSubscriber) fStaticSubscriptions.remove(spec);
        if (sub != null)
            sub.close();
    }


    /**
     * The static map is checked first and the dynamic map only when no static entry exists; if a
     * name is in both, one call removes the static subscription and a second call the dynamic one.
     */
    private void removeSubscription(String streamName)
    {
        RegisteredMessageStreamSubscriber sub = (RegisteredMessageStreamSubscriber) fStaticSubscriptions.remove(streamName);
        if (sub != null)
            sub.close();
        else
        {
            DynamicBeanSubscription dyn = (DynamicBeanSubscription) fDynamicSubscriptions.remove(streamName);
            if (dyn != null)
                dyn.close();
        }
    }

    String getInstanceName()
    {
        return fDescriptor.getInstanceName();
    }

    public void newStreamAvailable(StreamSpecifier address, RegistryEntry entry)
    {
        // Registry stream events are forwarded only to beans implementing IStreamNotification; for
        // other beans they are dropped.
        if (fBean instanceof IStreamNotification)
            ((IStreamNotification)fBean).streamAvailable(address, entry);
    }

    public void streamWentAway(StreamSpecifier address, RegistryEntry entry)
    {
        if (fBean instanceof IStreamNotification)
            ((IStreamNotification)fBean).streamWentAway(address, entry);
    }

    /**
     * Disassociates the bean from the bus.
     */
    void passivateBean()
    {
        boolean debug = getFeedbackChannel().isDebugEnabled(sModule);
        if (debug)
            getFeedbackChannel().debug(sModule, "passivating bean:" + getInstanceName());
        try
        {
            // Failures in stop are logged and never propagated, so the cleanup below always runs.
            fBean.stop();
        }
        catch (Throwable t)
        {
            getFeedbackChannel().error("Caught Exception while passivating bean " + fBean);
            getFeedbackChannel().verbose(t);
        }
        stopServicesAndSubscriptions();
        // After this getBean returns null.
        fBean = null;
    }

    /**
     * Closes resources in a fixed order: dynamic, static and registry subscriptions, then
     * services, sinks and pipes, and finally deactivates the publisher. Each collection is cleared
     * after closing, so a repeated call finds nothing left to close in them.
     */
    private void stopServicesAndSubscriptions()
    {
        boolean debug = getFeedbackChannel().isDebugEnabled(sModule);
        for (Iterator it = fDynamicSubscriptions.values().iterator(); it.hasNext();)
        {
            DynamicBeanSubscription sub = (DynamicBeanSubscription) it.next();
            sub.close();
        }
        fDynamicSubscriptions.clear();

        for (Iterator it = fStaticSubscriptions.values().iterator(); it.hasNext();)
        {
            MessageStreamSubscriber sub = (MessageStreamSubscriber) it.next();
            sub.close();
        }
        fStaticSubscriptions.clear();
        
        for (Iterator it = fRegistrySubscriptions.iterator(); it.hasNext();)
        {
            BeanStreamSubscription sub = (BeanStreamSubscription) it.next();
            sub.close();
        }
        fRegistrySubscriptions.clear();
        
        for (Iterator it = fMessageServices.iterator(); it.hasNext();)
        {
            RegisteredMessageService service = (RegisteredMessageService) it.next();
            if (debug)
                getFeedbackChannel().debug(sModule, "closing service: " + service.toString());
            service.close();
        }
        fMessageServices.clear();

        for (Iterator it = fMessageSinks.iterator(); it.hasNext();)
        {
            RegisteredMessageSink sink = (RegisteredMessageSink) it.next();
            if (debug)
                getFeedbackChannel().debug(sModule, "closing sink: " + sink.toString());
            sink.close();
        }
        fMessageSinks.clear();

        for (Iterator it = fMessagePipes.values().iterator(); it.hasNext();)
        {
            AAsyncMessagePipeEndpoint pipe = (AAsyncMessagePipeEndpoint) it.next();
            if (debug)
                getFeedbackChannel().debug(sModule, "closing pipe: " + pipe.toString());
            pipe.close();
        }
        fMessagePipes.clear();
        
        fPublisher.deactivate();
    }

	/**
	 * Shared state lives in the container core, so values set here are visible to every bean
	 * activated by the same container.
	 */
	public Object getSharedState(Object key)
	{
		return fCore.getSharedState(key);
	}
	
	public void setSharedState(Object key, Object value)
	{
		fCore.setSharedState(key, value);
	}
	
	public void receivePostOfficeNotification()
	{
		// Registers the bean itself, not this activator, for post office notifications.
		fPostOffice.addPostOfficeNotification(fBean);
	}
	
	//-----
    //references
    private PostOffice fPostOffice;
    /**
     * Set by createBean and cleared by passivateBean.
     */
    private AIsengardBean fBean;
    private final IsengardBeanDescriptor fDescriptor;
    private final BeanContainerCore fCore; //the bean container state from which I come
    private final BeanPublisher fPublisher;
    private final Map/*<String,DynamicBeanSubscription>*/ fDynamicSubscriptions; //dynamic subscriptions by stream name
    private final Map/*<String|StreamSpecifier,MessageStreamSubscriber>*/ fStaticSubscriptions; //registered data subscriptions by stream name or specifier
    private final Set/*<RegisteredMessageService>*/ fMessageServices;
    private final Set/*<RegisteredMessageSink>*/ fMessageSinks;
    private final Set/*<BeanStreamSubscription>*/ fRegistrySubscriptions;
    private final HashMap/*<Object,AAsyncMessagePipeEndpoint>*/ fMessagePipes;
        
    /**
     * Assigned by the container from an increasing counter; a larger value means the bean was
     * added later and is passivated earlier.
     */
    int fStartupOrder;
    
	/**
	 * Bean-facing view whose stream operations go to the shared publisher and whose subscription
	 * operations go to the enclosing activator's maps.
	 */
	private class StreamManager implements IBeanStreamManager
	{
        public int getSubscriptionCount()
        {
            return fPublisher.getSubscriptionCount();
        }
        
        public void addSubscription(String streamName, boolean dynamicSource) throws QuerySyntaxException, EntryNotFoundException, ConnectionException
        {
            BeanActivator.this.addSubscription(streamName, dynamicSource);
        }
        
        public void removeSubscription(String streamName)
        {
            BeanActivator.this.removeSubscription(streamName);
        }
        
        public void createStream(String name, Class streamInterface) throws EntryAlreadyExistsException, InvalidIsengardInterface, ConnectionException
        {
            fPublisher.createStream(name, streamInterface);
        }
        
        public void createStream(String name, Class streamInterface, Map props) throws EntryAlreadyExistsException, InvalidIsengardInterface, ConnectionException
        {
            fPublisher.createStream(name, streamInterface, props);
        }
        
        public void removeStream(String name)
        {
            fPublisher.removeStream(name);
        }
        
        public Object getPublisher()
        {
            return fPublisher.getPublisher();
        }

        public Object getPublisher(String name)
        {
            return fPublisher.getPublisher(name);
        }

        public void addSubscription(StreamSpecifier spec) throws ConnectionException
        {
            BeanActivator.this.addSubscription(spec);
        }
        
        public void removeSubscription(StreamSpecifier spec)
        {
            BeanActivator.this.removeSubscription(spec);
        }
	}
	
	/**
	 * Handle returned for each registered service; unregister drops it from the activator's
	 * tracked set so it is not closed a second time when the bean is passivated.
	 */
	private class MessageServiceReference implements IMessageServiceReference
	{
	    private RegisteredMessageService fRegisteredMessageService;
	    
	    public MessageServiceReference(RegisteredMessageService bms)
	    {
	        fRegisteredMessageService = bms;
	    }
	    
	    public void unregister()
	    {
            fMessageServices.remove(fRegisteredMessageService);
            fRegisteredMessageService.close();
	    }
	}
	
		public String toString()
		{
			return "BeanActivator[" + fDescriptor + "]";
		}
}
