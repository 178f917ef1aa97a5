/*
 * Holds a destination post office, the transport leading to it and its hop count. It sends
 * messages by passing them straight to that transport.
 */
package com.dorratra.isengard.postofficehub;

import com.dorratra.isengard.message.AMessage;
import com.dorratra.isengard.postoffice.Address;
import com.dorratra.isengard.postoffice.PostOfficeSpecifier;

public class Route
{
    private PostOfficeSpecifier fPostOffice;

    private IRouteTransport fTransport;

    private int fHops;

    public Route( PostOfficeSpecifier postOffice, IRouteTransport transport, int hops )
    {
        fPostOffice = postOffice;
        fTransport = transport;
        fHops = hops;
    }

    /**
     * The destination is not checked against fPostOffice; the transport alone decides what happens
     * to the message.
     */
    public void sendMessage( AMessage message, Address destination )
    {
        fTransport.sendMessage( message, destination );
    }

    public PostOfficeSpecifier getPostOffice()
    {
        return( fPostOffice );
    }
    
    public int getHops()
    {
        return( fHops );
    }

    public IRouteTransport getRouteTransport()
    {
        return( fTransport );
    }
    
    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        
        // For example, a two-hop route prints as "Post Office: <specifier>, 2 hops via
        // <transport>".
        buffer.append( "Post Office: " ).append( fPostOffice ).append( ", " ).append( fHops ).append( " hops via " ).append( fTransport );
        
        return( buffer.toString() );
    }
}
