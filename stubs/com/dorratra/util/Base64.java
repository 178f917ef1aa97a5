// Stand-in for the maker's util library (com.dorratra.util), not available: Base64 over java.util.Base64.
package com.dorratra.util;

public class Base64
{
	/** Decodes standard Base64, skipping line breaks and other non-alphabet characters. */
	public static byte[] decode(byte[] aEncoded)
	{
		return java.util.Base64.getMimeDecoder().decode(aEncoded);
	}

	/** Encodes with the standard alphabet and padding, without line breaks. */
	public static byte[] encodeBytesToBytes(byte[] aData)
	{
		return java.util.Base64.getEncoder().encode(aData);
	}
}
