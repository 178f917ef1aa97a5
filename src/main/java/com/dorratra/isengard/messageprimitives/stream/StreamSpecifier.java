/*
 * Pairs a stream's name with its address, and can be written to and rebuilt from an object stream;
 * equality and hashing depend only on the address.
 */
package com.dorratra.isengard.messageprimitives.stream;

import com.dorratra.isengard.postoffice.Address;
import com.dorratra.util.io.IConstructorExternalizable;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A Specifier for a stream, holding its name and address.
 */
public class StreamSpecifier implements IConstructorExternalizable
{
	private final String fStreamName;
	private final Address fStreamAddress;

	public StreamSpecifier(String name, Address address)
	{
		fStreamName = name;
		fStreamAddress = address;
	}

	/**
	 * Reads the fields in the same order writeExternal writes them: the name as a UTF string, then
	 * the address object.
	 */
	public StreamSpecifier(ObjectInput in) throws IOException, ClassNotFoundException
	{
		fStreamName = in.readUTF();
		fStreamAddress = (Address) in.readObject();
	}

	public Address getStreamAddress()
	{
		return fStreamAddress;
	}

	public String getStreamName()
	{
		return fStreamName;
	}

	/**
	 * Two specifiers with the same address but different names are equal; hashCode uses the same
	 * address, so hashed collections stay consistent with equals.
	 */
	public boolean equals(Object obj)
	{
		if (this == obj) return true;

		if (obj instanceof StreamSpecifier)
		{
			StreamSpecifier rhs = (StreamSpecifier)obj;
			return rhs.fStreamAddress.equals(fStreamAddress);
		}
		else return false;
	}
	
	public int hashCode()
	{
		return fStreamAddress.hashCode();
	}
	
	public void writeExternal(ObjectOutput out) throws IOException
	{
		out.writeUTF(fStreamName);
		out.writeObject(fStreamAddress);
	}

}
