package com.dorratra.isengard.messageprimitives.service;

import com.dorratra.isengard.IsengardException;

/**
 * A message service could not be found or used.
 */
public class ServiceException extends IsengardException
{
	/**
	 * Fixed so serialized instances stay compatible when this class is recompiled.
	 */
	private static final long serialVersionUID = 1L;

	public ServiceException()
	{
	}

	public ServiceException(String aMessage, Throwable aCause)
	{
		super(aMessage, aCause);
	}
}
