package com.dorratra.isengard.messageprimitives.callback;

import com.dorratra.isengard.messageprimitives.InvalidIsengardInterface;
import com.dorratra.isengard.messageprimitives.pipe.AAsyncMessagePipeEndpoint;
import com.dorratra.isengard.messageprimitives.pipe.EndpointNotFoundException;
import com.dorratra.isengard.messageprimitives.pipe.IMessagePipeData;
import com.dorratra.isengard.messageprimitives.pipe.IMessagePipeNotification;
import com.dorratra.isengard.postoffice.Address;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.util.exception.UnexpectedExceptionError;

/**
 * Connects to a callback, either directly to a local handler or through a pipe to a remote one.
 * Handles closing from either side once.
 */
public class CallbackConnector implements IMessagePipeData, IMessagePipeNotification
{
        private AAsyncMessagePipeEndpoint fEndpoint;
        /**
         * Guarded by this; close and closing check and set it under the lock, so teardown runs
         * only once.
         */
        private boolean fIsClosed;
        private final ICallbackConnectorCloseNotification fNotification;
        private final ICallback fConnector;
        private final Callback fCallback;
        
        public CallbackConnector(PostOffice po, Callback remoteCallback, Class callbackClass) throws EndpointNotFoundException
        { this(po, remoteCallback, callbackClass, null); }
        
        public CallbackConnector(PostOffice    po, Callback remoteCallback, Class callbackClass, ICallbackConnectorCloseNotification closeNotification) throws EndpointNotFoundException
        {
        	fNotification = closeNotification;
        	fIsClosed = false;

        	fCallback = remoteCallback;
        	
        	// A null callback counts as a missing endpoint.
        	if (remoteCallback == null)
        		throw new EndpointNotFoundException();

        	Address addr = remoteCallback.getRemotePipeAddress();
        	if (addr == null)
        	{
        			// If we are in the same address space (using the local post office), then the call back
        			// object will already contain the handler itself.  We still want
        			// our callback connector to handle the logic of callbacks being closed, so
        			// this connection object tries to close off all connections it can, including
        			// a locally connected callback.
        			// So, we just obtain the handler from the Callback wrapper.
        			fConnector = remoteCallback.getHandler();
        			// The callback has no pipe address, so it was produced in this
        			// environment and is a local object to us.
        			// Therefore, we link this connector into the callback so that closing
        			// the callback also closes this connector.
        			remoteCallback.setCallbackConnector(this);
        	}
        	else
        	{
		        try
		        {
		                fEndpoint = new AAsyncMessagePipeEndpoint(po, callbackClass, this);
		        }
			    catch (InvalidIsengardInterface e)
			    {
			            throw new UnexpectedExceptionError(e);
			    }
				// Taken from the publisher before connecting; calls through it go over the pipe.
				fConnector = (ICallback)fEndpoint.getPublisher();
				// A post office that is gone closes the endpoint, and with it clears fEndpoint, before this returns.
				AAsyncMessagePipeEndpoint endpoint = fEndpoint;
				try
				{
					fEndpoint.connectToPipeEndpoint(addr);
				}
				catch (EndpointNotFoundException e)
				{
					// Uses the local copy, so the endpoint is closed even when fEndpoint has
					// already been cleared. The exception is rethrown and no connector results.
					endpoint.close();
					throw e;
				}
        	}
        }
        
        /**
         * The handler itself for a local callback, the pipe publisher for a remote one.
         */
        public ICallback getInterface()
        { return fConnector; }
                public synchronized boolean isClosed()
        { return fIsClosed; }
        
        // For clients.
        public void close()
        {
        	// Only the first of close and closing gets past this; later calls return.
        	synchronized(this)
        	{
        			if (fIsClosed)
        					return;
        			fIsClosed = true;
        	}
        	// Null for a local callback, which has no endpoint.
        	if (fEndpoint != null)
        	{
        			fEndpoint.close();
        			fEndpoint = null;
        	}
        	// This path tells the callback; closing tells fNotification instead.
        	fCallback.connectorClose();
        }
        
        /**
         * Teardown when the other side closes; the close notification is sent, the callback is not
         * told.
         */
        private void closing()
        {
        	synchronized(this)
        	{
        			if (fIsClosed)
        					return;
        			fIsClosed = true;
        	}
        	
        	if (fEndpoint != null)
        	{
        		fEndpoint.close();
        		fEndpoint = null;
        	}
        	if (fNotification != null)
        			fNotification.closing(this);
        }

		/**
		 * The endpoint reports that the pipe closed.
		 */
		public void pipeClosed()
        { closing(); }
        
		// This is only called from the "local" callback.  When the remote callback is closed
		// we won't hear about it directly, we will know only by later sending a message to it and getting
		// a PipeClosed on the endpoint.
		public void clientClosing()
        {
				// We must be in the same address space.  Therefore, we will only hear about the callback closing
				// if it is closed through this object.
				closing();
        }
}
