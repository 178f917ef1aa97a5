// Stand-in for the maker's util library (com.dorratra.util.io), not available: standard GZIP input stream with a larger inflater buffer.
package com.dorratra.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public class FastGZIPInputStream extends GZIPInputStream
{
	private static final int kBufferSize = 8192;

	public FastGZIPInputStream(InputStream aIn) throws IOException
	{
		super(aIn, kBufferSize);
	}
}
