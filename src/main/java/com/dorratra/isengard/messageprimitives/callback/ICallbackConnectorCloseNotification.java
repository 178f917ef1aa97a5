/*
 * Tells an owner which CallbackConnector has just closed its pipe.
 */
package com.dorratra.isengard.messageprimitives.callback;

public interface ICallbackConnectorCloseNotification
{
        public void closing(CallbackConnector notification);
}
