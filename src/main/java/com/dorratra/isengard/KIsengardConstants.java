package com.dorratra.isengard;

/**
 * Constants shared by the Isengard transports.
 */
public interface KIsengardConstants
{
	/** SSL protocols to ask an SSLContext for, most preferred first. */
	public static final String[] kSSLProtocols = { "TLSv1.3", "TLSv1.2", "TLS" };
}
