/*
 * Drives a BeanContainerCore on hub fA through its control service, reached from hub fB, and
 * through the catalog bean placed in the same container. GreeterBean records each lifecycle call
 * in sLifecycle, so tests can assert the order in which the container initializes, checks,
 * activates and stops beans, and it serves IGreeter so a lookup shows whether the bean's service
 * is reachable. setUp clears the shared queue and builds a new container before each test.
 */
package com.dorratra.isengard.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dorratra.isengard.ATwoClientHubTest;
import com.dorratra.isengard.catalog.server.CatalogBean;
import com.dorratra.isengard.catalog.server.CatalogException;
import com.dorratra.isengard.catalog.server.ICatalogService;
import com.dorratra.isengard.container.beans.AIsengardBean;
import com.dorratra.isengard.container.beans.IsengardBeanDescriptor;
import com.dorratra.isengard.messageprimitives.service.MessageServiceFactory;
import com.dorratra.isengard.messageprimitives.service.RegisteredMessageServiceTest.IGreeter;
import com.dorratra.isengard.messageprimitives.service.ServiceNotFoundException;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Before;
import org.junit.Test;

/**
 * The bean container and the catalog on client hub A of the stand-in server, used from client hub B. The hubs
 * log in as "ServerPeer": a container's control service enters the registry without access groups, and such
 * addresses admit only hubs whose names start with "Server" (AAsyncMessageServiceClient.checkPermissions).
 */
public class BeanContainerTest extends ATwoClientHubTest
{
	/** What the container did to the beans, in order. */
	static final BlockingQueue sLifecycle = new LinkedBlockingQueue();

	/**
	 * Implements IGreeter, the interface listed in its descriptor, so the container has a service
	 * to expose; each lifecycle hook only appends its name to sLifecycle, and init also calls the
	 * base class first.
	 */
	public static class GreeterBean extends AIsengardBean implements IGreeter
	{
		public void init(BeanActivator activator, IsengardBeanDescriptor descriptor)
		{
			super.init(activator, descriptor);
			sLifecycle.add("init");
		}

		public void checkDependencies()
		{
			sLifecycle.add("checkDependencies");
		}

		public void activate()
		{
			sLifecycle.add("activate");
		}

		public void stop()
		{
			sLifecycle.add("stop");
		}

		/**
		 * Returns a string built from the data, so the result of control.updateBean shows the
		 * value went through this bean.
		 */
		public Object updateInstanceData(Object data)
		{
			return "updated with " + data;
		}

		public String greet(String name)
		{
			return "hello " + name;
		}
	}

	private BeanContainerCore fContainer;

	public BeanContainerTest()
	{
		super("ServerPeer");
	}

	@Before
	public void setUp() throws Exception
	{
		// sLifecycle is static and shared by all tests, so it is cleared first to keep earlier
		// entries out of the poll and index checks.
		sLifecycle.clear();
		// The container is created under ICatalogService.kControllerContainerName, and the tests
		// reach it as "controller".
		fContainer = new BeanContainerCore(fA, ICatalogService.kControllerContainerName);
	}

	@Test
	public void aBeanIsActivatedUpdatedAndRemovedThroughTheContainersControlService() throws Exception
	{
		IsengardBeanDescriptor greeter = new IsengardBeanDescriptor("/greeter", "controller", null, GreeterBean.class.getName(), new Class[] { IGreeter.class });
		IContainerControlService control = BeanContainerCore.getContainerControlService(fB, "controller");
		control.addBean(greeter);
		// poll returns null on an empty queue, so a missing step shows up as "null" in the joined
		// string; the three calls must arrive in exactly this order.
		assertEquals("init checkDependencies activate", sLifecycle.poll() + " " + sLifecycle.poll() + " " + sLifecycle.poll());
		// The lookup from hub fB finds the greeter, showing that activation made IGreeter
		// reachable.
		assertEquals("hello bean", ((IGreeter) MessageServiceFactory.getService(fB, IGreeter.class)).greet("bean"));
		assertEquals("updated with data", control.updateBean(greeter, "data"));

		control.removeBean(greeter);
		assertEquals("stop", sLifecycle.poll());
		try
		{
			// After removal, stop has run and looking up IGreeter must throw
			// ServiceNotFoundException.
			MessageServiceFactory.getService(fB, IGreeter.class);
			fail();
		}
		catch (ServiceNotFoundException e)
		{
		}

		try
		{
			// String is not an AIsengardBean, so adding it must fail with BeanActivationException.
			control.addBean(new IsengardBeanDescriptor("/plain", "controller", null, String.class.getName(), new Class[0]));
			fail();
		}
		catch (BeanActivationException e)
		{
		}

		control.addBean(greeter);
		// The greeter is added again so passivate has a live bean to stop; clearing drops the
		// entries of this add so the next poll sees stop.
		sLifecycle.clear();
		fContainer.passivate();
		assertEquals("stop", sLifecycle.poll());
		try
		{
			// Once passivated, the container rejects new beans with the message "Container
			// Closed", even through its own addBean.
			fContainer.addBean(greeter);
			fail();
		}
		catch (BeanActivationException e)
		{
			assertEquals("Container Closed", e.getMessage());
		}
	}

	@Test
	public void theCatalogActivatesFindsAndRemovesBeansInItsContainer() throws Exception
	{
		// The catalog is itself a bean, and getInitialBeanDescriptor places it in the "controller"
		// container.
		fContainer.addBean(IsengardBeanDescriptor.getInitialBeanDescriptor("controller", CatalogBean.class));
		ICatalogService catalog = CatalogBean.getCatalogService(fB);

		catalog.addClassBean(GreeterBean.class);
		// toArray does not remove entries, so index 2 is the greeter's activate, after init and
		// checkDependencies.
		assertEquals("activate", sLifecycle.toArray()[2]);
		IsengardBeanDescriptor[] found = catalog.query("/controller");
		assertEquals(1, found.length);
		assertEquals(GreeterBean.class.getName(), found[0].getBeanClassName());
		try
		{
			// Adding the same class a second time must throw CatalogException.
			catalog.addClassBean(GreeterBean.class);
			fail();
		}
		catch (CatalogException e)
		{
		}

		catalog.removeBean(found[0].getInstanceName());
		// Index 3 is the stop appended after the three start entries; a query under "/controller"
		// then finds nothing.
		assertEquals("stop", sLifecycle.toArray()[3]);
		assertEquals(0, catalog.query("/controller").length);
	}
}
