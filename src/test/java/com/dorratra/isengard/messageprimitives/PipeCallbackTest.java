/*
 * Checks the message pipe and callback primitives on one hub, with post offices as the two ends. A
 * pipe reader receives what a writer publishes through IWriter, in order, and keeps reporting end
 * of file once the writer has closed and the data is drained. A Callback made on the caller's post
 * office is passed as a service argument and turned back into an INotify proxy by
 * CallbackConnector on the provider's side, and CallbackCloseConnector closes it. The last test
 * serializes a callback and shows it cannot be connected once its post office is gone.
 */
package com.dorratra.isengard.messageprimitives;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorratra.isengard.HubTestSupport;
import com.dorratra.isengard.messageprimitives.callback.Callback;
import com.dorratra.isengard.messageprimitives.callback.CallbackCloseConnector;
import com.dorratra.isengard.messageprimitives.callback.CallbackConnector;
import com.dorratra.isengard.messageprimitives.callback.ICallback;
import com.dorratra.isengard.messageprimitives.pipe.AAsyncMessagePipeEndpoint;
import com.dorratra.isengard.messageprimitives.pipe.EndpointNotFoundException;
import com.dorratra.isengard.messageprimitives.pipe.IMessagePipeData;
import com.dorratra.isengard.messageprimitives.pipe.MessagePipeEndpoint;
import com.dorratra.isengard.messageprimitives.service.IMessageService;
import com.dorratra.isengard.messageprimitives.service.MessageService;
import com.dorratra.isengard.messageprimitives.service.MessageServiceFactory;
import com.dorratra.isengard.postoffice.Address;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.postoffice.PostOfficeHub;
import com.dorratra.isengard.util.SerializationUtils;

import java.io.EOFException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class PipeCallbackTest
{
	/**
	 * The pipe's data interface: each write on the writer's publisher reaches the reader as one
	 * pipe datum whose getParams holds the call's arguments.
	 */
	public interface IWriter extends IMessagePipeData
	{
		public static final int kInterfaceVersion = 1;

		void write(String text) throws ConnectionException;
	}

	/**
	 * The interface the provider calls back through once it has connected the caller's Callback.
	 */
	public interface INotify extends ICallback
	{
		public static final int kInterfaceVersion = 1;

		void notified(String what) throws ConnectionException;
	}

	/**
	 * watch takes a serializable Callback handle rather than an INotify, so the provider must
	 * connect it before it can notify the caller.
	 */
	public interface IWatchService extends IMessageService
	{
		public static final int kInterfaceVersion = 1;

		void watch(Callback callback) throws ConnectionException, EndpointNotFoundException;
	}

	/**
	 * One hub per test instance, closed after each test; all post offices live on it.
	 */
	private final PostOfficeHub fHub = HubTestSupport.newHub("TestHub");

	@After
	public void tearDown()
	{
		fHub.close();
	}

	/**
	 * If any read blocks, the 10-second timeout fails the test instead of hanging it.
	 */
	@Test(timeout = 10000)
	public void dataCrossesThePipeInOrderAndAClosedDrainedPipeReadsEndOfFileEveryTime() throws Exception
	{
		MessagePipeEndpoint reader = new MessagePipeEndpoint(fHub.getOrCreatePostOffice("Reader"), IWriter.class);
		AAsyncMessagePipeEndpoint writer = new AAsyncMessagePipeEndpoint(fHub.getOrCreatePostOffice("Writer"), IWriter.class, null);
		writer.connectToPipeEndpoint(reader.getPipeAddress());
		IWriter out = (IWriter) writer.getPublisher();
		out.write("a");
		out.write("b");
		out.write("c");
		// The writer is closed before anything is read, so the reader must still hold all three
		// data and then see the end.
		writer.close();

		// getParams()[0] is the text argument of each write, and the order a, b, c must match the
		// order of the calls.
		assertEquals("a", reader.nextPipeData().getParams()[0]);
		assertEquals("b", reader.nextPipeData().getParams()[0]);
		assertEquals("c", reader.nextPipeData().getParams()[0]);
		try
		{
			// A drained pipe whose writer has closed throws EOFException instead of blocking.
			reader.nextPipeData();
			fail();
		}
		catch (EOFException expected)
		{
		}
		// After end of file, both readAllPipeDataAndClose and a later readAllPipeData return empty
		// collections instead of throwing, so the end is reported every time.
		assertTrue(reader.readAllPipeDataAndClose().isEmpty());
		assertTrue(reader.readAllPipeData().isEmpty());
	}

	@Test
	public void aServiceCallsBackTheCallerThroughTheCallbackItWasPassedUntilItIsClosed() throws Exception
	{
		final PostOffice provider = fHub.getOrCreatePostOffice("Provider");
		MessageService service = new MessageService(provider);
		// The implementation connects the received Callback on its own post office and calls
		// notified at once, inside the watch call.
		service.initialize(IWatchService.class, new IWatchService()
		{
			public void watch(Callback callback) throws ConnectionException, EndpointNotFoundException
			{
				((INotify) new CallbackConnector(provider, callback, INotify.class).getInterface()).notified("changed");
			}
		});
		service.allowAllGroupsToAccess();
		Address address = HubTestSupport.received(service.getAddress());

		PostOffice caller = fHub.getOrCreatePostOffice("Caller");
		final BlockingQueue seen = new LinkedBlockingQueue();
		// Wraps the caller-side INotify so notifications land in seen; closing has nothing to do
		// here.
		Callback callback = new Callback(caller, INotify.class, new INotify()
		{
			public void notified(String what)
			{
				seen.add(what);
			}

			public void closing()
			{
			}
		});
		((IWatchService) MessageServiceFactory.getService(caller, IWatchService.class, address)).watch(callback);
		// poll returns null if nothing arrives within 10 seconds, which fails the comparison.
		assertEquals("changed", seen.poll(10, TimeUnit.SECONDS));

		CallbackCloseConnector closer = new CallbackCloseConnector(callback);
		// close is called twice: the second call must not throw, and afterwards the callback
		// reports itself closed.
		closer.close();
		closer.close();
		assertTrue(callback.isClosed());
	}

	/**
	 * Passes only if EndpointNotFoundException is thrown; any other exception, or none, fails.
	 */
	@Test(expected = EndpointNotFoundException.class)
	public void aCallbackWhosePostOfficeIsGoneCannotBeConnected() throws Exception
	{
		PostOffice gone = fHub.getOrCreatePostOffice("Gone");
		// No implementation is given, since nothing is ever called through this callback.
		Callback sent = new Callback(gone, INotify.class, null);
		// The serialize and deserialize round trip yields a separate copy, the kind of object a
		// provider receives as an argument.
		Callback received = (Callback) SerializationUtils.getSerializableObjectFromByteArray(SerializationUtils.serializableObjectToByteArray(sent));
		// Closing "Gone" removes the endpoint the copy points at, so connecting it from "Provider"
		// must throw EndpointNotFoundException.
		gone.close();
		new CallbackConnector(fHub.getOrCreatePostOffice("Provider"), received, INotify.class);
	}
}
