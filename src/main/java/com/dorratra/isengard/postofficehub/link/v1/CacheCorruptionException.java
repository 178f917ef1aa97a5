package com.dorratra.isengard.postofficehub.link.v1;

import java.io.IOException;

/**
 * A process on the other side has sent something that will result in
 * the cache not being maintained.  This usually means an error has occurred
 * and the caching strategy can no longer be trusted.
 */
public class CacheCorruptionException extends IOException
{
	private static final long serialVersionUID = 1L;

	public CacheCorruptionException()
	{
		super();
	}

	/**
	 * Subclasses IOException, so callers that catch only IOException from stream code also receive
	 * it.
	 */
	public CacheCorruptionException(String msg)
	{
		super(msg);
	}
}
