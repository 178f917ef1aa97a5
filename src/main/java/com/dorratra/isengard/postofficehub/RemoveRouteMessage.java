/*
 * Routing message naming a post office whose route is withdrawn. Unlike the add message it carries
 * no hop count and serializes only the post office after the base data.
 */
package com.dorratra.isengard.postofficehub;

import com.dorratra.isengard.postoffice.PostOfficeSpecifier;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class RemoveRouteMessage extends ARoutingMessage
{
    private static final long serialVersionUID = 7156933391558669023L;
    
    private PostOfficeSpecifier fPostOffice;

    public RemoveRouteMessage()
    {
        super();
    }
    
    public RemoveRouteMessage( PostOfficeSpecifier postOffice )
    {
        super();
        
        fPostOffice = postOffice;
    }
    
    public PostOfficeSpecifier getPostOffice()
    {
        return( fPostOffice );
    }
    
    public String toString()
    {
        return( super.toString() + "[RemoveRouteMessage: " + fPostOffice + "]" );
    }
    
    public void writeExternal( ObjectOutput dataOut ) throws IOException
    {
    	super.writeExternal( dataOut );
    	
    	dataOut.writeObject( fPostOffice );
    }
    
    /**
     * Must read exactly the single object writeExternal wrote after the superclass fields;
     * otherwise later data in the stream would be misaligned.
     */
    public void readExternal( ObjectInput dataIn ) throws IOException,
    													  ClassNotFoundException
    {
    	super.readExternal( dataIn );
    	
    	fPostOffice = (PostOfficeSpecifier)dataIn.readObject();
    }
}
