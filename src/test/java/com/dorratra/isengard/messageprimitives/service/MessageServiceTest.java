/*
 * Tests the message service layer on one in-process hub. A Calculator is published behind
 * ICalculator from a Provider post office, and a Consumer post office calls it through a proxy; a
 * thrown IsengardException comes back with its message. It also checks that initialize refuses an
 * interface whose methods lack ConnectionException. Last, MethodCallUtilities.callInterface runs a
 * call marked with a newer interface version through an IVersionedInterface handler, while a bare
 * implementation gets an IsengardError. JUnit builds a new instance for each test, so each test
 * gets a fresh hub, closed in tearDown.
 */
package com.dorratra.isengard.messageprimitives.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dorratra.isengard.HubTestSupport;
import com.dorratra.isengard.IsengardError;
import com.dorratra.isengard.IsengardException;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.IVersionedInterface;
import com.dorratra.isengard.messageprimitives.InvalidIsengardInterface;
import com.dorratra.isengard.messageprimitives.MethodCallMessage;
import com.dorratra.isengard.messageprimitives.MethodCallUtilities;
import com.dorratra.isengard.postoffice.Address;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.postoffice.PostOfficeHub;
import com.dorratra.isengard.postofficehub.link.v1.IsengardObjectInputStream;
import com.dorratra.isengard.postofficehub.link.v1.IsengardObjectOutputStream;
import com.dorratra.isengard.util.SerializationUtils;
import com.dorratra.util.io.NonSyncByteArrayInputStream;
import com.dorratra.util.io.NonSyncByteArrayOutputStream;

import org.junit.After;
import org.junit.Test;

public class MessageServiceTest
{
	public interface ICalculator extends IMessageService
	{
		/**
		 * Version 1 here, while calls built by receivedCall carry version 2, so they come from a
		 * caller newer than this side.
		 */
		public static final int kInterfaceVersion = 1;

		/**
		 * Declares ConnectionException next to IsengardException; INotAnIsengardInterface, which
		 * declares neither, is what initialize refuses.
		 */
		int divide(int dividend, int divisor) throws ConnectionException, IsengardException;
	}

	/**
	 * Same divide as ICalculator but with no throws clause, used only to be refused by initialize.
	 */
	public interface INotAnIsengardInterface extends IMessageService
	{
		int divide(int dividend, int divisor);
	}

	private static class Calculator implements ICalculator
	{
		public int divide(int dividend, int divisor) throws IsengardException
		{
			// The tests compare this exact message after it has crossed the proxy or
			// callInterface.
			if (divisor == 0)
			{
				throw new IsengardException("division by zero");
			}
			// Integer division truncates, so 7 / 2 gives the 3 the tests expect.
			return dividend / divisor;
		}
	}

	private final PostOfficeHub fHub = HubTestSupport.newHub("TestHub");

	@After
	public void tearDown()
	{
		fHub.close();
	}

	@Test
	public void aServiceIsCalledThroughItsProxyFromAnotherPostOffice() throws Exception
	{
		// allowAllGroupsToAccess opens the service to any caller, and the address passed through
		// HubTestSupport.received is the one the consumer calls.
		MessageService service = new MessageService(fHub.getOrCreatePostOffice("Provider"));
		service.initialize(ICalculator.class, new Calculator());
		service.allowAllGroupsToAccess();
		Address address = HubTestSupport.received(service.getAddress());

		PostOffice consumer = fHub.getOrCreatePostOffice("Consumer");
		// getService with an explicit address returns a proxy; each divide goes to the Provider
		// post office and back.
		ICalculator calculator = (ICalculator) MessageServiceFactory.getService(consumer, ICalculator.class, address);
		assertEquals(3, calculator.divide(7, 2));
		try
		{
			// The remote failure must reach the caller as an IsengardException with the original
			// message, not as a ConnectionException.
			calculator.divide(1, 0);
			fail();
		}
		catch (IsengardException e)
		{
			assertEquals("division by zero", e.getMessage());
		}
	}

	@Test(expected = InvalidIsengardInterface.class)
	public void anInterfaceWhoseMethodsDoNotThrowConnectionExceptionIsRefused() throws Exception
	{
		// A null implementation is enough, since the test passes only if InvalidIsengardInterface
		// is thrown.
		new MessageService(fHub.getOrCreatePostOffice("Provider")).initialize(INotAnIsengardInterface.class, null);
	}

	@Test
	public void aCallOfAnUnknownInterfaceVersionReachesTheOldVersionHandlerAsACurrentCallWould() throws Throwable
	{
		// The handler ignores the version asked for and serves a current Calculator, so a
		// version-2 call gives what a version-1 call would.
		IVersionedInterface handler = aVersion -> new Calculator();
		assertEquals(3, MethodCallUtilities.callInterface(handler, receivedCall(7, 2)));
		try
		{
			MethodCallUtilities.callInterface(handler, receivedCall(1, 0));
			fail();
		}
		catch (IsengardException e)
		{
			assertEquals("division by zero", e.getMessage());
		}
		try
		{
			// Given a plain Calculator instead of an IVersionedInterface, the same version-2 call
			// is not served and fails with an IsengardError naming the method.
			MethodCallUtilities.callInterface(new Calculator(), receivedCall(7, 2));
			fail();
		}
		catch (IsengardError e)
		{
			assertEquals("Error while invoking method divide", e.getMessage());
		}
	}

	/** A call of divide as a hub reads it from a caller whose ICalculator is of version 2, which this side's does not reach. */
	private static MethodCallMessage receivedCall(int dividend, int divisor) throws Exception
	{
		// Writes the message through an IsengardObjectOutputStream and reads it back, so the call
		// is the deserialized form a hub would hand over.
		NonSyncByteArrayOutputStream bytes = new NonSyncByteArrayOutputStream();
		IsengardObjectOutputStream out = new IsengardObjectOutputStream(bytes, 2, SerializationUtils.kKeyedClassLoader, HubTestSupport.kFeedback);
		out.writeObject(new MethodCallMessage(ICalculator.class.getMethod("divide", int.class, int.class), 2, new Object[] { dividend, divisor }));
		out.flush();
		MethodCallMessage call = (MethodCallMessage) new IsengardObjectInputStream(SerializationUtils.kKeyedClassLoader, new NonSyncByteArrayInputStream(bytes.toByteArray()), HubTestSupport.kFeedback).readObject();
		// toString lists method, version and arguments; for 7 and 2 it ends in {divide, v2, [7,
		// 2]}.
		assertEquals(MethodCallMessage.class.getName() + ": {divide, v2, [" + dividend + ", " + divisor + "]}", call.toString());
		return call;
	}
}
