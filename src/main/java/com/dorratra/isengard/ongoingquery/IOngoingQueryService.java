/*
 * Remote contract for ongoing queries. A client submits a query along with a notification object
 * and gets back a QueryID, which it later passes to stop the query. Both calls can fail with
 * ConnectionException.
 */
package com.dorratra.isengard.ongoingquery;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.pipe.EndpointNotFoundException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

public interface IOngoingQueryService extends IMessageService {
	
	public final static int kInterfaceVersion = 1;
	
	public QueryID submitOngoingQuery(IQueriable query, com.dorratra.isengard.ongoingquery.AQueryNotification notification) throws ConnectionException, EndpointNotFoundException;	
	
	public void stopOngoingQuery(QueryID queryID) throws ConnectionException;
}
