// Stand-in for the maker's util library (com.dorratra.util.io), not available: java.io.File that can tell absolute Unix and Windows paths apart.
package com.dorratra.util.io;

import java.io.File;

public class ExtendedFile extends File
{
	public ExtendedFile(File aParent, String aChild)
	{
		super(aParent, aChild);
	}

	// "/x", "\x", "C:\x" and "C:/x" are absolute on any platform
	public static boolean isAbsolutePath(String aPath)
	{
		if (aPath == null || aPath.length() == 0)
		{
			return false;
		}
		char first = aPath.charAt(0);
		if (first == '/' || first == '\\')
		{
			return true;
		}
		return aPath.length() >= 3 && Character.isLetter(first) && aPath.charAt(1) == ':'
			&& (aPath.charAt(2) == '\\' || aPath.charAt(2) == '/');
	}
}
