package com.dorratra.isengard.messageprimitives.service;

import com.dorratra.isengard.messageprimitives.MethodCallMessage;

import java.lang.reflect.Method;

/**
 * <code>MessageServiceCallMessage</code> represents a method call message.
 * 
 * <p>
 * Care should be taken when changing this class to make sure that serialVersionUID is updated properly.
 * </p>
 * 
 * 
 */
public class MessageServiceCallMessage extends MethodCallMessage
{
	/**
	 * Serial UID for this class.  Care should be taken when updating this class to increment this if necessary.
	 */
	private static final long serialVersionUID = 4578983175096483123L;

	/**
	 * Creates a new <code>MessageServiceCallMessage</code>.
	 */
	public MessageServiceCallMessage()
	{
		super();
	}

	/**
	 * Constructs a new <code>MessageServiceCallMessage</code>
	 *  
	 * @param aMethod the <code>Method</code> associated with this call
	 * @param aInterfaceVersion the version of the interface associated with this
	 * <code>Method</code>
	 * @param aArgs the arguments for this method call
	 */
	public MessageServiceCallMessage(Method aMethod, int aInterfaceVersion, Object[] aArgs)
	{
		// Arguments pass straight to MethodCallMessage. This class adds no fields, so it differs
		// from its parent only in type and serial UID.
		super(aMethod, aInterfaceVersion, aArgs);
	}
}
