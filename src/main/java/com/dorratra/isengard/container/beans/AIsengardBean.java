package com.dorratra.isengard.container.beans;

import com.dorratra.isengard.IsengardException;
import com.dorratra.isengard.container.BeanActivationException;
import com.dorratra.isengard.container.BeanActivator;
import com.dorratra.isengard.container.IMessageServiceReference;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.InvalidIsengardInterface;
import com.dorratra.isengard.postoffice.IPostOfficeNotification;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.postoffice.PostOfficeSpecifier;
import com.dorratra.isengard.util.tree.EntryAlreadyExistsException;
import com.dorratra.isengard.util.tree.InvalidPathException;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

/**
 * Base class of the beans a bean container activates. The container calls
 * init, checkDependencies, start (which runs activate) and, when the bean
 * leaves, stop.
 */
public abstract class AIsengardBean implements IPostOfficeNotification
{
	/**
	 * Set by init. getPostOffice, getFeedbackChannel and createMessageService use it, so they
	 * throw NullPointerException before init runs.
	 */
	private BeanActivator fActivator;
	private Module fModule;

	public void init(BeanActivator activator, IsengardBeanDescriptor descriptor)
	{
		fActivator = activator;
		// Named after the concrete subclass, so each bean type gets its own module.
		fModule = new Module(getClass().getName());
	}

	/**
	 * Called before start; a bean whose dependencies are missing throws.
	 */
	public void checkDependencies() throws BeanActivationException
	{
	}

	/**
	 * An override that does not call super must call activate itself, or the bean never activates.
	 */
	public void start() throws IsengardException
	{
		activate();
	}

	public abstract void activate() throws IsengardException;

	public void stop()
	{
	}

	/**
	 * By default a bean accepts the data and returns null.
	 */
	public Object updateInstanceData(Object data) throws IsengardException
	{
		return null;
	}

	public PostOffice getPostOffice()
	{
		return fActivator.getPostOffice();
	}

	public IModuleFeedbackChannel getFeedbackChannel()
	{
		return fActivator.getFeedbackChannel();
	}

	public Module getModule()
	{
		return fModule;
	}

	/**
	 * Registers this bean as the handler of the given message service interface.
	 */
	public IMessageServiceReference createMessageService(Class interfaceClass, String[] allowedGroups)
		throws EntryAlreadyExistsException, InvalidPathException, InvalidIsengardInterface, ConnectionException
	{
		// The bean must have been through init, since this goes through the activator.
		return fActivator.createMessageService(interfaceClass, allowedGroups, false);
	}

	/**
	 * Empty defaults; subclasses override the notifications they need.
	 */
	public void postOfficeAdded(PostOfficeSpecifier specifier)
	{
	}

	public void postOfficeRemoved(PostOfficeSpecifier specifier)
	{
	}
}
