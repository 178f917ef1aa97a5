package com.dorratra.isengard.postofficehub.link.v1;

import java.io.IOException;

/**
 * Provides mechanisms for message delivery for the Isengard messaging subsystem.
 */
public interface IMessageDeliveryStrategy
{
	/**
	 * Throws IOException when message delivery cannot be set up.
	 */
	public void setUp(String incomingThreadNameFragment, String outgoingThreadNameFragment,
			boolean outgoingConnection) throws IOException;

	public void tearDown();
}
