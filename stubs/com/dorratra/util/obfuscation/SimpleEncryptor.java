// Stand-in for the maker's util library (com.dorratra.util.obfuscation), not available: byte stream cipher, XOR with a xorshift keystream seeded by an int.
package com.dorratra.util.obfuscation;

public class SimpleEncryptor
{
	private int fState;

	public SimpleEncryptor(int aSeed)
	{
		fState = (aSeed == 0) ? 0x9E3779B9 : aSeed;
	}

	public int encrypt(int aByte)
	{
		return (aByte ^ nextKey()) & 0xFF;
	}

	public void encrypt(byte[] aBytes, int aOffset, int aLength)
	{
		for (int i = aOffset; i < aOffset + aLength; i++)
		{
			aBytes[i] = (byte) (aBytes[i] ^ nextKey());
		}
	}

	private int nextKey()
	{
		fState ^= fState << 13;
		fState ^= fState >>> 17;
		fState ^= fState << 5;
		return fState >>> 24;
	}
}
