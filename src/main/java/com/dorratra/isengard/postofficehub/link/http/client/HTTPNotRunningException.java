/*
 * An IOException subtype, so it passes through code that declares only IOException. The
 * constructors take a message and optionally a cause.
 */
package com.dorratra.isengard.postofficehub.link.http.client;

import java.io.IOException;

/**
 * The HTTP tunneling server cannot be reached.
 */
public class HTTPNotRunningException extends IOException
{
	private static final long serialVersionUID = 1L;

	public HTTPNotRunningException(String aMessage)
	{
		super(aMessage);
	}

	public HTTPNotRunningException(String aMessage, Throwable aCause)
	{
		super(aMessage, aCause);
	}
}
