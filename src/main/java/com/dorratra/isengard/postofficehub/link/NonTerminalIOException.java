package com.dorratra.isengard.postofficehub.link;

import java.io.IOException;

/**
 * An IOException that is not necessarily terminal; it records whether it
 * arose as the result of a method call.
 */
public class NonTerminalIOException extends IOException
{
	private static final long serialVersionUID = -4155323191848266072L;
	
	/**
	 * Fixed at construction and only read afterwards.
	 */
	private boolean fIsMethodCallResult;
    public NonTerminalIOException(String message, boolean isMethodCallResult)
    {
        super(message);
        fIsMethodCallResult = isMethodCallResult;
    }
    public boolean isMethodCallResult()
    {
        return fIsMethodCallResult;
    }
}
