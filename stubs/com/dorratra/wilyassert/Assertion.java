// Stand-in for the maker's assertion library (com.dorratra.wilyassert), not available: always-on assertions.
package com.dorratra.wilyassert;

public class Assertion
{
	public static void wilyAssert(boolean aCondition)
	{
		if (!aCondition)
			throw new AssertionError();
	}

	public static void wilyAssert(boolean aCondition, String aMessage)
	{
		if (!aCondition)
			throw new AssertionError(aMessage);
	}
}
