/*
 * Tracks ongoing queries by QueryID and pushes match updates to their clients. Each OngoingQuery
 * gets a new ID, opens a connector to the client's notification, and then puts itself in the map
 * that the subclass supplies. Adding a query sends its current matches followed by
 * initialMatchesFinished. stateAdded, stateRemoved and stateChanged ask every registered query
 * which of the given items it matches, and hand the resulting notifications to runNotification.
 * When a connector reports that it is closing, its query is removed. The subclass provides the
 * map, how notifications run, and the read/write lock used around creating and removing queries.
 */
package com.dorratra.isengard.ongoingquery;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.CallbackConnector;
import com.dorratra.isengard.messageprimitives.callback.ICallbackConnectorCloseNotification;
import com.dorratra.isengard.messageprimitives.pipe.EndpointNotFoundException;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.util.exception.UnexpectedExceptionError;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public abstract class AbstractQueryServiceManager {
	
	
	
	/**
	 * Last issued number. getNewID pre-increments it under the object's monitor, so the first ID
	 * is 1 and IDs stay distinct until the int wraps.
	 */
	private int id = 0;	

	protected AbstractQueryServiceManager(PostOffice po)	{
		this.po = po;
	}

	private final PostOffice po;
	
	
	/**
	 * The subclass decides on which thread, and when, each notification runs.
	 */
	protected abstract void runNotification(Runnable r);
	
	/**
	 * Maps QueryID to OngoingQuery. The state methods iterate it while other calls may add or
	 * remove entries.
	 */
	protected abstract Map getQueries();	
	
	public abstract void acquireReadStateLock() throws InterruptedException;
	
	public abstract void releaseReadStateLock();
	
	public abstract void acquireWriteStateLock() throws InterruptedException;
	
	public abstract void releaseWriteStateLock();
	
	/**
	 * Registers an ongoing query and notifies it of the currently matching state
	 */
	public QueryID addOngoingQuery(IQueriable query, AQueryNotification monitor)  throws EndpointNotFoundException {
		// The constructor already registers the query, so state events can reach it before its
		// initial matches are computed below.
		final OngoingQuery ongoingQuery = new OngoingQuery(po, monitor, query);
		
		Collection matches = query.matchState();
		
		// Set initialMatchesFinished = true as this delivers the initial matches
        runNotification(new NotifyAdded(ongoingQuery, matches, true));
		
		return ongoingQuery.getQueryID();
	}


	
	public QueryID addOngoingQuery2(IQueriable query, AQueryNotification monitor) throws EndpointNotFoundException {
		OngoingQuery ongoingQuery = null;
		try {
			// Interruption while waiting becomes UnexpectedExceptionError, and no query is
			// created.
			acquireReadStateLock();
		} catch (InterruptedException e) {
			throw new UnexpectedExceptionError(e);
		}

		try {
			// Only creation and registration run under the read lock; matching and the initial
			// notification run after it is released.
			ongoingQuery = new OngoingQuery(po, monitor, query);
		}
		finally {
			releaseReadStateLock();
		} 
		
		
		Collection matches = query.matchState();
		
		// Set initialMatchesFinished = true as this delivers the initial matches
        runNotification(new NotifyAdded(ongoingQuery, matches, true));		
		
		return ongoingQuery.getQueryID();
	}

	

	private synchronized QueryID getNewID() {
		return new QueryID(++id);
	}
	
	
	private void registerOngoingQuery(OngoingQuery ongoingQuery) {
		getQueries().put(ongoingQuery.getQueryID(), ongoingQuery);
	}
	
	public void removeOngoingQuery(QueryID queryID) {
		try {
			// If interrupted, the interrupt flag is restored and the entry is removed without the
			// lock. Removing an unknown ID leaves the map unchanged.
			acquireReadStateLock();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			getQueries().remove(queryID);
			return;
		}
		
		try {
			getQueries().remove(queryID);
		}
		finally {
			releaseReadStateLock();
		}
	}	
	
	public int getNumQueries() {
		return getQueries().size();
	}
	
	
	
	public void stateAdded(final Object[] stateData){	
		// An empty array returns at once, so no query is asked to match nothing.
		if (stateData.length == 0) return;
		
		for (Iterator i = getQueries().values().iterator(); i.hasNext(); )	{
			OngoingQuery query = (OngoingQuery)i.next();
			
			final Collection matches = query.getQuery().matchAddedState(stateData);
			if (!matches.isEmpty())	{
				// false: these are incremental matches, so initialMatchesFinished is not sent
				// again.
				runNotification( new NotifyAdded(query, matches, false) );
			}	
		}
	}	
	
	public void stateRemoved(final Object[] stateData) {
		if (stateData.length == 0) return;
		
		for (Iterator i = getQueries().values().iterator(); i.hasNext(); )	{
			OngoingQuery query = (OngoingQuery) i.next();

			// Items this query had matched that are now removed; queries for which this is empty
			// are skipped.
			final Collection lastExited = query.getQuery().matchRemovedState(stateData);

			if (lastExited.isEmpty()) {
				continue;
			}
				
			runNotification(new NotifyRemoved(query,lastExited));

			// Re-notify the query of any state that still matches
			Collection matches = query.getQuery().matchState();

			if (!matches.isEmpty()) {
				try {
					// Sent on the calling thread rather than through runNotification, and a
					// connection failure is ignored, so the loop continues with the next query.
					query.getMatchInterface().dataAdded(matches);
				} catch (ConnectionException e) {
				}
			}
		}
	}	
	
	public void stateChanged(final Object[] stateData){	
		if (stateData.length == 0) return;
		
		for (Iterator i = getQueries().values().iterator(); i.hasNext(); )	{
			OngoingQuery query = (OngoingQuery)i.next();
			final Collection matches = query.getQuery().matchChangedState(stateData);
			
			if (matches.isEmpty()) continue;
			
			// Only queries with at least one changed match are notified.
			runNotification( new NotifyChanged( query, matches) );
		}
	}	
	
	
	
	private void closeQuery(OngoingQuery ongoingQuery) {
		removeOngoingQuery(ongoingQuery.getQueryID());
	}	
	
	
	
	/* INNER CLASSES */
	
	
	protected final class OngoingQuery implements ICallbackConnectorCloseNotification {

		/**
		 * Taken from getNewID when the query is constructed; it is the map key.
		 */
		private final QueryID queryID;
		private final IQueriable query;
		private final QueryNotificationConnector connector;

		/**
		 * Takes an ID, opens the connector with this object as its close listener, and registers
		 * itself last, so a failed connector never gets into the map.
		 */
		public OngoingQuery(PostOffice po, AQueryNotification notificationHandler, IQueriable query) throws EndpointNotFoundException {
			this.queryID = getNewID();
			this.query = query;
	
			try {
                connector = new QueryNotificationConnector(po, notificationHandler, this);
			}
            catch (EndpointNotFoundException e) {
                // Runs removeOngoingQuery for the new ID, which takes the read lock, and then
                // passes the exception to the caller.
                removeOngoingQuery(queryID);
                throw e;
            }
            catch (ClassNotFoundException e) {
                // Throws ClassNotFoundException unchecked through rethrow, so the constructor does
                // not declare it.
                throw this.<RuntimeException>rethrow(e);
            }
			registerOngoingQuery(this);
		}
		
		public void close()	{
			connector.close();
		}
	
		public IQueriable getQuery() {
			return (query);
		}
	
		public QueryID getQueryID() {
			return (queryID);
		}
		
		/**
		 * A connector that is closing drops its query from the map, so the query gets no further
		 * state notifications.
		 */
		public void closing(CallbackConnector which) {
            closeQuery(this);		    
		}
		
        public IQueryMatch getMatchInterface() {
			return (IQueryMatch)connector.getInterface();
		}

		// Rethrows a checked exception without declaring it
		private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}	



/**
 * With empty state, dataAdded is skipped, but initialMatchesFinished is still sent when flagged. A
 * query with no initial matches therefore still learns that the initial pass is done.
 */
private class NotifyAdded implements Runnable {

	private final Collection state;
	private final OngoingQuery notify;
	private final boolean initialMatchesFinished;

	public NotifyAdded(OngoingQuery notify, Collection state, boolean initialMatchesFinished) {
		this.notify = notify;
		this.state = state;
		this.initialMatchesFinished = initialMatchesFinished;
	}	

	public void run() {
		try {
			if (!state.isEmpty()) {
				notify.getMatchInterface().dataAdded(state);
			}
			if (initialMatchesFinished) {
				notify.getMatchInterface().initialMatchesFinished();
			}
		}
		catch(ConnectionException e) {
			//								DO NOTHING
		}
	}			
}

/**
 * Delivers one batch of changed matches to one query; a ConnectionException is dropped.
 */
private class NotifyChanged implements Runnable {

	private final Collection state;
	private final OngoingQuery notify;

	public NotifyChanged(OngoingQuery notify, Collection state) {
		this.notify = notify;
		this.state = state;
	}	

	public void run() {
		try {
			notify.getMatchInterface().dataChanged(state);
		}
		catch(ConnectionException e) {
			//								DO NOTHING
		}
	}			
}


/**
 * Delivers the matches that left one query; a ConnectionException is dropped.
 */
private class NotifyRemoved implements Runnable {

	private final Collection state;
	private final OngoingQuery notify;

	public NotifyRemoved(OngoingQuery notify, Collection state) {
		this.notify = notify;
		this.state = state;
	}	

	public void run() {
		try {
			notify.getMatchInterface().dataRemoved(state);
		}
		catch(ConnectionException e) {
			//								DO NOTHING
		}
	}			
}




}
