/*
 * Tests the unregistered sink, stream and synchronizer on one hub, with each endpoint on its own
 * post office and peers reached by address. ITicker is both a sink and a stream interface, so one
 * Recorder can receive from either, and its next method waits for a given number of ticks. Each
 * test builds the receiving end, opens it to all groups where it can, connects publishers or
 * subscribers to its address and checks that three ticks arrive in order. One test subscribes
 * through a raw handler proxy made by a class loader that cannot load ITicker.
 */
package com.dorratra.isengard.messageprimitives;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorratra.isengard.HubTestSupport;
import com.dorratra.isengard.messageprimitives.sink.IMessageSink;
import com.dorratra.isengard.messageprimitives.sink.ISinkNotification;
import com.dorratra.isengard.messageprimitives.sink.MessageSink;
import com.dorratra.isengard.messageprimitives.sink.MessageSinkClient;
import com.dorratra.isengard.messageprimitives.stream.IMessageStream;
import com.dorratra.isengard.messageprimitives.stream.MessageStreamPublisher;
import com.dorratra.isengard.messageprimitives.stream.MessageStreamSubscriber;
import com.dorratra.isengard.messageprimitives.synchronizer.MessageSynchronizer;
import com.dorratra.isengard.postoffice.Address;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.postoffice.PostOfficeHub;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class SinkStreamSynchronizerTest
{
	/**
	 * Extends both IMessageSink and IMessageStream so one interface serves the sink, the stream
	 * and the synchronizer; RegisteredPrimitivesTest reuses it.
	 */
	public interface ITicker extends IMessageSink, IMessageStream
	{
		public static final int kInterfaceVersion = 1;

		void tick(int n) throws ConnectionException;
	}

	/**
	 * Queues each tick as an Integer; unlike the recorder in RegisteredPrimitivesTest it is only a
	 * handler, not an ISinkNotification.
	 */
	private static class Recorder implements ITicker
	{
		private final BlockingQueue fTicks = new LinkedBlockingQueue();

		public void tick(int n)
		{
			fTicks.add(Integer.valueOf(n));
		}

		/**
		 * Waits up to 10 seconds per tick, and a missing tick becomes null in the list.
		 */
		List next(int count) throws InterruptedException
		{
			List ticks = new ArrayList();
			for (int i = 0; i < count; i++)
			{
				ticks.add(fTicks.poll(10, TimeUnit.SECONDS));
			}
			return ticks;
		}
	}

	private final PostOfficeHub fHub = HubTestSupport.newHub("TestHub");

	@After
	public void tearDown()
	{
		fHub.close();
	}

	/**
	 * Each name gets its own post office on the shared hub, created on first use and reused after.
	 */
	private PostOffice po(String name)
	{
		return fHub.getOrCreatePostOffice(name);
	}

	@Test
	public void aPublisherOnAnotherPostOfficeFeedsTheSinkInOrder() throws Exception
	{
		final Recorder recorder = new Recorder();
		final CountDownLatch stopped = new CountDownLatch(1);
		MessageSink sink = new MessageSink(po("Sink"), ITicker.class, new ISinkNotification()
		{
			public IMessageSink sinkPublisherStarted(Address publisher)
			{
				// Returning the one recorder for every publisher sends all their ticks into the
				// same queue.
				return recorder;
			}

			public void sinkPublisherStopped(Address publisher)
			{
				// Counts down once a publisher stops, which the test waits for after closing the
				// client.
				stopped.countDown();
			}
		});
		sink.allowAllGroupsToAccess();

		MessageSinkClient client = new MessageSinkClient(po("Publisher"), ITicker.class, HubTestSupport.received(sink.getAddress()));
		// startPublishing is called before the publisher is fetched and any tick is sent.
		client.startPublishing();
		ITicker publisher = (ITicker) client.getPublisher();
		assertEquals(publisher, publisher);
		// Checks that equals and hashCode on the publisher are consistent: it equals itself, and a
		// HashSet can find it, which needs hashCode to give the same value on each call.
		assertTrue(new HashSet(Arrays.asList(publisher)).contains(publisher));
		publisher.tick(1);
		publisher.tick(2);
		publisher.tick(3);
		assertEquals(Arrays.asList(1, 2, 3), recorder.next(3));

		client.close();
		// Closing the client must make the sink call sinkPublisherStopped within 10 seconds.
		assertTrue(stopped.await(10, TimeUnit.SECONDS));
	}

	@Test
	public void twoSubscribersOnOtherPostOfficesReceiveTheStreamInOrder() throws Exception
	{
		MessageStreamPublisher stream = new MessageStreamPublisher(po("Publisher"), ITicker.class);
		stream.allowAllGroupsToAccess();
		Recorder first = new Recorder();
		Recorder second = new Recorder();
		// Two subscribers on separate post offices subscribe to the same stream address.
		new MessageStreamSubscriber(po("First")).subscribeTo(HubTestSupport.received(stream.getAddress()), first);
		new MessageStreamSubscriber(po("Second")).subscribeTo(HubTestSupport.received(stream.getAddress()), second);

		ITicker publisher = (ITicker) stream.getPublisher();
		publisher.tick(1);
		publisher.tick(2);
		publisher.tick(3);
		// Each subscriber receives its own full copy in the same order; the second is checked
		// after the first, but its queue fills in the meantime.
		assertEquals(Arrays.asList(1, 2, 3), first.next(3));
		assertEquals(Arrays.asList(1, 2, 3), second.next(3));
	}

	@Test
	public void aRawHandlerWhoseLoaderDoesNotSeeTheStreamInterfaceReceivesTheStream() throws Exception
	{
		MessageStreamPublisher stream = new MessageStreamPublisher(po("Publisher"), ITicker.class);
		stream.allowAllGroupsToAccess();
		// Delegates to the test's loader but refuses ITicker by name, so a proxy class defined in
		// this loader cannot see ITicker.
		ClassLoader pluginLoader = new ClassLoader(getClass().getClassLoader())
		{
			protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException
			{
				if (name.equals(ITicker.class.getName()))
				{
					throw new ClassNotFoundException(name);
				}
				return super.loadClass(name, resolve);
			}
		};
		final BlockingQueue ticks = new LinkedBlockingQueue();
		// The proxy implements only IMessageStream and IRawMethodHandler, so it cannot be called
		// as an ITicker and each tick must come through the raw handler interface.
		Object raw = Proxy.newProxyInstance(pluginLoader, new Class[] { IMessageStream.class, IRawMethodHandler.class }, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				// Reads the third argument as the Object[] of the delivered call's arguments and
				// queues its first element, the tick value; every call, whatever its method, is
				// queued this way.
				ticks.add(((Object[]) args[2])[0]);
				return null;
			}
		});
		new MessageStreamSubscriber(po("Raw")).subscribeTo(HubTestSupport.received(stream.getAddress()), (IMessageStream) raw);

		((ITicker) stream.getPublisher()).tick(1);
		// The literal 1 autoboxes to an Integer, which equals the queued argument if the tick
		// arrived.
		assertEquals(1, ticks.poll(10, TimeUnit.SECONDS));
	}

	@Test
	public void theSynchronizerRepublishesWhatItsPublishersSend() throws Exception
	{
		// The synchronizer has two addresses: getAddress for subscribers to its stream and
		// getSinkAddress for publishers.
		MessageSynchronizer synchronizer = new MessageSynchronizer(po("Synchronizer"), ITicker.class);
		synchronizer.allowAllGroupsToAccess();
		Recorder subscriber = new Recorder();
		new MessageStreamSubscriber(po("Subscriber")).subscribeTo(HubTestSupport.received(synchronizer.getAddress()), subscriber);

		// the synchronizer's sink cannot be opened to groups, so its own address is used
		MessageSinkClient a = new MessageSinkClient(po("PublisherA"), ITicker.class, synchronizer.getSinkAddress());
		MessageSinkClient b = new MessageSinkClient(po("PublisherB"), ITicker.class, synchronizer.getSinkAddress());
		// Both publishers start before any tick is sent.
		a.startPublishing();
		b.startPublishing();
		((ITicker) a.getPublisher()).tick(1);
		((ITicker) a.getPublisher()).tick(2);
		((ITicker) b.getPublisher()).tick(3);
		// Ticks 1 and 2 from a and 3 from b come out on the stream in the order they were sent.
		assertEquals(Arrays.asList(1, 2, 3), subscriber.next(3));
	}
}
