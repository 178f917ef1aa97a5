package com.dorratra.isengard.messageprimitives.callback;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.InvalidIsengardInterface;
import com.dorratra.isengard.messageprimitives.pipe.AAsyncMessagePipeEndpoint;
import com.dorratra.isengard.messageprimitives.pipe.EndpointNotFoundException;
import com.dorratra.isengard.messageprimitives.pipe.IMessagePipeData;
import com.dorratra.isengard.postoffice.Address;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.util.ICloseable;
import com.dorratra.util.exception.UnexpectedExceptionError;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Serializable handle to a callback. On the service side it lazily creates and owns a pipe
 * endpoint when first written. A copy read from a stream holds only fPipeAddress; its post office,
 * handler and endpoint stay null.
 */
public class Callback implements Externalizable, ICloseable
{
        private static final long serialVersionUID = -7036188355773696061L;
        private AAsyncMessagePipeEndpoint    fEndpoint;
        private PostOffice      fPostOffice;
        private CallbackConnector fConnector;
        private ICallback fCallbackHandler;
        private Address fPipeAddress;
        private Class fCallbackInterface;
        private boolean fClosed;
        
        /**
         * Reports pipe closure back to its Callback, so the handler's closing() can run.
         */
        private static class LocalAsyncMessagePipeEndpoint extends AAsyncMessagePipeEndpoint
        {
                final Callback callback;
                
                public LocalAsyncMessagePipeEndpoint(Callback callback, PostOffice po, Class clazz, IMessagePipeData handler) throws InvalidIsengardInterface
                { super(po, clazz, handler); this.callback = callback; }
                
                protected void onPipeClosed()
                { callback.connectorClose(); }
        }
        
         public Callback()
        { }
        
        protected Callback(Class callbackInterface, ICallback callbackHandler)
        {
                fCallbackHandler = callbackHandler;
                fCallbackInterface = callbackInterface;
        }
        
        // Use this one to create a Callback object.
        public Callback(PostOffice po, Class callbackInterface, ICallback callbackHandler)
        {
                fPostOffice = po;
                fCallbackHandler = callbackHandler;
                fCallbackInterface = callbackInterface;
        }
        
        public ICallback getHandler()
        { return fCallbackHandler; }
        
        public PostOffice getPostOffice()
        { return fPostOffice; }
        
        /**
         * The connector is stored even when already closed. The exception then tells the caller
         * the callback is gone.
         */
        synchronized void setCallbackConnector(CallbackConnector notification) throws EndpointNotFoundException
        { 
        			fConnector = notification;
        			if (fClosed)
        					throw new EndpointNotFoundException();
    		}

    	CallbackConnector getConnectorCloseNotification()
    	{ return fConnector; }
        
        
        /**
         * Repeated calls do nothing. With a local endpoint, closing it closes the pipe. Without
         * one, the connector is told that this client is closing.
         */
        public synchronized void close()
        {
                // We're already closed.
                if (fClosed)
                        return;
                fClosed = true;
                if (fEndpoint != null)
                {
                		fEndpoint.close();
                		fEndpoint = null;
                }
                else if (fConnector != null)
                		fConnector.clientClosing();
        }
        
        public synchronized boolean isClosed()
        { return fClosed; }
    	
        /**
         * Called when the pipe closes. The flag is set under the lock, so closing() runs at most
         * once. The handler is called outside the lock, so a slow handler does not block close()
         * or writeExternal. A ConnectionException from the handler is ignored.
         */
        void connectorClose()
        { 
        	synchronized(this)
        	{
        		if (fClosed)
        			return;
        		fClosed = true;
        	}
        	try
        	{
	        	if (fCallbackHandler != null)
	        		fCallbackHandler.closing();
        	}
        	catch (ConnectionException e) {}
        }

        final Address getRemotePipeAddress()
        { return fPipeAddress; }
        
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException 
		{
		    // Only get here by pipe endpoint.
		    // So we're a remote Client.
		    fPipeAddress = (Address)in.readObject();
		}

        // Only get here if this Callback is a local object.
		// So we're a local Service.
        public synchronized void writeExternal(ObjectOutput out) throws IOException 
        {
        	   // If the post office is null and the pipe address isn't, we're a remote client.
        	   if ((fPostOffice == null) && (fPipeAddress != null))
			   {
        	   			// A remote copy forwards the same pipe address instead of creating a new
        	   			// endpoint.
        	   			out.writeObject(fPipeAddress);
        	   			return;        	   			
			   }
        	   
               // Otherwise, we shouldn't be open yet.
               if (fEndpoint == null)
               {
                       try
                       {
                             // Created on the first write only. Later writes reuse this endpoint
                             // and send the same pipe address.
                             fEndpoint = new LocalAsyncMessagePipeEndpoint(this, fPostOffice, fCallbackInterface, fCallbackHandler);
                       }
                       catch (InvalidIsengardInterface e)
                       {
                               // The interface was fixed at construction, so an invalid one here
                               // is treated as an unexpected error.
                               throw new UnexpectedExceptionError(e);
                       }
               }
               out.writeObject(fEndpoint.getPipeAddress());
               // If we're closed, we call close on our locally remaining pipe to kill it as
               // no one will be able to get at this callback now.
               if (fClosed)
               {
    		           	fEndpoint.close();
    		           	fEndpoint = null;
               }
        }

        protected void finalize() throws Throwable
        {
                // Since there will be no refs to our pipe endpoint, close it now.
        		// Will flow a message to the dead endpoint on the client side
        		// which will close their pipe.
                if (fEndpoint != null)
                {
                	   	fEndpoint.close();
                		fEndpoint = null;
                }
        }
        
        /**
         * True only while a local endpoint exists. writeExternal creates it, and close or finalize
         * clears it.
         */
        boolean hasEndpoint()
        {
        		if (fEndpoint != null)
        			return true;
        		return false;
        }
}
