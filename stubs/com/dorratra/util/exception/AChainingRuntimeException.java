// Stand-in for the maker's util library (com.dorratra.util.exception), not available: base of unchecked exceptions that carry a cause.
package com.dorratra.util.exception;

public abstract class AChainingRuntimeException extends RuntimeException
{
	public AChainingRuntimeException()
	{
		super();
	}

	public AChainingRuntimeException(String aMessage)
	{
		super(aMessage);
	}

	public AChainingRuntimeException(Throwable aCause)
	{
		super(aCause);
	}

	public AChainingRuntimeException(String aMessage, Throwable aCause)
	{
		super(aMessage, aCause);
	}
}
