package com.dorratra.isengard.util.io;

import com.dorratra.util.io.IKeyedClassLoader;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * {@link ISerializationHandler} provides the interface required for any implementation that provides custom serialization capabilities.
 */
public interface ISerializationHandler
{
	/**
	 * Whatever serialize writes, deserialize must read back in the same order with the same keyed
	 * class loader.
	 */
	void serialize(ObjectOutput output, Object object, IKeyedClassLoader keyedClassLoader) throws IOException;

	Object deserialize(ObjectInput input, IKeyedClassLoader keyedClassLoader) throws ClassNotFoundException, IOException;
}
