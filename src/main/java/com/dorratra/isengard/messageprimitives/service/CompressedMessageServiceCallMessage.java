package com.dorratra.isengard.messageprimitives.service;

import com.dorratra.isengard.messageprimitives.CompressedMethodCallMessage;

import java.lang.reflect.Method;

/**
 * <code>CompressedMessageServiceCallMessage</code> represents a method call
 * message for compressed interfaces.
 * 
 * <p>
 * Care should be taken when changing this class to make sure that serialVersionUID is updated properly.
 * </p>
 * 
 * 
 */
public class CompressedMessageServiceCallMessage extends CompressedMethodCallMessage
{
	/**
	 * Serial UID for this class.  Care should be taken when updating this class to increment this if necessary.
	 */
	private static final long serialVersionUID = 6351041197031419969L;

	/**
	 * Creates a new <code>CompressedMessageServiceCallMessage</code>.
	 */
	public CompressedMessageServiceCallMessage()
	{
		super();
	}

	/**
	 * Constructs a new <code>CompressedMessageServiceCallMessage</code>
	 *  
	 * @param aMethod the <code>Method</code> associated with this call
	 * @param aInterfaceVersion the version of the interface associated with this
	 * <code>Method</code>
	 * @param aArgs the arguments for this method call
	 */
	public CompressedMessageServiceCallMessage(final Method aMethod, final int aInterfaceVersion,
		final Object[] aArgs)
	{
		// Passes the call unchanged to CompressedMethodCallMessage. This class adds no state of
		// its own, so its serial form differs from the parent's only in type and serial UID.
		super(aMethod, aInterfaceVersion, aArgs);
	}
}
