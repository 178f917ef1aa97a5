// Stand-in for the maker's util library (com.dorratra.util.exception), not available: base of errors that carry a cause.
package com.dorratra.util.exception;

public abstract class AChainingError extends Error
{
	public AChainingError()
	{
		super();
	}

	public AChainingError(String aMessage)
	{
		super(aMessage);
	}

	public AChainingError(Throwable aCause)
	{
		super(aCause);
	}

	public AChainingError(String aMessage, Throwable aCause)
	{
		super(aMessage, aCause);
	}
}
