/*
 * Repeats the sink, stream and synchronizer round trips of SinkStreamSynchronizerTest with the
 * registered variants across hubs fA and fB, where the sink and the streams are found by type or
 * by name instead of by address. Recorder serves both as sink handler and as stream subscriber and
 * queues each tick so a test can wait for a fixed count. StreamWatcher subscribes to a name
 * pattern and queues the names of streams that appear and go away. Each test creates its endpoint
 * on one hub and drives it from the other.
 */
package com.dorratra.isengard.messageprimitives;

import static org.junit.Assert.assertEquals;

import com.dorratra.isengard.ATwoClientHubTest;
import com.dorratra.isengard.HubTestSupport;
import com.dorratra.isengard.messageprimitives.SinkStreamSynchronizerTest.ITicker;
import com.dorratra.isengard.messageprimitives.sink.IMessageSink;
import com.dorratra.isengard.messageprimitives.sink.ISinkNotification;
import com.dorratra.isengard.messageprimitives.sink.MessageSinkClient;
import com.dorratra.isengard.messageprimitives.sink.MessageSinkFactory;
import com.dorratra.isengard.messageprimitives.sink.RegisteredMessageSink;
import com.dorratra.isengard.messageprimitives.stream.RegisteredMessageStreamPublisher;
import com.dorratra.isengard.messageprimitives.stream.RegisteredMessageStreamSubscriber;
import com.dorratra.isengard.messageprimitives.stream.StreamSpecifier;
import com.dorratra.isengard.messageprimitives.synchronizer.RegisteredMessageSynchronizer;
import com.dorratra.isengard.ongoingquery.QuerySyntaxException;
import com.dorratra.isengard.postoffice.Address;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.registry.RegistryEntry;
import com.dorratra.isengard.service.subscription.stream.AStreamSubscription;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The registered sink, stream, synchronizer and stream subscription used across two client hubs of the stand-in server.
 * The hubs log in as "ServerPeer": registered sinks and synchronizers enter the registry before any access group can be
 * set, and such addresses admit only hubs whose names start with "Server" (AAsyncMessageServiceClient.checkPermissions).
 */
public class RegisteredPrimitivesTest extends ATwoClientHubTest
{
	/**
	 * Serves as both the notification and the tick handler: sinkPublisherStarted returns this same
	 * object for every publisher, so all ticks share one queue.
	 */
	private static class Recorder implements ITicker, ISinkNotification
	{
		private final BlockingQueue fTicks = new LinkedBlockingQueue();

		public void tick(int n)
		{
			fTicks.add(Integer.valueOf(n));
		}

		public IMessageSink sinkPublisherStarted(Address publisher)
		{
			return this;
		}

		/**
		 * Publisher stops are not tracked in these tests.
		 */
		public void sinkPublisherStopped(Address publisher)
		{
		}

		/**
		 * Collects count ticks, waiting up to 10 seconds for each; a missing tick adds null, so
		 * next(3) after only ticks 1 and 2 returns [1, 2, null] and the comparison fails.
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

	/**
	 * Watches streams whose names match a pattern; the constructor calls activateSubscription, so
	 * watching has started before the constructor returns.
	 */
	private static class StreamWatcher extends AStreamSubscription
	{
		private final BlockingQueue fAvailable = new LinkedBlockingQueue();
		private final BlockingQueue fGone = new LinkedBlockingQueue();

		StreamWatcher(PostOffice po, String pattern) throws QuerySyntaxException, ConnectionException
		{
			super(po, pattern);
			activateSubscription();
		}

		/**
		 * Each callback queues the stream's full name, such as "/stream/watched/ticks", for the
		 * test to poll.
		 */
		protected void newStreamAvailable(StreamSpecifier streamSpecifier, RegistryEntry entry)
		{
			fAvailable.add(streamSpecifier.getStreamName());
		}

		protected void streamWentAway(StreamSpecifier streamSpecifier, RegistryEntry entry)
		{
			fGone.add(streamSpecifier.getStreamName());
		}
	}

	public RegisteredPrimitivesTest()
	{
		super("ServerPeer");
	}

	@Test
	public void aSinkRegisteredOnOneClientReceivesWhatTheOtherPublishes() throws Exception
	{
		Recorder recorder = new Recorder();
		RegisteredMessageSink sink = new RegisteredMessageSink(fA, ITicker.class, recorder);
		// The sink is opened to all groups so the publisher on the other hub is admitted.
		sink.allowAllGroupsToAccess();

		// getSink takes only the interface, so fB's publisher goes to the sink registered for
		// ITicker, here the one on fA.
		ITicker publisher = (ITicker) MessageSinkFactory.getSink(fB, ITicker.class);
		publisher.tick(1);
		publisher.tick(2);
		publisher.tick(3);
		// Arrays.asList(1, 2, 3) autoboxes to Integers, matching the Integer.valueOf entries
		// Recorder queues.
		assertEquals(Arrays.asList(1, 2, 3), recorder.next(3));
	}

	@Test
	public void aStreamRegisteredOnOneClientReachesASubscriberByNameOnTheOther() throws Exception
	{
		// The stream is registered on fA under the name "ticks", and the subscriber on fB finds it
		// by that name alone.
		RegisteredMessageStreamPublisher stream = new RegisteredMessageStreamPublisher(fA, "ticks", ITicker.class, null);
		Recorder recorder = new Recorder();
		new RegisteredMessageStreamSubscriber(fB).subscribeTo("ticks", recorder);

		ITicker publisher = (ITicker) stream.getPublisher();
		publisher.tick(1);
		publisher.tick(2);
		publisher.tick(3);
		assertEquals(Arrays.asList(1, 2, 3), recorder.next(3));
	}

	@Test
	public void aSynchronizerRegisteredOnOneClientRepublishesWhatPublishersOnTheOtherSend() throws Exception
	{
		// The synchronizer's stream is registered as "/ticks", the name the subscriber uses, and
		// its sink collects what publishers send.
		RegisteredMessageSynchronizer synchronizer = new RegisteredMessageSynchronizer(fA, ITicker.class, "/ticks");
		synchronizer.allowAllGroupsToAccess();
		Recorder recorder = new Recorder();
		new RegisteredMessageStreamSubscriber(fB).subscribeTo("/ticks", recorder);

		// Two separate sink clients on fB address the synchronizer's sink, and both start
		// publishing before any tick is sent.
		MessageSinkClient first = new MessageSinkClient(fB, ITicker.class, HubTestSupport.received(synchronizer.getSinkAddress()));
		MessageSinkClient second = new MessageSinkClient(fB, ITicker.class, HubTestSupport.received(synchronizer.getSinkAddress()));
		first.startPublishing();
		second.startPublishing();
		((ITicker) first.getPublisher()).tick(1);
		((ITicker) first.getPublisher()).tick(2);
		((ITicker) second.getPublisher()).tick(3);
		// Ticks from both publishers come out on the one stream in send order: 1 and 2 from first,
		// then 3 from second.
		assertEquals(Arrays.asList(1, 2, 3), recorder.next(3));
	}

	@Test
	public void aStreamSubscriptionHearsOfAStreamTheOtherClientRegistersAndCloses() throws Exception
	{
		// The watcher on fA selects streams whose names match "watched/.*"; the stream is then
		// registered on fB.
		StreamWatcher watcher = new StreamWatcher(fA, "watched/.*");
		RegisteredMessageStreamPublisher stream = new RegisteredMessageStreamPublisher(fB, "watched/ticks", ITicker.class, null);
		// The registered name "watched/ticks" is reported with "/stream/" in front.
		assertEquals("/stream/watched/ticks", watcher.fAvailable.poll(10, TimeUnit.SECONDS));

		// Closing the stream must make the watcher report it through streamWentAway.
		stream.close();
		assertEquals("/stream/watched/ticks", watcher.fGone.poll(10, TimeUnit.SECONDS));
	}
}
