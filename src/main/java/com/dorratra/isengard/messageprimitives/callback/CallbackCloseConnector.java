package com.dorratra.isengard.messageprimitives.callback;

import com.dorratra.isengard.messageprimitives.ConnectionException;

import java.lang.ref.WeakReference;

/**
 * Closes a callback it holds only weakly, so holding this connector does not keep the callback
 * alive.
 */
public class CallbackCloseConnector
{
        private volatile WeakReference fReferenceToCallback;
        
		public CallbackCloseConnector(Callback callback)
        {
		        // Only keep a Weak Reference.  This is our only hook to the Service side to
		        // tell if the Service side is still alive.  So if we lose all our references
		        // to the callback, then we will kill the pipe, and the callback
		        // will still be able to get GC'd.
                fReferenceToCallback = new WeakReference(callback);
        }
        
        public final void close() throws ConnectionException
        {
                // Read once into a local so the callback cannot be collected between the null
                // check and the calls.
                Callback callBackToClose = (Callback)fReferenceToCallback.get();
                if (callBackToClose != null)
                {
                        // The handler is told only when the callback has an endpoint.
                        if (callBackToClose.hasEndpoint())
                        		callBackToClose.getHandler().closing();
                        callBackToClose.close();
                }
                // Cleared so a second close does nothing.
                fReferenceToCallback.clear();
        }
}
