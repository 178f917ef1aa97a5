package com.dorratra.isengard;

/**
 * Base class of the checked exceptions thrown by Isengard.
 */
public class IsengardException extends Exception
{
	/**
	 * This is a checked exception. The properties parser wraps every parse and validation failure
	 * in it, so callers have a single type to handle.
	 */
	private static final long serialVersionUID = 1L;

	public IsengardException()
	{
	}

	public IsengardException(String aMessage)
	{
		super(aMessage);
	}

	public IsengardException(Throwable aCause)
	{
		super(aCause);
	}

	public IsengardException(String aMessage, Throwable aCause)
	{
		super(aMessage, aCause);
	}
}
