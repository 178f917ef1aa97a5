// Stand-in for the maker's util library (com.dorratra.util.thread), not available: maker of threads.
package com.dorratra.util.thread;

public interface IThreadFactory
{
	/** A new, unstarted thread running aRunnable. */
	Thread IThreadFactory_createNewThread(int aPriority, String aName, Runnable aRunnable);
}
