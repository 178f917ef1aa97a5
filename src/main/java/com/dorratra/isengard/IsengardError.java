package com.dorratra.isengard;

/**
 * Base class of the unchecked errors thrown by Isengard.
 */
public class IsengardError extends Error
{
	/**
	 * Extends Error rather than RuntimeException, so handlers written as catch (Exception) do not
	 * catch it.
	 */
	private static final long serialVersionUID = 1L;

	public IsengardError()
	{
	}

	public IsengardError(String aMessage)
	{
		super(aMessage);
	}

	public IsengardError(Throwable aCause)
	{
		super(aCause);
	}

	public IsengardError(String aMessage, Throwable aCause)
	{
		super(aMessage, aCause);
	}
}
