/*
 * Concrete manager that keeps queries in a concurrent map, guards creation and removal with a
 * reentrant, writer-preference read/write lock, and runs each notification through a direct
 * executor. Notifications therefore run on the thread that reported the state change, before that
 * call returns.
 */
package com.dorratra.isengard.ongoingquery;

import EDU.oswego.cs.dl.util.concurrent.ConcurrentHashMap;
import EDU.oswego.cs.dl.util.concurrent.DirectExecutor;
import EDU.oswego.cs.dl.util.concurrent.Executor;
import EDU.oswego.cs.dl.util.concurrent.ReadWriteLock;
import EDU.oswego.cs.dl.util.concurrent.ReentrantWriterPreferenceReadWriteLock;
import com.dorratra.isengard.postoffice.PostOffice;

import java.util.Map;

public class QueryServiceManager extends AbstractQueryServiceManager {

	/**
	 * A concurrent map lets the state loops iterate while queries are added or removed.
	 */
	private Map queries = new ConcurrentHashMap();
	
	/**
	 * Reentrant, so a thread that already holds the read lock can take it again.
	 */
	private ReadWriteLock stateLock  =new ReentrantWriterPreferenceReadWriteLock();	
	
	private Executor notifier = new DirectExecutor();
	
	public QueryServiceManager(PostOffice po) {
		super(po);
	}
	
	
	
	/**
	 * If execute reports an interruption, the flag is set again and the notification is skipped.
	 */
	protected void runNotification(Runnable r) {
		try {
			notifier.execute(r);
		}
		catch(InterruptedException e)	{
			Thread.currentThread().interrupt();
		}	
	}
	
	protected Map getQueries() {
		return queries;
	}	
	
	public void acquireReadStateLock() throws InterruptedException {
		stateLock.readLock().acquire();
	}
	
	public void releaseReadStateLock() {
		stateLock.readLock().release();
	}
	
	public void acquireWriteStateLock() throws InterruptedException {
		stateLock.writeLock().acquire();
	}
	
	public void releaseWriteStateLock() {
		stateLock.writeLock().release();
	}	
	
}
