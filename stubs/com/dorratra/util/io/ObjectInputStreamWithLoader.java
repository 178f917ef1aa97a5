// Stand-in for the maker's util library (com.dorratra.util.io), not available: object input stream resolving classes by the IKeyedClassLoader key the writer recorded.
package com.dorratra.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Proxy;

public class ObjectInputStreamWithLoader extends ObjectInputStream
{
	private final IKeyedClassLoader fKeyedClassLoader;

	public ObjectInputStreamWithLoader(InputStream aIn, IKeyedClassLoader aKeyedClassLoader) throws IOException
	{
		super(aIn);
		fKeyedClassLoader = aKeyedClassLoader;
	}

	protected Class resolveClass(ObjectStreamClass aDescriptor) throws IOException, ClassNotFoundException
	{
		String key = (String) readObject();
		Class found = null;
		try
		{
			found = loadClass(key, aDescriptor.getName());
		}
		catch (ClassNotFoundException e)
		{
			// e.g. primitive type names; let the default lookup decide
		}
		return (found != null) ? found : super.resolveClass(aDescriptor);
	}

	protected Class resolveProxyClass(String[] aInterfaces) throws IOException, ClassNotFoundException
	{
		String key = (String) readObject();
		Class[] interfaces = new Class[aInterfaces.length];
		ClassLoader loader = null;
		for (int i = 0; i < aInterfaces.length; i++)
		{
			interfaces[i] = loadClass(key, aInterfaces[i]);
			if (interfaces[i] == null)
			{
				return super.resolveProxyClass(aInterfaces);
			}
			if (loader == null)
			{
				loader = interfaces[i].getClassLoader();
			}
		}
		return Proxy.getProxyClass(loader, interfaces);
	}

	private Class loadClass(String aKey, String aClassName) throws ClassNotFoundException
	{
		return (fKeyedClassLoader == null) ? null : fKeyedClassLoader.forName(aKey, aClassName);
	}
}
