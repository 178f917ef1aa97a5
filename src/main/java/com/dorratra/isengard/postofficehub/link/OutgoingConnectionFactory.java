/*
 * Picks the kind of outgoing link: socket-based gives an OutgoingConnection, HTTP-based an
 * HttpOutgoingConnection. Both are built from the same configuration, locator and hub, and neither
 * is connected until the caller invokes connect.
 */
package com.dorratra.isengard.postofficehub.link;

import com.dorratra.isengard.api.ServerInstanceLocator;
import com.dorratra.isengard.api.TransportConfiguration;
import com.dorratra.isengard.postoffice.PostOfficeHub;

public final class OutgoingConnectionFactory
{

    public IOutgoingConnection newSocketBasedConnection(TransportConfiguration transportConfig, ServerInstanceLocator serverLocator, PostOfficeHub hub)
    {
        return new OutgoingConnection(transportConfig, serverLocator, hub);
    }

    public IOutgoingConnection newHttpBasedConnection(TransportConfiguration transportConfig, ServerInstanceLocator serverLocator, PostOfficeHub hub)
    {
        return new HttpOutgoingConnection(transportConfig, serverLocator, hub);
    }
}
