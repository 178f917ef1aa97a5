/*
 * A checked exception with a message reporting a bad group name; unlike the others here it is not
 * an IOException.
 */
package com.dorratra.isengard.postofficehub.auth;

public class InvalidGroupNameException extends Exception
{
	private static final long serialVersionUID = 5731574201048429434L;

    public InvalidGroupNameException(String message)
    {
        super(message);
    }
}
