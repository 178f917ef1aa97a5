/*
 * Pairs a remote caller's post office with its host name, both fixed at construction with no null
 * checks.
 */
package com.dorratra.isengard.postoffice;

public class RemoteCallerInfo
{
	private final PostOfficeSpecifier fRemotePostOffice;
	private final String fRemoteHost;

	public RemoteCallerInfo(
	        PostOfficeSpecifier aRemoteNode, String aRemoteHost)
	{
		fRemotePostOffice = aRemoteNode;
		fRemoteHost = aRemoteHost;
	}

	public PostOfficeSpecifier getRemotePostOffice()
	{
		return fRemotePostOffice;
	}

	public String getRemoteHost()
	{
		return fRemoteHost;
	}
}
