/*
 * Routing message that carries the address of an available registry. It serializes that address
 * object after the base message's externalized data.
 */
package com.dorratra.isengard.postofficehub;

import com.dorratra.isengard.postoffice.Address;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class RegistryAvailableMessage extends ARoutingMessage
{
    private static final long serialVersionUID = -5706747618573422145L;
    
    private Address fAddress;

    public RegistryAvailableMessage()
    {
        super();
    }
    
    public RegistryAvailableMessage( Address address )
    {
        super();
        
        fAddress = address;
    }
    
    public Address getAddress()
    {
    	return( fAddress );
    }

    public String toString()
    {
    	return( super.toString() + " RegistryAvailableMessage: {" + fAddress + "}" );
    }
    
    public void writeExternal( ObjectOutput dataOut ) throws IOException
    {
    	super.writeExternal( dataOut );
    	
    	dataOut.writeObject( fAddress );
    }
    
    /**
     * Reads the base fields first and then the address, matching writeExternal. The no-argument
     * constructor leaves the address null until this method fills it.
     */
    public void readExternal( ObjectInput dataIn ) throws IOException,
    													  ClassNotFoundException
    {
    	super.readExternal( dataIn );
    	
    	fAddress = (Address)dataIn.readObject();
    }
}
