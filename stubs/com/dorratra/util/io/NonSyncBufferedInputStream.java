// Stand-in for the maker's util library (com.dorratra.util.io), not available: unsynchronised buffered input stream that never blocks to fill its buffer.
package com.dorratra.util.io;

import java.io.IOException;
import java.io.InputStream;

public class NonSyncBufferedInputStream extends InputStream
{
	private static final int kBufferSize = 8192;

	private final InputStream fIn;
	private final byte[] fBuffer = new byte[kBufferSize];
	private int fPosition;
	private int fCount;

	public NonSyncBufferedInputStream(InputStream aIn)
	{
		fIn = aIn;
	}

	public int read() throws IOException
	{
		if (fPosition >= fCount && !fill())
		{
			return -1;
		}
		return fBuffer[fPosition++] & 0xFF;
	}

	public int read(byte[] aBytes, int aOffset, int aLength) throws IOException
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
			if (aLength >= kBufferSize)
			{
				return fIn.read(aBytes, aOffset, aLength);
			}
			if (!fill())
			{
				return -1;
			}
		}
		int count = Math.min(aLength, fCount - fPosition);
		System.arraycopy(fBuffer, fPosition, aBytes, aOffset, count);
		fPosition += count;
		return count;
	}

	public long skip(long aCount) throws IOException
	{
		if (aCount <= 0)
		{
			return 0;
		}
		int buffered = fCount - fPosition;
		if (buffered > 0)
		{
			int count = (int) Math.min(aCount, buffered);
			fPosition += count;
			return count;
		}
		return fIn.skip(aCount);
	}

	public int available() throws IOException
	{
		return (fCount - fPosition) + fIn.available();
	}

	public void close() throws IOException
	{
		fIn.close();
	}

	// one read from below, blocking only until some bytes arrive; false at end of stream
	private boolean fill() throws IOException
	{
		fPosition = 0;
		fCount = 0;
		int count;
		do
		{
			count = fIn.read(fBuffer, 0, kBufferSize);
		} while (count == 0);
		if (count < 0)
		{
			return false;
		}
		fCount = count;
		return true;
	}
}
