// Stand-in for the maker's util library (com.dorratra.util.clock), not available: the wall clock.
package com.dorratra.util.clock;

public class MasterClock
{
	public static long currentTimeMillis()
	{
		return System.currentTimeMillis();
	}
}
