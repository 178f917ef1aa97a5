/*
 * A checked IOException subtype, built with a message, that reports a failed authentication
 * attempt against the hub.
 */
package com.dorratra.isengard.postofficehub.auth;

import java.io.IOException;

public class FailedToAuthenticateException extends IOException
{
	private static final long serialVersionUID = -4497853442643229328L;

	public FailedToAuthenticateException(String message)
    {
        super(message);
    }
}
