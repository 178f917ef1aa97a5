// Stand-in for the maker's util library (com.dorratra.util), not available: something that can be closed.
package com.dorratra.util;

public interface ICloseable
{
	void close();
}
