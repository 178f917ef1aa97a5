package com.dorratra.isengard.postofficehub.link.v1;

import java.io.IOException;

/**
 * Provides mechanisms for message delivery for the Isengard messaging subsystem.
 */
public interface IMessageDeliveryStrategy
{
	public void setUp(String destinationHost, String destinationPort,
			boolean waitForDelivery) throws IOException;

	public void tearDown();
}
