/*
 * Routing message with no data; its string form adds an acknowledgement tag.
 */
package com.dorratra.isengard.postofficehub;

public class AckMessage extends ARoutingMessage
{
    private static final long serialVersionUID = -2779311677760757329L;

    public String toString()
	{
		return super.toString() + "[AckMessage]";
	}

}
