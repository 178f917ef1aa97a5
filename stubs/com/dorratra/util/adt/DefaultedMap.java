// Stand-in for the maker's util library (com.dorratra.util.adt), not available: map that answers a default value for missing keys.
package com.dorratra.util.adt;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class DefaultedMap extends AbstractMap
{
	private final Map fMap;
	private final Object fDefault;

	private DefaultedMap(Map aMap, Object aDefault)
	{
		fMap = aMap;
		fDefault = aDefault;
	}

	/** Wraps aMap so that get returns aDefault for keys without a (non-null) value; all else goes to aMap. */
	public static Map decorate(Map aMap, Object aDefault)
	{
		return new DefaultedMap(aMap, aDefault);
	}

	public Object get(Object aKey)
	{
		Object value = fMap.get(aKey);
		return value == null ? fDefault : value;
	}

	public Object put(Object aKey, Object aValue)
	{
		return fMap.put(aKey, aValue);
	}

	public Object remove(Object aKey)
	{
		return fMap.remove(aKey);
	}

	public boolean containsKey(Object aKey)
	{
		return fMap.containsKey(aKey);
	}

	public int size()
	{
		return fMap.size();
	}

	public void clear()
	{
		fMap.clear();
	}

	public Set entrySet()
	{
		return fMap.entrySet();
	}
}
