/*
 * Tests registered message services across the two client hubs of ATwoClientHubTest. A greeter is
 * registered through post office fA with group access and registry properties, and fB finds it by
 * interface or by name through MessageServiceFactory. Given a null name, the greeter blocks on the
 * fRelease latch, which lets a test force a call timeout. The @After method counts the latch down,
 * so a greeter still waiting is released once its test ends. Further tests cover a missing
 * service, a refused group, properties written to the registry, and which address a client picks.
 */
package com.dorratra.isengard.messageprimitives.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dorratra.isengard.ATwoClientHubTest;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.TimeoutConnectionException;
import com.dorratra.isengard.postoffice.Address;
import com.dorratra.isengard.postoffice.PostOfficeSpecifier;
import com.dorratra.isengard.registry.RegistryEntry;
import com.dorratra.isengard.util.tree.DirectoryPath;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * Services registered on hub A, used from hub B.
 */
public class RegisteredMessageServiceTest extends ATwoClientHubTest
{
	public interface IGreeter extends IMessageService
	{
		public static final int kInterfaceVersion = 1;

		/** Greets the name; without a name, waits to be released first. */
		String greet(String name) throws ConnectionException;
	}

	/**
	 * One count: until release() runs after the test, greet(null) waits up to 10 seconds.
	 */
	private final CountDownLatch fRelease = new CountDownLatch(1);

	public RegisteredMessageServiceTest()
	{
		super("Agent");
	}

	@After
	public void release()
	{
		fRelease.countDown();
	}

	/**
	 * Registers a greeter on fA; groups limit who may call it, as the Admin case shows, and name
	 * may be null, as three tests pass it.
	 */
	private RegisteredMessageService register(String[] groups, String name, Map properties) throws Exception
	{
		RegisteredMessageService service = new RegisteredMessageService(fA);
		service.setGroupAccess(groups);
		service.setProperties(properties);
		service.registerService(IGreeter.class, name, new IGreeter()
		{
			public String greet(String name) throws ConnectionException
			{
				try
				{
					// Only a null name waits; if the latch is not counted down within 10 seconds
					// the call fails with ConnectionException instead of returning.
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
		// With group "*", the service can be called from fB.
		register(new String[] { "*" }, null, Collections.EMPTY_MAP);
		assertEquals("hello world", ((IGreeter) MessageServiceFactory.getService(fB, IGreeter.class)).greet("world"));

		// The 200L form of getService is expected to time out, because greet(null) blocks until
		// release or 10 seconds.
		try
		{
			((IGreeter) MessageServiceFactory.getService(fB, IGreeter.class, 200L)).greet(null);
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
			// Nothing is registered yet, so a lookup by interface fails with
			// ServiceNotFoundException.
			MessageServiceFactory.getService(fB, IGreeter.class);
			fail();
		}
		catch (ServiceNotFoundException e)
		{
			assertEquals("The message service path is not valid", e.getMessage());
		}

		register(new String[] { "Admin" }, "admin", Collections.EMPTY_MAP);
		try
		{
			// The service named admin is open only to the group Admin, which fB's caller does not
			// hold here.
			MessageServiceFactory.getInterface(fB, IGreeter.class, "admin");
			fail();
		}
		catch (IllegalServiceAccessException e)
		{
		}
	}

	@Test
	public void aServiceIsRegisteredWithItsPropertiesAndTellsItsInterface() throws Exception
	{
		// The properties given at registration land in the registry entry at the service name, so
		// fB reads Owner=test through its own registry.
		MessageServiceInfo info = register(new String[] { "*" }, null, Collections.singletonMap("Owner", "test")).getServiceInfo();
		assertEquals(IGreeter.class, info.getServiceClass());
		assertEquals("test", fB.getRegistry().getEntry(new DirectoryPath(info.getServiceName())).getProperty("Owner"));
	}

	@Test
	public void aRegisteredServiceClientOnAnAgentHubPrefersTheServiceInItsOwnPostOffice() throws Exception
	{
		Address own = register(new String[] { "*" }, null, Collections.EMPTY_MAP).getAddress();
		// The client lives in fA, the same post office as the service, and its proxy reaches the
		// service through the registry.
		RegisteredMessageServiceClient client = new RegisteredMessageServiceClient(fA, IGreeter.class, null);
		assertEquals("hello world", ((IGreeter) client.proxyInterface()).greet("world"));

		// an entry whose first address is in the client's own post office, and another in the same hub
		RegistryEntry entry;
		// getAddresses may hand back addresses in an order other than insertion, so mailbox is
		// bumped for each new entry until own comes first; the other address is post office Other
		// on hub A.
		int mailbox = 0;
		do
		{
			entry = new RegistryEntry();
			entry.addAddress(own);
			entry.addAddress(new Address(new PostOfficeSpecifier(fHubA.getHubName(), "Other"), ++mailbox));
		}
		while (entry.getAddresses().iterator().next() != own);
		// selectAddress must return own, the address in the client's own post office.
		assertEquals(own, client.selectAddress(entry));
	}
}
