// Stand-in for the maker's util library (com.dorratra.util.io), not available: object output stream tagging each class with its IKeyedClassLoader key.
package com.dorratra.util.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class ObjectOutputStreamWithLoader extends ObjectOutputStream
{
	private final IKeyedClassLoader fKeyedClassLoader;

	public ObjectOutputStreamWithLoader(OutputStream aOut, IKeyedClassLoader aKeyedClassLoader) throws IOException
	{
		super(aOut);
		fKeyedClassLoader = aKeyedClassLoader;
	}

	protected void annotateClass(Class aClass) throws IOException
	{
		writeObject((fKeyedClassLoader == null) ? null : fKeyedClassLoader.getClassLoaderKey(aClass));
	}

	protected void annotateProxyClass(Class aClass) throws IOException
	{
		annotateClass(aClass);
	}
}
