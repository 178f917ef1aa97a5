/*
 * Callback a query's client receives: batches of matching items that were added, removed or
 * changed, a marker after the initial set, and exceptions. Each call can fail with
 * ConnectionException.
 */
package com.dorratra.isengard.ongoingquery;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.ICallback;

import java.util.Collection;

public interface IQueryMatch extends ICallback {

	public void dataAdded(Collection data) throws ConnectionException;
	
    public void dataRemoved(Collection data) throws ConnectionException;
	
	public void dataChanged(Collection data) throws ConnectionException;
	
	public void initialMatchesFinished() throws ConnectionException;
	
	public void noticeException(Exception e) throws ConnectionException;
}
