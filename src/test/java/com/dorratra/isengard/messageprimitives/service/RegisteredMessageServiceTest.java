package com.dorratra.isengard.messageprimitives.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dorratra.isengard.HubTestSupport;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.TimeoutConnectionException;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.postoffice.PostOfficeHub;
import com.dorratra.isengard.postoffice.StandInServerHub;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RegisteredMessageServiceTest
{
	public interface IGreeter extends IMessageService
	{
		public static final int kInterfaceVersion = 1;

		/** Greets the name; without a name, waits to be released first. */
		String greet(String name) throws ConnectionException;
	}

	private final CountDownLatch fRelease = new CountDownLatch(1);
	private final StandInServerHub fServer = HubTestSupport.newServer("Agent");
	private final PostOfficeHub fProviderHub = HubTestSupport.newClientHub();
	private final PostOfficeHub fConsumerHub = HubTestSupport.newClientHub();
	private PostOffice fProvider;
	private PostOffice fConsumer;

	@Before
	public void setUp() throws Exception
	{
		int port = fServer.listen(0, true);
		fProvider = HubTestSupport.connect(fProviderHub, port).getOrCreatePostOffice("Provider");
		fConsumer = HubTestSupport.connect(fConsumerHub, port).getOrCreatePostOffice("Consumer");
	}

	@After
	public void tearDown()
	{
		fRelease.countDown();
		fConsumerHub.close();
		fProviderHub.close();
		fServer.close();
	}

	private RegisteredMessageService register(String[] groups, String name) throws Exception
	{
		RegisteredMessageService service = new RegisteredMessageService(fProvider);
		service.setGroupAccess(groups);
		service.registerService(IGreeter.class, name, new IGreeter()
		{
			public String greet(String name) throws ConnectionException
			{
				try
				{
					if (name == null && !fRelease.await(10, TimeUnit.SECONDS))
					{
						throw new ConnectionException("not released");
					}
				}
				catch (InterruptedException e)
				{
					throw new ConnectionException(e);
				}
				return "hello " + name;
			}
		});
		return service;
	}

	@Test
	public void aServiceRegisteredOnOneClientIsCalledFromAnother() throws Exception
	{
		register(new String[] { "*" }, null);
		assertEquals("hello world", ((IGreeter) MessageServiceFactory.getService(fConsumer, IGreeter.class)).greet("world"));

		try
		{
			((IGreeter) MessageServiceFactory.getService(fConsumer, IGreeter.class, 200L)).greet(null);
			fail();
		}
		catch (TimeoutConnectionException e)
		{
		}
	}

	@Test
	public void aMissingServiceAndAForeignGroupAreRefused() throws Exception
	{
		try
		{
			MessageServiceFactory.getService(fConsumer, IGreeter.class);
			fail();
		}
		catch (ServiceNotFoundException e)
		{
			assertEquals("The message service path is not valid", e.getMessage());
		}

		register(new String[] { "Admin" }, "admin");
		try
		{
			MessageServiceFactory.getInterface(fConsumer, IGreeter.class, "admin");
			fail();
		}
		catch (IllegalServiceAccessException e)
		{
		}
	}
}
