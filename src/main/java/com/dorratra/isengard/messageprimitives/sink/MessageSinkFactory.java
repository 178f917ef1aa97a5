package com.dorratra.isengard.messageprimitives.sink;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.util.tree.EntryNotFoundException;

	/**
	 * A helper class to generate MessageSink clients.
	 */
	
	public class MessageSinkFactory
		    {
	
		      /**
		         * Looks up the registered sink for the given interface and starts publishing to it.
		         *
		         * @param   po the post office to use.
		         * @param   sinkInterface a class representing the interface that the user requires access to.
		         * @return  an object of this interface with the message service hidden behind it.
		         * @throws  EntryNotFoundException when the server does not exist.
		         */
				 public  static  Object  getSink(PostOffice po,Class sinkInterface) throws EntryNotFoundException, ConnectionException
	       	{
	          	// The registry path is "/sink/" plus the interface name. A bad path surfaces as
	          	// EntryNotFoundException before any publishing starts.
	          	RegisteredMessageSinkClient  mpc;
				    mpc = new RegisteredMessageSinkClient(po,sinkInterface);
				    mpc.startPublishing();
				    // Only the proxy is handed back; the client stays reachable as its invocation
				    // handler.
				    return mpc.getPublisher();
				    }
}
