// Stand-in for the maker's util library (com.dorratra.util.thread), not available: plain thread factory.
package com.dorratra.util.thread;

public class DefaultThreadFactory implements IThreadFactory
{
	private final boolean fDaemon;

	public DefaultThreadFactory(boolean aDaemon)
	{
		fDaemon = aDaemon;
	}

	public Thread IThreadFactory_createNewThread(int aPriority, String aName, Runnable aRunnable)
	{
		Thread thread = new Thread(aRunnable, aName);
		thread.setPriority(aPriority);
		thread.setDaemon(fDaemon);
		return thread;
	}
}
