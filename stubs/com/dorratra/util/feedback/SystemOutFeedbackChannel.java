// Stand-in for the maker's util library (com.dorratra.util.feedback), not available: feedback channel printing to System.out.
package com.dorratra.util.feedback;

import static com.dorratra.util.feedback.SeverityLevel.DEBUG;
import static com.dorratra.util.feedback.SeverityLevel.ERROR;
import static com.dorratra.util.feedback.SeverityLevel.INFO;
import static com.dorratra.util.feedback.SeverityLevel.TRACE;
import static com.dorratra.util.feedback.SeverityLevel.VERBOSE;
import static com.dorratra.util.feedback.SeverityLevel.WARN;

/** Prints messages at or above the threshold as "[app] LEVEL [module] message", followed by any stack trace. */
public class SystemOutFeedbackChannel implements IModuleFeedbackChannel
{
	private final String fApplication;
	private final SeverityLevel fThreshold;

	public SystemOutFeedbackChannel(String aApplication, SeverityLevel aThreshold)
	{
		fApplication = aApplication;
		fThreshold = aThreshold;
	}

	private boolean isEnabled(SeverityLevel aLevel)
	{
		return aLevel.compareTo(fThreshold) <= 0;
	}

	private void print(SeverityLevel aLevel, Module aModule, String aMessage, Throwable aThrowable)
	{
		if (!isEnabled(aLevel))
			return;
		StringBuilder line = new StringBuilder("[").append(fApplication).append("] ").append(aLevel);
		if (aModule != null)
			line.append(" [").append(aModule.getName()).append(']');
		if (aMessage != null)
			line.append(' ').append(aMessage);
		synchronized (System.out)
		{
			System.out.println(line);
			if (aThrowable != null)
				aThrowable.printStackTrace(System.out);
		}
	}

	public boolean isDebugEnabled()
	{
		return isEnabled(DEBUG);
	}

	public boolean isDebugEnabled(Module aModule)
	{
		return isEnabled(DEBUG);
	}

	public boolean isTraceEnabled()
	{
		return isEnabled(TRACE);
	}

	public boolean isTraceEnabled(Module aModule)
	{
		return isEnabled(TRACE);
	}

	public boolean isVerboseEnabled()
	{
		return isEnabled(VERBOSE);
	}

	public void debug(String aMessage)
	{
		print(DEBUG, null, aMessage, null);
	}

	public void debug(Throwable aThrowable)
	{
		print(DEBUG, null, null, aThrowable);
	}

	public void debug(Module aModule, String aMessage)
	{
		print(DEBUG, aModule, aMessage, null);
	}

	public void debug(Module aModule, String aMessage, Throwable aThrowable)
	{
		print(DEBUG, aModule, aMessage, aThrowable);
	}

	public void error(String aMessage)
	{
		print(ERROR, null, aMessage, null);
	}

	public void error(String aMessage, Throwable aThrowable)
	{
		print(ERROR, null, aMessage, aThrowable);
	}

	public void error(Module aModule, String aMessage)
	{
		print(ERROR, aModule, aMessage, null);
	}

	public void error(Module aModule, String aMessage, Throwable aThrowable)
	{
		print(ERROR, aModule, aMessage, aThrowable);
	}

	public void info(String aMessage)
	{
		print(INFO, null, aMessage, null);
	}

	public void info(Module aModule, String aMessage)
	{
		print(INFO, aModule, aMessage, null);
	}

	public void trace(Module aModule, String aMessage)
	{
		print(TRACE, aModule, aMessage, null);
	}

	public void trace(Module aModule, String aMessage, Throwable aThrowable)
	{
		print(TRACE, aModule, aMessage, aThrowable);
	}

	public void verbose(String aMessage)
	{
		print(VERBOSE, null, aMessage, null);
	}

	public void verbose(Throwable aThrowable)
	{
		print(VERBOSE, null, null, aThrowable);
	}

	public void verbose(Module aModule, String aMessage)
	{
		print(VERBOSE, aModule, aMessage, null);
	}

	public void warn(String aMessage)
	{
		print(WARN, null, aMessage, null);
	}

	public void warn(Module aModule, String aMessage)
	{
		print(WARN, aModule, aMessage, null);
	}
}
