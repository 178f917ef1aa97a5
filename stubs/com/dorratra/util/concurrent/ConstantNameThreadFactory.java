// Stand-in for the maker's util library (com.dorratra.util.concurrent), not available: util.concurrent thread factory giving every thread the same name.
package com.dorratra.util.concurrent;

import EDU.oswego.cs.dl.util.concurrent.ThreadFactory;

import com.dorratra.util.thread.IThreadFactory;

public class ConstantNameThreadFactory implements ThreadFactory
{
	private final String fName;
	private final IThreadFactory fDelegate;

	public ConstantNameThreadFactory(String aName, IThreadFactory aDelegate)
	{
		fName = aName;
		fDelegate = aDelegate;
	}

	/** A new unstarted thread from the delegate, named fName, normal priority. */
	public Thread newThread(Runnable aRunnable)
	{
		return fDelegate.IThreadFactory_createNewThread(Thread.NORM_PRIORITY, fName, aRunnable);
	}
}
