// Stand-in for the maker's util library (com.dorratra.util.io), not available: unsynchronised growable byte array output stream.
package com.dorratra.util.io;

import java.io.OutputStream;
import java.util.Arrays;

public class NonSyncByteArrayOutputStream extends OutputStream
{
	private byte[] fBuffer;
	private int fCount;

	public NonSyncByteArrayOutputStream()
	{
		this(256);
	}

	public NonSyncByteArrayOutputStream(int aInitialSize)
	{
		if (aInitialSize < 0)
		{
			throw new IllegalArgumentException("Negative initial size: " + aInitialSize);
		}
		fBuffer = new byte[aInitialSize];
	}

	public void write(int aByte)
	{
		ensureCapacity(fCount + 1);
		fBuffer[fCount++] = (byte) aByte;
	}

	public void write(byte[] aBytes, int aOffset, int aLength)
	{
		if (aOffset < 0 || aLength < 0 || aLength > aBytes.length - aOffset)
		{
			throw new IndexOutOfBoundsException();
		}
		ensureCapacity(fCount + aLength);
		System.arraycopy(aBytes, aOffset, fBuffer, fCount, aLength);
		fCount += aLength;
	}

	public int size()
	{
		return fCount;
	}

	public void reset()
	{
		fCount = 0;
	}

	// a fresh copy of exactly the bytes written
	public byte[] toByteArray()
	{
		return Arrays.copyOf(fBuffer, fCount);
	}

	private void ensureCapacity(int aNeeded)
	{
		if (aNeeded < 0)
		{
			throw new OutOfMemoryError("Byte array too large");
		}
		if (aNeeded > fBuffer.length)
		{
			fBuffer = Arrays.copyOf(fBuffer, Math.max(aNeeded, Math.max(2 * fBuffer.length, 32)));
		}
	}
}
