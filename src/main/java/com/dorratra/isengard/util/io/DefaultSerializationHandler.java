/*
 * Serializes the object into its own byte array with a loader-aware object stream and sends that
 * array as one object. deserialize reads the array back and decodes it with the matching stream.
 */
package com.dorratra.isengard.util.io;

import com.dorratra.util.io.IKeyedClassLoader;
import com.dorratra.util.io.NonSyncByteArrayInputStream;
import com.dorratra.util.io.NonSyncByteArrayOutputStream;
import com.dorratra.util.io.ObjectInputStreamWithLoader;
import com.dorratra.util.io.ObjectOutputStreamWithLoader;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class DefaultSerializationHandler implements ISerializationHandler
{
	public void serialize(ObjectOutput output, Object object, IKeyedClassLoader keyedClassLoader) throws IOException
	{
		NonSyncByteArrayOutputStream bos = new NonSyncByteArrayOutputStream();
		ObjectOutputStreamWithLoader objs = new ObjectOutputStreamWithLoader(bos, keyedClassLoader);
		objs.writeObject(object);
		// Closing before toByteArray makes the object stream hand its buffered bytes to bos.
		objs.close();
		output.writeObject(bos.toByteArray());
	}

	public Object deserialize(ObjectInput input, IKeyedClassLoader keyedClassLoader) throws ClassNotFoundException, IOException
	{
		byte[] bytes = (byte[]) input.readObject();
		NonSyncByteArrayInputStream bis = new NonSyncByteArrayInputStream(bytes);
		return new ObjectInputStreamWithLoader(bis, keyedClassLoader).readObject();
	}
}
