/*
 * Checked exception under IsengardException. Its four constructors pass an optional message and
 * cause straight to the base class, so a lower-level failure can be wrapped.
 */
package com.dorratra.isengard.messageprimitives;

import com.dorratra.isengard.IsengardException;

/**
 * A remote call could not be completed.
 */
public class ConnectionException extends IsengardException
{
	private static final long serialVersionUID = 1L;

	public ConnectionException()
	{
	}

	public ConnectionException(String aMessage)
	{
		super(aMessage);
	}

	public ConnectionException(Throwable aCause)
	{
		super(aCause);
	}

	public ConnectionException(String aMessage, Throwable aCause)
	{
		super(aMessage, aCause);
	}
}
