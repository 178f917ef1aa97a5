// Stand-in for the maker's util library (com.dorratra.util.io), not available: encrypts every byte written with a SimpleEncryptor, holding nothing back.
package com.dorratra.util.io;

import com.dorratra.util.obfuscation.SimpleEncryptor;

import java.io.IOException;
import java.io.OutputStream;

public class EncryptOutputStream extends OutputStream
{
	private final OutputStream fOut;
	private final SimpleEncryptor fEncryptor;
	private final byte[] fBuffer = new byte[8192];

	public EncryptOutputStream(OutputStream aOut, SimpleEncryptor aEncryptor)
	{
		fOut = aOut;
		fEncryptor = aEncryptor;
	}

	public void write(int aByte) throws IOException
	{
		fOut.write(fEncryptor.encrypt(aByte));
	}

	public void write(byte[] aBytes, int aOffset, int aLength) throws IOException
	{
		if (aOffset < 0 || aLength < 0 || aLength > aBytes.length - aOffset)
		{
			throw new IndexOutOfBoundsException();
		}
		while (aLength > 0)
		{
			int chunk = Math.min(aLength, fBuffer.length);
			System.arraycopy(aBytes, aOffset, fBuffer, 0, chunk);
			fEncryptor.encrypt(fBuffer, 0, chunk);
			fOut.write(fBuffer, 0, chunk);
			aOffset += chunk;
			aLength -= chunk;
		}
	}

	public void flush() throws IOException
	{
		fOut.flush();
	}

	public void close() throws IOException
	{
		fOut.close();
	}
}
