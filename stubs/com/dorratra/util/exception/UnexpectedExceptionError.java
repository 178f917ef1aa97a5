// Stand-in for the maker's util library (com.dorratra.util.exception), not available: error wrapping an exception that should not have happened.
package com.dorratra.util.exception;

public class UnexpectedExceptionError extends AChainingError
{
	public UnexpectedExceptionError(Throwable aCause)
	{
		super(aCause);
	}

	public UnexpectedExceptionError(String aMessage, Throwable aCause)
	{
		super(aMessage, aCause);
	}
}
