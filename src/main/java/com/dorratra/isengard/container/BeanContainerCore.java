/*
 * Manages the beans of one container on one post office and registers itself as the container
 * control service under the container's name. addBean wraps a descriptor in a BeanActivator with
 * the next startup number, activates it and records it by instance name; updateBean and removeBean
 * look beans up by that name. passivate shuts the container down: it marks it inactive, passivates
 * the recorded beans newest first, then the initial beans the same way, and finally closes the
 * control service. A synchronized map offers beans informal shared values.
 */
package com.dorratra.isengard.container;

import com.dorratra.isengard.IsengardException;
import com.dorratra.isengard.IsengardStrings;
import com.dorratra.isengard.container.beans.IsengardBeanDescriptor;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.InvalidIsengardInterface;
import com.dorratra.isengard.messageprimitives.service.MessageServiceFactory;
import com.dorratra.isengard.messageprimitives.service.RegisteredMessageService;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.util.tree.EntryAlreadyExistsException;
import com.dorratra.isengard.util.tree.EntryNotFoundException;
import com.dorratra.isengard.util.tree.InvalidPathException;
import com.dorratra.util.exception.UnexpectedExceptionError;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.text.IStringLocalizer;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class implements the container.
 */
public class BeanContainerCore implements IContainerControlService
{
    private static Module sModule = new Module("BeanContainerCore");
    
    private final PostOffice fPostOffice; //this bus
    private final Map fBeans; //current beans in container, by instance name
    private final Set fInitialBeans; //list of initial beans in container
    private boolean fActive; //whether the container accepts new beans
    private final RegisteredMessageService fControlService;
    private int fOrder = 0; //startup order given to the next bean added to the container
    private HashMap fSharedState = new HashMap(); //collection of informal name/value pairs for sharing info between beans in a container
    private String fName;
    private IModuleFeedbackChannel fFeedback;
    
    /**
     * The control service is registered before fActive becomes true; an invalid interface cannot
     * arise for the fixed control interface, so it is rethrown as an unchecked error.
     */
    public BeanContainerCore(PostOffice postOffice, String name)
	    throws EntryAlreadyExistsException, InvalidPathException, ConnectionException
  	{
  	    fPostOffice = postOffice;
  	    fFeedback = postOffice.getFeedbackChannel();
  	    fName = name;
  		fBeans = new HashMap();
  		fInitialBeans = new HashSet();
	    try
	    {
	        fControlService = new RegisteredMessageService(fPostOffice);
	        fControlService.registerService(BeanContainerCore.getControlServiceClass(), name, this);
	    }
	    catch (InvalidIsengardInterface e)
	    {
	        throw new UnexpectedExceptionError(e);
	    }
  		fActive = true;
  	    if (getFeedbackChannel().isDebugEnabled(sModule))
  	    {
  	        IStringLocalizer localizer = IsengardStrings.getInstance(getFeedbackChannel()).getStringLocalizer();
  	        getFeedbackChannel().debug(sModule, localizer.getFormattedLocalizedString("BEAN_CONTAINER_CORE_ACTIVATION", name));
  	    }
  	}
    
    /**
     * Returns a client proxy for the control service registered by a container with this name on
     * the given post office.
     */
    public static IContainerControlService getContainerControlService(PostOffice po, String containerName)
    throws ConnectionException
    {
        return (IContainerControlService) MessageServiceFactory.getInterface(po, BeanContainerCore.getControlServiceClass(), containerName);
    }

    static Class controlServiceClass;
    /**
     * The class is loaded once by name and cached in a static field; if it cannot be found a
     * NoClassDefFoundError is thrown.
     */
    private static Class getControlServiceClass()
    {
        if (controlServiceClass == null)
        {
            try
            { 
                controlServiceClass = Class.forName("com.dorratra.isengard.container.IContainerControlService");
            }
            catch (ClassNotFoundException e)
            {
                throw new NoClassDefFoundError(e.getMessage());
            }
        }
        return controlServiceClass;
    }
    
    synchronized public boolean isActive()
    {
        return fActive;
    }
    
    /**
     * Passivates the beans in the container in reverse startup order, then the
     * initial beans, and closes the control service.
     */
    public void passivate()
    {
        // The bean list is snapshotted and the map cleared under the lock, while passivation runs
        // outside it; once fActive is false, addBean rejects new beans.
        List beans;
        synchronized(this)
        {
            fActive = false;
            beans = new LinkedList(fBeans.values());
            fBeans.clear();
        }
        // The comparator sorts by descending startup order, so beans added with orders 0, 1, 2 are
        // passivated as 2, 1, 0.
        Collections.sort(beans, new BeanActivatorComparator());
        Iterator it = beans.iterator();
        while (it.hasNext())
        {
            BeanActivator activator = (BeanActivator) it.next();            
            activator.passivateBean();
        }
        beans.clear();
        beans.addAll(fInitialBeans);
        Collections.sort(beans, new BeanActivatorComparator());
        it = beans.iterator();
        while (it.hasNext())
        {
            BeanActivator activator = (BeanActivator) it.next();            
            activator.passivateBean();
        }
        fInitialBeans.clear();
        beans.clear();
        fControlService.close();
    	fActive = false;
    }
    
    /**
     * Disassociates the bean from the postOffice.
     */
    private void passivateBean(String beanName)
    {
        BeanActivator activator = (BeanActivator) fBeans.get(beanName);
        if (activator != null)
            activator.passivateBean();
    }
    
    /**
     * fOrder is incremented even when activation fails, and the bean is recorded only after
     * activateBean succeeds, so a failed bean is never tracked.
     */
    synchronized public void addBean(IsengardBeanDescriptor bean) throws BeanActivationException
    {
        if (!fActive)
            throw new BeanActivationException("Container Closed");
    	BeanActivator activator = new BeanActivator(this, fOrder++, bean);
    	activator.activateBean();
    	fBeans.put(bean.getInstanceName(), activator);
    }

    /**
     * An unknown instance name becomes an EntryNotFoundException, which is wrapped like any other
     * IsengardException into a BeanUpdateException; otherwise the bean's own result is returned.
     */
    synchronized public Object updateBean(IsengardBeanDescriptor bean, Object data) throws BeanUpdateException
    {
    	try
    	{
        	BeanActivator activator = (BeanActivator) fBeans.get(bean.getInstanceName());
        	if (activator == null)
        	    throw new EntryNotFoundException(bean.getInstanceName());
        	return activator.getBean().updateInstanceData(data);
    	}
    	catch (IsengardException e)
    	{
    	    throw new BeanUpdateException(e);
    	}
    }

    /**
     * Passivates and then removes the named bean; an unknown name does nothing.
     */
    synchronized public void removeBean(IsengardBeanDescriptor bean)
    {
        String beanName = bean.getInstanceName();
        passivateBean(beanName);
    	fBeans.remove(beanName);
    }
    
	public PostOffice getPostOffice()
	{
	    return fPostOffice;
	}

	public IModuleFeedbackChannel getFeedbackChannel()
	{
	    return fFeedback;
	}
	
	public void shutdownContainer()
	{
		passivate();
	}
	
	private static class BeanActivatorComparator implements Comparator
	{
	    public int compare(Object o1, Object o2)
	    {
	        BeanActivator bean1 = (BeanActivator) o1;
	        BeanActivator bean2 = (BeanActivator) o2;
	        // For bean2 with order 3 and bean1 with order 1 this returns 2, placing bean2 first;
	        // subtraction is safe because orders are small non-negative counters.
	        return bean2.fStartupOrder - bean1.fStartupOrder;
	    }
	}

	/**
	 * Shared state is guarded by this container's lock, so reads and writes from different beans
	 * do not interleave.
	 */
	synchronized public Object getSharedState(Object key)
	{
		return fSharedState.get(key);
	}

	synchronized public void setSharedState(Object key, Object value)
	{
		fSharedState.put(key, value);
	}
	
	public String getName()
	{
		return fName;
	}
}
