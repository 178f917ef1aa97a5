// Stand-in for the maker's util library (com.dorratra.util.obfuscation), not available: undoes SimpleEncryptor with the same seed (same XOR keystream).
package com.dorratra.util.obfuscation;

public class SimpleDecryptor
{
	private final SimpleEncryptor fKeystream;

	public SimpleDecryptor(int aSeed)
	{
		fKeystream = new SimpleEncryptor(aSeed);
	}

	public int decrypt(int aByte)
	{
		return fKeystream.encrypt(aByte);
	}

	public void decrypt(byte[] aBytes, int aOffset, int aLength)
	{
		fKeystream.encrypt(aBytes, aOffset, aLength);
	}
}
