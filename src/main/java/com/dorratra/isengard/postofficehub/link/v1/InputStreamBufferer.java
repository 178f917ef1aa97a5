package com.dorratra.isengard.postofficehub.link.v1;

import com.dorratra.util.io.NonSyncBufferedInputStream;

import java.io.InputStream;

/**
 * Wraps an input stream in the appropriate buffered input stream.
 */
public abstract class InputStreamBufferer
{
	/**
	 * Returns a new buffered input stream wrapping the given stream.
	 * 
	 * @param input
	 *            the inputstream to wrap in a new buffered input stream.
	 */
	public static InputStream bufferStream(InputStream input)
	{
		// Each call makes a new buffer, so wrap a stream only once; two wrappers would split the
		// read-ahead bytes.
		return new NonSyncBufferedInputStream(input);
	}
}
