// Stand-in for the maker's util library (com.dorratra.util.feedback), not available: named source of feedback messages.
package com.dorratra.util.feedback;

public class Module
{
	public static final Module kIsengardMessaging = new Module("IsengardMessaging");

	private final String fName;

	public Module(String aName)
	{
		fName = aName;
	}

	public String getName()
	{
		return fName;
	}

	public boolean equals(Object aOther)
	{
		return aOther instanceof Module && fName.equals(((Module) aOther).fName);
	}

	public int hashCode()
	{
		return fName.hashCode();
	}
}
