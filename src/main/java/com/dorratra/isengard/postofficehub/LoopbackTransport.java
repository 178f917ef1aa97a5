/*
 * Route transport that hands messages to a local post office instead of sending them over a
 * connection. Route up and down events become post-office-added and post-office-removed calls, and
 * the closed state and shutdown are delegated to that post office.
 */
package com.dorratra.isengard.postofficehub;

import com.dorratra.isengard.message.AMessage;
import com.dorratra.isengard.postoffice.Address;
import com.dorratra.isengard.postoffice.PostOffice;

public class LoopbackTransport implements IRouteTransport
{
    private PostOffice fPostOffice;

    public LoopbackTransport( PostOffice po )
    {
        fPostOffice = po;
    }

    public void sendMessage( AMessage message, Address destination )
    {
        /* Relay to the post office below; routing messages are dropped */
        if( !( message instanceof ARoutingMessage ) )
        {
            fPostOffice.deliverFromHub( message, destination );
        }
    }

    public void routeUp( Route route )
    {
        fPostOffice.postOfficeAdded( route.getPostOffice() );
    }

    public void routeDown( Route route )
    {
        fPostOffice.postOfficeRemoved( route.getPostOffice() );
    }

    public boolean isClosed()
    {
        return( fPostOffice.isClosed() );
    }

    /**
     * Closing this transport closes the post office itself, not just this link.
     */
    public void close()
    {
        fPostOffice.close();
    }

    public String getRouteConnectionInfo()
    {
        return( "Loopback connection" );
    }

    /**
     * Not part of IRouteTransport, so callers need a LoopbackTransport reference to reach it.
     */
    public Address getCanonicalAddress( Address address )
    {
    	return( fPostOffice.getCanonicalAddress( address ) );
    }
    
    public String getType()
    {
    	return( "loopback" );
    }
    
    public String toString()
    {
    	return( "Loopback PO: " + fPostOffice );
    }
}
