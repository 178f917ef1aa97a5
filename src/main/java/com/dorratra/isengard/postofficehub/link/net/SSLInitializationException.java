package com.dorratra.isengard.postofficehub.link.net;

import com.dorratra.util.exception.AChainingRuntimeException;

/**
 * An unchecked exception indicating that the SSL stack could not be initialized.
 */
public class SSLInitializationException extends AChainingRuntimeException
{
	/**
	 * Changing this value makes instances serialized under the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	/** Construct with a textual description */
	public SSLInitializationException(String message)
	{
		super(message);
	}

	/** Construct with a textual description and a chained object */
	public SSLInitializationException(String message, Throwable t)
	{
		super(message, t);
	}

	/** Construct without a description */
	public SSLInitializationException()
	{
		super();
	}

	/**
	 * Construct with a chained object
	 */
	public SSLInitializationException(Throwable t)
	{
		super(t);
	}
}
