// Stand-in for the maker's util library (com.dorratra.util.io), not available: object that writes itself and is read back by a public (ObjectInput) constructor.
package com.dorratra.util.io;

import java.io.IOException;
import java.io.ObjectOutput;
import java.io.Serializable;

public interface IConstructorExternalizable extends Serializable
{
	void writeExternal(ObjectOutput aOut) throws IOException;
}
