package com.dorratra.isengard.container.beans;

import com.dorratra.isengard.container.MessageServiceRegistration;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

import java.io.Serializable;

/**
 * Describes a bean to activate in a bean container: its instance name, the
 * container and post office it lives on, its class and the message service
 * interfaces it is registered under once started.
 */
public class IsengardBeanDescriptor implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String fInstanceName;
	private final String fContainerName;
	private final String fPostOfficeName;
	private final String fBeanClassName;
	/**
	 * Stored as given, not copied; getMessageServices makes one registration per element.
	 */
	private final Class[] fServiceInterfaces;
	/**
	 * Not serialized: after deserialization it is null until createBean runs again, and
	 * getMessageServices then registers a null handler.
	 */
	private transient Object fBean;

	/**
	 * @param postOfficeName the post office of the bean, null for the container's
	 */
	public IsengardBeanDescriptor(String instanceName, String containerName, String postOfficeName, String beanClassName, Class[] serviceInterfaces)
	{
		fInstanceName = instanceName;
		fContainerName = containerName;
		fPostOfficeName = postOfficeName;
		fBeanClassName = beanClassName;
		fServiceInterfaces = serviceInterfaces;
	}

	/**
	 * A bean of the class with no message services, named /containerName/className.
	 */
	public static IsengardBeanDescriptor getInitialBeanDescriptor(String containerName, Class beanClass)
	{
		// For example, container c1 and class a.B give instance name /c1/a.B.
		return new IsengardBeanDescriptor("/" + containerName + "/" + beanClass.getName(), containerName, null, beanClass.getName(), new Class[0]);
	}

	public String getInstanceName()
	{
		return fInstanceName;
	}

	public String getContainerName()
	{
		return fContainerName;
	}

	public String getPostOfficeName()
	{
		return fPostOfficeName;
	}

	public String getBeanClassName()
	{
		return fBeanClassName;
	}

	public Object createBean(ClassLoader loader) throws Exception
	{
		// initialize is true, so static initializers run here. newInstance needs an accessible
		// no-arg constructor. The bean is kept for getMessageServices.
		fBean = Class.forName(fBeanClassName, true, loader).newInstance();
		return fBean;
	}

	/**
	 * The message services of the bean last created, with the bean as their handler.
	 */
	public MessageServiceRegistration[] getMessageServices()
	{
		// A bean that is not an IMessageService, or no bean created yet, gives a null handler. No
		// interfaces give an empty array.
		IMessageService handler = fBean instanceof IMessageService ? (IMessageService) fBean : null;
		MessageServiceRegistration[] registrations = new MessageServiceRegistration[fServiceInterfaces.length];
		for (int i = 0; i < registrations.length; i++)
		{
			registrations[i] = new MessageServiceRegistration(handler, fServiceInterfaces[i], null, null, false);
		}
		return registrations;
	}

	public String toString()
	{
		return "IsengardBeanDescriptor[" + fInstanceName + ", " + fBeanClassName + " in " + fContainerName + "]";
	}
}
