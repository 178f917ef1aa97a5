package com.dorratra.isengard.messageprimitives.callback;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.pipe.IMessagePipeData;

/**
 * Handler for a callback pipe. Callback invokes closing() at most once and ignores any
 * ConnectionException it throws.
 */
public interface ICallback extends IMessagePipeData
{
        /** 
         * Called when the remote callback is closing.  Each subclass
         * of callback should specialize this to state that it implements closing.
         * However, simply implementing this method doesn't guarantee that the callback
         * will be called.
         */

        public void closing() throws ConnectionException;
}
