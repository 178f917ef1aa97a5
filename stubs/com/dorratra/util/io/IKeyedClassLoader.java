// Stand-in for the maker's util library (com.dorratra.util.io), not available: names a class's loader by a key and loads classes by (key, name); null = "not mine".
package com.dorratra.util.io;

public interface IKeyedClassLoader
{
	String getClassLoaderKey(Class aClass);

	Class forName(String aClassLoaderKey, String aClassName) throws ClassNotFoundException;
}
