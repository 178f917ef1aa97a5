/*
 * Checks that transport properties parse into a transport configuration, with padded numbers
 * trimmed and unset keys left at their defaults, and that a non-numeric value makes the parser's
 * constructor throw, naming the key in quotes.
 */
package com.dorratra.isengard.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorratra.isengard.IsengardException;
import com.dorratra.util.properties.IndexedProperties;

import org.junit.Test;

public class TransportConfigurationPropertiesParserTest
{
	@Test
	public void parsesTheTransportPropertiesAndRefusesBadNumbers() throws Exception
	{
		IndexedProperties properties = new IndexedProperties();
		// The padding checks that surrounding spaces are trimmed before the number is parsed.
		properties.setProperty("transport.outgoingMessageQueueSize", " 500 ");
		properties.setProperty("transport.isengard.client.po.threadpoolsize", "7");
		TransportConfiguration config = new TransportConfigurationPropertiesParser(properties, true).getTransportConfiguration();
		assertEquals(500, config.getOutgoingMessageQueueSize());
		assertEquals(TransportConfiguration.kDefaultIncomingMessageQueueSize, config.getIncomingMessageQueueSize());
		assertEquals(7, config.getIsengardClientPOThreadPoolSize());

		// The same properties object keeps the earlier valid keys, so only this bad value can
		// cause the failure.
		properties.setProperty("transport.incomingMessageQueueSize", "lots");
		try
		{
			new TransportConfigurationPropertiesParser(properties, true);
			fail();
		}
		catch (IsengardException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains("'transport.incomingMessageQueueSize'"));
		}
	}
}
