// Stand-in for the maker's util library (com.dorratra.util.io), not available: unsynchronised buffered output stream; flush pushes the buffer and flushes below.
package com.dorratra.util.io;

import java.io.IOException;
import java.io.OutputStream;

public class NonSyncBufferedOutputStream extends OutputStream
{
	private static final int kBufferSize = 8192;

	private final OutputStream fOut;
	private final byte[] fBuffer = new byte[kBufferSize];
	private int fCount;

	public NonSyncBufferedOutputStream(OutputStream aOut)
	{
		fOut = aOut;
	}

	public void write(int aByte) throws IOException
	{
		if (fCount >= kBufferSize)
		{
			flushBuffer();
		}
		fBuffer[fCount++] = (byte) aByte;
	}

	public void write(byte[] aBytes, int aOffset, int aLength) throws IOException
	{
		if (aOffset < 0 || aLength < 0 || aLength > aBytes.length - aOffset)
		{
			throw new IndexOutOfBoundsException();
		}
		if (aLength >= kBufferSize)
		{
			flushBuffer();
			fOut.write(aBytes, aOffset, aLength);
			return;
		}
		if (aLength > kBufferSize - fCount)
		{
			flushBuffer();
		}
		System.arraycopy(aBytes, aOffset, fBuffer, fCount, aLength);
		fCount += aLength;
	}

	public void flush() throws IOException
	{
		flushBuffer();
		fOut.flush();
	}

	public void close() throws IOException
	{
		try
		{
			flush();
		}
		finally
		{
			fOut.close();
		}
	}

	private void flushBuffer() throws IOException
	{
		if (fCount > 0)
		{
			int count = fCount;
			fCount = 0;
			fOut.write(fBuffer, 0, count);
		}
	}
}
