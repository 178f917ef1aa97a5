/*
 * Routing message that announces a reachable post office together with its hop count. It writes
 * both fields after the base message's externalized data, and reads them back in the same way.
 */
package com.dorratra.isengard.postofficehub;

import com.dorratra.isengard.postoffice.PostOfficeSpecifier;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class AddRouteMessage extends ARoutingMessage
{
    private static final long serialVersionUID = 6903200396372336727L;
    private PostOfficeSpecifier fPostOffice;
    private int fHops;

    public AddRouteMessage()
    {
        super();
    }
    
    public AddRouteMessage( PostOfficeSpecifier postOffice, int hops )
    {
        super();
        
        fPostOffice = postOffice;
        fHops = hops;
    }
    
    public PostOfficeSpecifier getPostOffice()
    {
        return( fPostOffice );
    }
    
    public int getHops()
    {
        return( fHops );
    }
    
    public String toString()
    {
        return( super.toString() + "[AddRouteMessage: " + fPostOffice + "]" );
    }

    public void writeExternal( ObjectOutput dataOut ) throws IOException
    {
    	super.writeExternal( dataOut );
    	
    	dataOut.writeObject( fPostOffice );
    	dataOut.writeInt( fHops );
    }
    
    /**
     * Fields must be read in the order writeExternal wrote them: superclass data first, then the
     * post office object, then the hop count int. Changing the order on either side corrupts the
     * stream.
     */
    public void readExternal( ObjectInput dataIn ) throws IOException,
    													  ClassNotFoundException
    {
    	super.readExternal( dataIn );
    	
    	fPostOffice = (PostOfficeSpecifier)dataIn.readObject();
    	fHops = dataIn.readInt();
    }
}
