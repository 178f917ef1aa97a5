// Stand-in for the maker's util library (com.dorratra.util.io), not available: unsynchronised input stream over a byte array.
package com.dorratra.util.io;

import java.io.InputStream;

public class NonSyncByteArrayInputStream extends InputStream
{
	private final byte[] fBuffer;
	private int fPosition;

	public NonSyncByteArrayInputStream(byte[] aBytes)
	{
		fBuffer = aBytes;
	}

	public int read()
	{
		return (fPosition < fBuffer.length) ? (fBuffer[fPosition++] & 0xFF) : -1;
	}

	public int read(byte[] aBytes, int aOffset, int aLength)
	{
		if (aOffset < 0 || aLength < 0 || aLength > aBytes.length - aOffset)
		{
			throw new IndexOutOfBoundsException();
		}
		if (aLength == 0)
		{
			return 0;
		}
		if (fPosition >= fBuffer.length)
		{
			return -1;
		}
		int count = Math.min(aLength, fBuffer.length - fPosition);
		System.arraycopy(fBuffer, fPosition, aBytes, aOffset, count);
		fPosition += count;
		return count;
	}

	public long skip(long aCount)
	{
		long count = Math.max(0, Math.min(aCount, fBuffer.length - fPosition));
		fPosition += (int) count;
		return count;
	}

	public int available()
	{
		return fBuffer.length - fPosition;
	}
}
