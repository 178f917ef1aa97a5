// Stand-in for the maker's util library (com.dorratra.util.io), not available: decrypts exactly the bytes read with a SimpleDecryptor.
package com.dorratra.util.io;

import com.dorratra.util.obfuscation.SimpleDecryptor;

import java.io.IOException;
import java.io.InputStream;

public class EncryptInputStream extends InputStream
{
	private final InputStream fIn;
	private final SimpleDecryptor fDecryptor;

	public EncryptInputStream(InputStream aIn, SimpleDecryptor aDecryptor)
	{
		fIn = aIn;
		fDecryptor = aDecryptor;
	}

	public int read() throws IOException
	{
		int value = fIn.read();
		return (value < 0) ? value : fDecryptor.decrypt(value);
	}

	public int read(byte[] aBytes, int aOffset, int aLength) throws IOException
	{
		int count = fIn.read(aBytes, aOffset, aLength);
		if (count > 0)
		{
			fDecryptor.decrypt(aBytes, aOffset, count);
		}
		return count;
	}

	public long skip(long aCount) throws IOException
	{
		// read through the decryptor so the keystream stays in step
		byte[] scratch = new byte[(int) Math.min(Math.max(aCount, 0), 8192)];
		long skipped = 0;
		while (skipped < aCount)
		{
			int count = read(scratch, 0, (int) Math.min(scratch.length, aCount - skipped));
			if (count <= 0)
			{
				break;
			}
			skipped += count;
		}
		return skipped;
	}

	public int available() throws IOException
	{
		return fIn.available();
	}

	public void close() throws IOException
	{
		fIn.close();
	}
}
