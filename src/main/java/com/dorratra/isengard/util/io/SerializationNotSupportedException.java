/*
 * IOException for an object a handler refuses to serialize; its message names the class, or "null"
 * for a null object.
 */
package com.dorratra.isengard.util.io;

import java.io.IOException;

public class SerializationNotSupportedException extends IOException
{
	private static final long serialVersionUID = -6025582374251032299L;

	public SerializationNotSupportedException(Object object)
	{
		super("Serialization not supported for class: " + (object == null ? null : object.getClass().getName()));
	}

}
