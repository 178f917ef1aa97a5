// Stand-in for the maker's util library (com.dorratra.util), not available: string helpers.
package com.dorratra.util;

import java.nio.charset.StandardCharsets;

public class StringUtils
{
	/** Trimmed value, or null when the value is null. */
	public static String trim(String aValue)
	{
		return aValue == null ? null : aValue.trim();
	}

	public static boolean isEmpty(String aValue)
	{
		return aValue == null || aValue.length() == 0;
	}

	/** One char per byte (ISO-8859-1); {@link #stringToByteArray} gives the same bytes back. */
	public static String byteArrayToString(byte[] aBytes)
	{
		return new String(aBytes, StandardCharsets.ISO_8859_1);
	}

	public static byte[] stringToByteArray(String aString)
	{
		return aString.getBytes(StandardCharsets.ISO_8859_1);
	}
}
