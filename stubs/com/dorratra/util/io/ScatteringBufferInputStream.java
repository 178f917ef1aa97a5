// Stand-in for the maker's util library (com.dorratra.util.io), not available: growable input stream fed by appended arrays; reads never block (-1 when nothing is unread).
package com.dorratra.util.io;

import java.io.InputStream;

public class ScatteringBufferInputStream extends InputStream
{
	private byte[] fBuffer;
	private int fPosition;
	private int fCount;
	private boolean fClosed;

	public ScatteringBufferInputStream(int aInitialSize)
	{
		fBuffer = new byte[Math.max(aInitialSize, 1)];
	}

	public void fillFromArray(byte[] aBytes)
	{
		if (fClosed || aBytes == null || aBytes.length == 0)
		{
			return;
		}
		if (aBytes.length > fBuffer.length - fCount)
		{
			int unread = fCount - fPosition;
			if (unread + aBytes.length > fBuffer.length)
			{
				byte[] grown = new byte[Math.max(unread + aBytes.length, 2 * fBuffer.length)];
				System.arraycopy(fBuffer, fPosition, grown, 0, unread);
				fBuffer = grown;
			}
			else
			{
				System.arraycopy(fBuffer, fPosition, fBuffer, 0, unread);
			}
			fPosition = 0;
			fCount = unread;
		}
		System.arraycopy(aBytes, 0, fBuffer, fCount, aBytes.length);
		fCount += aBytes.length;
	}

	public int read()
	{
		return (fPosition < fCount) ? (fBuffer[fPosition++] & 0xFF) : -1;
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
		if (fPosition >= fCount)
		{
			return -1;
		}
		int count = Math.min(aLength, fCount - fPosition);
		System.arraycopy(fBuffer, fPosition, aBytes, aOffset, count);
		fPosition += count;
		return count;
	}

	public int available()
	{
		return fCount - fPosition;
	}

	public void close()
	{
		fClosed = true;
		fPosition = 0;
		fCount = 0;
	}
}
