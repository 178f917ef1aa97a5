/*
 * Unchecked exception used when a throwable's class or constructor cannot be used to rebuild it.
 */
package com.dorratra.isengard.util.io;

public class CannotDeserializePlaceholderException extends RuntimeException
{
	private static final long serialVersionUID = -8134819779322046235L;
	private static final String kLineSeparator = System.getProperty("line.separator");

	public CannotDeserializePlaceholderException(String message)
	{
		super(message);
	}

	/**
	 * Builds a two-line message, for example "Received exception: X: m" followed by
	 * "Deserialization failed because of: r".
	 */
	public CannotDeserializePlaceholderException(String clazzName, String originalMessage, String info)
	{
		super(
			new StringBuffer().
			append("Received exception: ").
			append(clazzName).append(": ").append(originalMessage).
			append(kLineSeparator).
			append("Deserialization failed because of: ").append(info).
			toString());
	}
}
