/*
 * A checked IOException subtype, with or without a message, that the hub authentication service
 * declares it may throw.
 */
package com.dorratra.isengard.postofficehub.auth;

import java.io.IOException;

public class AgentConnectedToMomException extends IOException
{
	private static final long serialVersionUID = 5876116527755018258L;

	public AgentConnectedToMomException()
    {
    }
    
    public AgentConnectedToMomException(String message)
    {
        super(message);
    }
}
