package com.dorratra.isengard.postoffice;

import com.dorratra.isengard.IsengardError;

/**
 * A post office with the same name already exists on the hub.
 */
public class PostOfficeAlreadyExistsError extends IsengardError
{
	private static final long serialVersionUID = 1L;

	/**
	 * The name is unique per hub; addLocalPostOffice throws this on a duplicate.
	 */
	public PostOfficeAlreadyExistsError(String aMessage)
	{
		super(aMessage);
	}
}
