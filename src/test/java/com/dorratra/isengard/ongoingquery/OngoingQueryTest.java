/*
 * Tests an ongoing query end to end. QueryServiceManager in post office Service runs FruitQuery
 * against its state and reports matches to a Notification in post office Client: the initial
 * matches first, then each added, changed and removed batch. Notification records each callback as
 * text in a blocking queue, so the assertions follow the order in which callbacks arrive.
 */
package com.dorratra.isengard.ongoingquery;

import static org.junit.Assert.assertEquals;

import com.dorratra.isengard.HubTestSupport;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.postoffice.PostOfficeHub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class OngoingQueryTest
{
	/** Matches the fruit names starting with "a". */
	private static class FruitQuery implements IQueriable
	{
		/**
		 * The service's current state; matchState reads it, so the test edits it before calling
		 * stateAdded and stateRemoved.
		 */
		final List fFruits = new ArrayList(Arrays.asList("apple", "banana", "avocado"));

		/**
		 * Full match over the current list; for the starting list it gives [apple, avocado].
		 */
		public Collection matchState()
		{
			return matching(fFruits.toArray());
		}

		public Collection matchAddedState(Object[] stateData)
		{
			return matching(stateData);
		}

		public Collection matchChangedState(Object[] stateData)
		{
			return matching(stateData);
		}

		public Collection matchRemovedState(Object[] stateData)
		{
			return matching(stateData);
		}

		/**
		 * Keeps input order, which the string comparisons depend on; each element is cast to
		 * String, so any other type throws ClassCastException.
		 */
		private static Collection matching(Object[] fruits)
		{
			List matches = new ArrayList();
			for (int i = 0; i < fruits.length; i++)
			{
				if (((String) fruits[i]).startsWith("a"))
				{
					matches.add(fruits[i]);
				}
			}
			return matches;
		}
	}

	private static class Notification extends AQueryNotification
	{
		final BlockingQueue fEvents = new LinkedBlockingQueue();

		Notification(PostOffice po)
		{
			super(po);
		}

		public void dataAdded(Collection data)
		{
			fEvents.add("added " + data);
		}

		public void dataRemoved(Collection data)
		{
			fEvents.add("removed " + data);
		}

		public void dataChanged(Collection data)
		{
			fEvents.add("changed " + data);
		}

		public void initialMatchesFinished()
		{
			fEvents.add("initial matches finished");
		}

		public void noticeException(Exception e)
		{
			fEvents.add("exception " + e);
		}

		/**
		 * Returns null after 10 seconds with no event, so a missing callback fails the
		 * assertEquals instead of hanging the test.
		 */
		Object next() throws InterruptedException
		{
			return fEvents.poll(10, TimeUnit.SECONDS);
		}
	}

	private final PostOfficeHub fHub = HubTestSupport.newHub("TestHub");

	@After
	public void tearDown()
	{
		fHub.close();
	}

	@Test
	public void theNotificationSeesTheInitialMatchesThenEachChange() throws Exception
	{
		QueryServiceManager manager = new QueryServiceManager(fHub.getOrCreatePostOffice("Service"));
		FruitQuery query = new FruitQuery();
		Notification notification = new Notification(fHub.getOrCreatePostOffice("Client"));

		manager.addOngoingQuery(query, notification);
		assertEquals("added [apple, avocado]", notification.next());
		assertEquals("initial matches finished", notification.next());

		// The list is updated first, then stateAdded gets a batch of which only apricot starts
		// with a.
		query.fFruits.add("apricot");
		manager.stateAdded(new Object[] {"apricot", "cherry"});
		assertEquals("added [apricot]", notification.next());

		// banana does not match, so the changed event lists apple only.
		manager.stateChanged(new Object[] {"banana", "apple"});
		assertEquals("changed [apple]", notification.next());

		// After the removal the list is [banana, avocado, apricot], so the removed [apple] event
		// is followed by matchState's [avocado, apricot] in list order.
		query.fFruits.remove("apple");
		manager.stateRemoved(new Object[] {"apple"});
		assertEquals("removed [apple]", notification.next());
		// what still matches is announced again
		assertEquals("added [avocado, apricot]", notification.next());
	}
}
