/*
 * Tests post offices within one hub. Mailboxes exchange DataMessages, post office A hears B come
 * and go, and a second post office with an existing name is refused. A message to a missing post
 * office or mailbox comes back to its sender as a MessageUndeliverableMessage. Inbox collects what
 * its mailbox receives in a blocking queue, and next() waits up to 10 seconds for each message.
 */
package com.dorratra.isengard.postoffice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dorratra.isengard.HubTestSupport;
import com.dorratra.isengard.message.AMessage;
import com.dorratra.isengard.message.DataMessage;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class PostOfficeHubTest
{
	private final PostOfficeHub fHub = HubTestSupport.newHub("TestHub");

	@After
	public void tearDown()
	{
		fHub.close();
	}

	private static class Inbox extends Mailbox
	{
		final BlockingQueue fReceived = new LinkedBlockingQueue();

		Inbox(PostOffice po)
		{
			super(po);
		}

		protected void receiveMessage(AMessage message)
		{
			fReceived.add(message);
		}

		AMessage next() throws InterruptedException
		{
			return (AMessage) fReceived.poll(10, TimeUnit.SECONDS);
		}
	}

	@Test
	public void postOfficesExchangeMessagesAndHearEachOtherComeAndGo() throws Exception
	{
		final BlockingQueue events = new LinkedBlockingQueue();
		PostOffice a = fHub.getOrCreatePostOffice("A");
		// Registered on A before B is created, so both the creation and the close of B reach it.
		a.addPostOfficeNotification(new IPostOfficeNotification()
		{
			public void postOfficeAdded(PostOfficeSpecifier specifier)
			{
				events.add("added " + specifier.getPostOfficeName());
			}

			public void postOfficeRemoved(PostOfficeSpecifier specifier)
			{
				events.add("removed " + specifier.getPostOfficeName());
			}
		});
		PostOffice b = fHub.getOrCreatePostOffice("B");
		Inbox from = new Inbox(a);
		Inbox to = new Inbox(b);

		// The received message must carry the sending mailbox's address as its source.
		from.sendMessage(new DataMessage("hello"), to.getAddress());
		AMessage received = to.next();
		assertEquals("hello", ((DataMessage) received).getData());
		assertEquals(from.getAddress(), received.getSourceAddress());

		// Both events are read only after the close, in the order added, then removed.
		b.close();
		assertEquals("added B", events.poll(10, TimeUnit.SECONDS));
		assertEquals("removed B", events.poll(10, TimeUnit.SECONDS));
	}

	@Test
	public void messagesWithoutRouteOrMailboxComeBackUndeliverable() throws Exception
	{
		PostOffice a = fHub.getOrCreatePostOffice("A");
		Inbox from = new Inbox(a);

		// TestHub has no post office Nowhere, so there is no route; the bounce returns to the
		// sender with reason Route Unavailable and the original message inside.
		from.sendMessage(new DataMessage("lost"), new Address(new PostOfficeSpecifier("TestHub", "Nowhere"), 5));
		MessageUndeliverableMessage bounced = (MessageUndeliverableMessage) from.next();
		assertEquals("Route Unavailable", bounced.getReason());
		assertEquals("lost", ((DataMessage) bounced.getMessage()).getData());

		// The post office exists but has no mailbox 999, and the bounce names the address that
		// failed.
		from.sendMessage(new DataMessage("lost"), new Address(a.getSpecifier(), 999));
		assertEquals(999, ((MessageUndeliverableMessage) from.next()).getAddress().getMailboxNumber());
	}

	@Test
	public void aSecondPostOfficeWithTheSameNameIsRefused()
	{
		PostOffice a = fHub.getOrCreatePostOffice("A");
		// getOrCreatePostOffice hands back the existing A for the same name; only the constructor
		// refuses a duplicate, with PostOfficeAlreadyExistsError.
		assertEquals(a, fHub.getOrCreatePostOffice("A"));
		try
		{
			new PostOffice(fHub, "A");
			fail();
		}
		catch (PostOfficeAlreadyExistsError e)
		{
		}
	}
}
