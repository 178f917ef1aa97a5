// Stand-in for the maker's util library (com.dorratra.util.adt), not available: synchronised map with int keys.
package com.dorratra.util.adt;

import java.util.HashMap;
import java.util.Map;

public class IntHashMap
{
	private final Map<Integer, Object> fMap = new HashMap<Integer, Object>();

	public synchronized Object put(int aKey, Object aValue)
	{
		return fMap.put(aKey, aValue);
	}

	/** The value for aKey, or null if there is none. */
	public synchronized Object get(int aKey)
	{
		return fMap.get(aKey);
	}
}
