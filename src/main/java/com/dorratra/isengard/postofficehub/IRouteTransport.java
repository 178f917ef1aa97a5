/*
 * Link a route uses to carry messages toward a post office and to learn when routes come up or go
 * down.
 */
package com.dorratra.isengard.postofficehub;

import com.dorratra.isengard.message.AMessage;
import com.dorratra.isengard.postoffice.Address;

public interface IRouteTransport
{
    public void sendMessage( AMessage message, Address destination );

    public void routeUp( Route route );

    public void routeDown( Route route );

    public boolean isClosed();

    public void close();

    public String getRouteConnectionInfo();

    public String getType();
}
