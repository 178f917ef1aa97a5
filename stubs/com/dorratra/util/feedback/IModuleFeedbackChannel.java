// Stand-in for the maker's util library (com.dorratra.util.feedback), not available: logging channel with per-module messages.
package com.dorratra.util.feedback;

/** Levels from most to least severe: error, warn, info, verbose, debug, trace. */
public interface IModuleFeedbackChannel
{
	boolean isDebugEnabled();

	boolean isDebugEnabled(Module aModule);

	boolean isTraceEnabled();

	boolean isTraceEnabled(Module aModule);

	boolean isVerboseEnabled();

	void debug(String aMessage);

	void debug(Throwable aThrowable);

	void debug(Module aModule, String aMessage);

	void debug(Module aModule, String aMessage, Throwable aThrowable);

	void error(String aMessage);

	void error(String aMessage, Throwable aThrowable);

	void error(Module aModule, String aMessage);

	void error(Module aModule, String aMessage, Throwable aThrowable);

	void info(String aMessage);

	void info(Module aModule, String aMessage);

	void trace(Module aModule, String aMessage);

	void trace(Module aModule, String aMessage, Throwable aThrowable);

	void verbose(String aMessage);

	void verbose(Throwable aThrowable);

	void verbose(Module aModule, String aMessage);

	void warn(String aMessage);

	void warn(Module aModule, String aMessage);
}
