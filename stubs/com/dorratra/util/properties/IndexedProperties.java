// Stand-in for the maker's util library (com.dorratra.util.properties), not available: Properties with trimmed, indexed and list lookups.
package com.dorratra.util.properties;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

public class IndexedProperties extends Properties
{
	/** A copy of aSource. */
	public static IndexedProperties newInstance(IndexedProperties aSource)
	{
		IndexedProperties copy = new IndexedProperties();
		copy.putAll(aSource);
		return copy;
	}

	/** The value trimmed, or null if absent. */
	public String getTrimmedProperty(String aKey)
	{
		String value = getProperty(aKey);
		return value == null ? null : value.trim();
	}

	/** Value of "aKey.aIndex" if present, else the aIndex-th comma-separated entry of aKey (a single entry unchanged), else null. */
	public String getIndexedProperty(String aKey, int aIndex)
	{
		String value = getProperty(aKey + "." + aIndex);
		if (value != null)
			return value;
		value = getProperty(aKey);
		if (value == null || value.indexOf(',') < 0)
			return aIndex == 0 ? value : null;
		String[] entries = value.split(",");
		return aIndex < entries.length ? entries[aIndex].trim() : null;
	}

	/** Value of aKey split on any character of aSeparators, empty parts dropped; aDefault if absent or blank. */
	public String[] safeGetSeparatedProperty(String aKey, String aSeparators, String[] aDefault)
	{
		String value = getProperty(aKey);
		if (value == null)
			return aDefault;
		List<String> parts = new ArrayList<String>();
		for (StringTokenizer tokens = new StringTokenizer(value, aSeparators); tokens.hasMoreTokens();)
		{
			String part = tokens.nextToken().trim();
			if (part.length() > 0)
				parts.add(part);
		}
		return parts.isEmpty() ? aDefault : parts.toArray(new String[parts.size()]);
	}
}
