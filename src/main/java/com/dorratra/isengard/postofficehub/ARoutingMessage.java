/*
 * Base for hub routing control messages, each set to low latency.
 */
package com.dorratra.isengard.postofficehub;

import com.dorratra.isengard.message.AMessage;

public abstract class ARoutingMessage extends AMessage
{
	public ARoutingMessage()
	{
		super();
		
		setLowLatency();
	}
}
