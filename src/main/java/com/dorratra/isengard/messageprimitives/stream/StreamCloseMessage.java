package com.dorratra.isengard.messageprimitives.stream;

import com.dorratra.isengard.message.AControlMessage;

/**
 * Control message sent to subscribers when a stream is closed
 */
public class StreamCloseMessage extends AControlMessage
{
	/**
	 * Fixed so that serialized close messages stay compatible across builds.
	 */
	private static final long serialVersionUID = 3993523667761528105L;
	
	public String toString()
	{
		return super.toString() + "StreamCloseMessage";
	}
}
