/*
 * Builds a connector to the IQueryMatch callback held in a notification object, using that
 * object's Callback as the target. One constructor also takes a listener that the base connector
 * notifies on close, as OngoingQuery does.
 */
package com.dorratra.isengard.ongoingquery;

import com.dorratra.isengard.messageprimitives.callback.CallbackConnector;
import com.dorratra.isengard.messageprimitives.callback.ICallbackConnectorCloseNotification;
import com.dorratra.isengard.messageprimitives.pipe.EndpointNotFoundException;
import com.dorratra.isengard.postoffice.PostOffice;

public class QueryNotificationConnector extends CallbackConnector {
	
	public QueryNotificationConnector(PostOffice po, AQueryNotification helper, ICallbackConnectorCloseNotification notification)
			throws EndpointNotFoundException, ClassNotFoundException {
		// The helper must already hold a callback, set either by its PostOffice constructor or by
		// readExternal.
		super(po, helper.getCallback(), IQueryMatch.class, notification);
	}

	public QueryNotificationConnector(PostOffice po, AQueryNotification helper)
			throws EndpointNotFoundException, ClassNotFoundException {
		super(po, helper.getCallback(), IQueryMatch.class);
	}

}
