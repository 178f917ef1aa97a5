package com.dorratra.isengard.postofficehub.link.v1;

import com.dorratra.isengard.data.IIsengardCachedData;
import com.dorratra.isengard.data.IIsengardWriteReplace;
import com.dorratra.isengard.util.io.DefaultSerializationHandler;
import com.dorratra.isengard.util.io.ISerializationHandler;
import com.dorratra.isengard.util.io.WireFormatClassNameMapper;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.io.IConstructorExternalizable;
import com.dorratra.util.io.IKeyedClassLoader;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import static com.dorratra.isengard.postofficehub.link.v1.IsengardObjectStreamConstants.*;

/**
 * Writes Isengard messages; read back by {@link IsengardObjectInputStream}.
 * <p>
 * The stream starts with the stream version (an int). Each top-level {@link #writeObject(Object)} then writes the cache
 * definitions its object needs (classes, strings, methods, cached data, each with a new ID), followed by the object itself
 * as <code>kControlObjectStart</code>, a length and the encoded bytes, which refer to the definitions by ID only. A reader
 * that fails on an object has thus still read all definitions and all bytes of the object and stays in step with the writer.
 * The markers for {@link #reset()} and {@link #resetCache()} go out in front of the next top-level object; IDs are never
 * reused until the caches of both ends are reset. Primitive data written outside of an object goes straight to the
 * underlying stream.
 */
public class IsengardObjectOutputStream extends ObjectOutputStream
{
	/** Longer strings are sent in place instead of through the string cache. */
	static final int kMaxCachedStringLength = 1024;

	/** Strings are written as chunks of at most this many chars, each fitting writeUTF. */
	static final int kStringChunkLength = 16384;

	/**
	 * Write-side counterpart of the reader's stream, with the same class loader, handler and
	 * feedback channel roles.
	 */
	private final IKeyedClassLoader fKeyedClassLoader;
	private final ISerializationHandler fSerializationHandler;
	private final IModuleFeedbackChannel fFeedbackChannel;

	/** The underlying stream. */
	private final DataOutputStream fRaw;

	/** Where primitive data goes: fRaw outside of an object, else the bytes of the object being written. */
	private DataOutputStream fOut;

	/**
	 * The object is written to fObjectData and the definitions it needs to fDefinitions; both go
	 * out only when the object is complete.
	 */
	private final ByteArrayOutputStream fObjectBytes = new ByteArrayOutputStream();
	private final DataOutputStream fObjectData = new DataOutputStream(fObjectBytes);
	private final ByteArrayOutputStream fDefinitionBytes = new ByteArrayOutputStream();
	private final DataOutputStream fDefinitions = new DataOutputStream(fDefinitionBytes);

	/** Objects written since the last reset, by identity, with their handles. */
	private Map<Object, Integer> fObjects = new IdentityHashMap<Object, Integer>();

	private final Map<Class<?>, Integer> fClassIDs = new HashMap<Class<?>, Integer>();
	private final Map<Method, Integer> fMethodIDs = new HashMap<Method, Integer>();
	private final Map<Object, Integer> fCachedDataIDs = new HashMap<Object, Integer>();
	/**
	 * Insertion order: get does not change which string is evicted, so the reader can mirror the
	 * cache by ID alone.
	 */
	private final Map<String, Integer> fStringIDs = new LinkedHashMap<String, Integer>()
	{
		private static final long serialVersionUID = 1L;

		protected boolean removeEldestEntry(Map.Entry<String, Integer> aEldest)
		{
			// Drops the oldest-defined string once there are more than kStringCacheSize.
			return size() > kStringCacheSize;
		}
	};

	private int fNextClassID;
	private int fNextMethodID;
	private int fNextCachedDataID;
	private int fNextStringID;

	/**
	 * Set while writing the value of cached data: the reader decodes it when first used, maybe after its strings have
	 * left the string cache, so its strings go in place.
	 */
	private boolean fStringsInPlace;

	private boolean fResetPending;
	private boolean fResetCachePending;

	public IsengardObjectOutputStream(OutputStream aOut, int aVersion, IKeyedClassLoader aKeyedClassLoader, IModuleFeedbackChannel aFeedbackChannel) throws IOException
	{
		this(aOut, aVersion, aKeyedClassLoader, new DefaultSerializationHandler(), aFeedbackChannel);
	}

	public IsengardObjectOutputStream(OutputStream aOut, int aVersion, IKeyedClassLoader aKeyedClassLoader, ISerializationHandler aSerializationHandler,
			IModuleFeedbackChannel aFeedbackChannel) throws IOException
	{
		// The protected no-argument constructor makes writeObject call writeObjectOverride.
		super();
		fKeyedClassLoader = aKeyedClassLoader;
		fSerializationHandler = (aSerializationHandler != null) ? aSerializationHandler : new DefaultSerializationHandler();
		fFeedbackChannel = aFeedbackChannel;
		fRaw = new DataOutputStream(aOut);
		fOut = fRaw;
		// Flushed so that the reader's constructor, which blocks reading the version, can finish.
		fRaw.writeInt(aVersion);
		fRaw.flush();
	}

	/**
	 * A stream for data nested in the parent's (e.g. compressed bytes): same class loader, serialization handler and
	 * feedback channel, its own caches, no header.
	 */
	public IsengardObjectOutputStream(IsengardObjectOutputStream aParent, OutputStream aOut) throws IOException
	{
		// No header is written; the parent's stream already carries one.
		super();
		fKeyedClassLoader = aParent.fKeyedClassLoader;
		fSerializationHandler = aParent.fSerializationHandler;
		fFeedbackChannel = aParent.fFeedbackChannel;
		fRaw = new DataOutputStream(aOut);
		fOut = fRaw;
	}

	/**
	 * Writes a method, through the method cache.
	 */
	public void writeMethod(Method aMethod) throws IOException
	{
		Integer id = fMethodIDs.get(aMethod);
		if (id == null)
		{
			int classID = getClassID(aMethod.getDeclaringClass());
			Class<?>[] parameterTypes = aMethod.getParameterTypes();
			int[] parameterIDs = new int[parameterTypes.length];
			for (int i = 0; i < parameterTypes.length; i++)
			{
				parameterIDs[i] = getClassID(parameterTypes[i]);
			}
			// The ID is taken after the class IDs, so the class definitions come before the method
			// definition.
			id = Integer.valueOf(fNextMethodID++);
			fDefinitions.writeByte(kMethodByValue);
			fDefinitions.writeInt(id.intValue());
			fDefinitions.writeInt(classID);
			fDefinitions.writeUTF(aMethod.getName());
			fDefinitions.writeInt(parameterIDs.length);
			for (int i = 0; i < parameterIDs.length; i++)
			{
				fDefinitions.writeInt(parameterIDs[i]);
			}
			fMethodIDs.put(aMethod, id);
		}
		fOut.writeByte(kMethodByID);
		fOut.writeInt(id.intValue());
	}

	/**
	 * Returns whether the class is in the class cache.
	 */
	public boolean isCached(Class aClass)
	{
		return fClassIDs.containsKey(aClass);
	}

	/**
	 * Removes the class from the class cache; its next use defines it again under a new ID.
	 */
	public void removeCache(Class aClass)
	{
		// The reader keeps the old ID; the class is defined again under a new one.
		fClassIDs.remove(aClass);
	}

	/**
	 * Clears the class, string, method and cached data caches of both ends, from the next top-level object on.
	 */
	public void resetCache()
	{
		fResetCachePending = true;
	}

	/**
	 * Forgets the objects written so far at both ends, from the next top-level object on.
	 */
	public void reset() throws IOException
	{
		fResetPending = true;
	}

	protected void writeObjectOverride(Object aObject) throws IOException
	{
		// Called from writeExternal or a serialization handler: the value goes into the enclosing
		// object's bytes.
		if (fOut != fRaw)
		{
			writeValue(aObject);
			return;
		}

		// Reset markers go before this object's definitions; the cache reset must come first
		// because the new definitions restart at ID 0.
		if (fResetPending)
		{
			fObjects.clear();
			fRaw.writeByte(kControlObjectReset);
			fResetPending = false;
		}
		if (fResetCachePending)
		{
			fClassIDs.clear();
			fMethodIDs.clear();
			fCachedDataIDs.clear();
			fStringIDs.clear();
			fNextClassID = 0;
			fNextMethodID = 0;
			fNextCachedDataID = 0;
			fNextStringID = 0;
			fRaw.writeByte(kControlObjectResetCache);
			fResetCachePending = false;
		}

		fOut = fObjectData;
		try
		{
			writeValue(aObject);
		}
		catch (Throwable t)
		{
			// The object is dropped; its definitions still go out so that both caches agree, and the reader
			// forgets the objects it never received.
			fOut = fRaw;
			fObjectBytes.reset();
			fResetPending = true;
			fDefinitionBytes.writeTo(fRaw);
			fDefinitionBytes.reset();
			throw t;
		}
		fOut = fRaw;
		// Definitions first, then start code, length and bytes, so the reader has every definition
		// before it decodes.
		fDefinitionBytes.writeTo(fRaw);
		fDefinitionBytes.reset();
		fRaw.writeByte(kControlObjectStart);
		fRaw.writeInt(fObjectBytes.size());
		fObjectBytes.writeTo(fRaw);
		fObjectBytes.reset();
	}

	private void writeValue(Object aObject) throws IOException
	{
		Object object = aObject;
		// Replacement happens before the null check, so a replacement may be written as null.
		if (object instanceof IIsengardWriteReplace)
		{
			object = ((IIsengardWriteReplace) object).writeReplace();
		}

		if (object == null)
		{
			fOut.writeByte(kNullObject);
		}
		else if (object instanceof String)
		{
			writeString((String) object);
		}
		else if (object instanceof IIsengardCachedData)
		{
			writeCachedData(object);
		}
		else
		{
			// Looked up by identity, so equal but distinct objects are written separately.
			Integer handle = fObjects.get(object);
			if (handle != null)
			{
				fOut.writeByte(kObjectByID);
				fOut.writeInt(handle.intValue());
			}
			else
			{
				writeNewObject(object);
			}
		}
	}

	/**
	 * Writes an object not written since the last reset. Handles are given out in the order the reader can register
	 * the objects: before their contents where the reader creates the object first, after them where it cannot.
	 */
	private void writeNewObject(Object aObject) throws IOException
	{
		// The class ID only adds to fDefinitions, so taking it before register does not affect the
		// object bytes.
		if (aObject instanceof Object[])
		{
			Object[] array = (Object[]) aObject;
			int classID = getClassID(array.getClass().getComponentType());
			register(array);
			fOut.writeByte(kObjectArray);
			fOut.writeInt(classID);
			fOut.writeInt(array.length);
			for (int i = 0; i < array.length; i++)
			{
				writeValue(array[i]);
			}
		}
		else if (aObject.getClass().isArray())
		{
			// The reader registers primitive arrays after their contents, which gives the same
			// handle because they hold no references.
			register(aObject);
			writePrimitiveArray(aObject);
		}
		else if (aObject instanceof Externalizable)
		{
			// Registered before writeExternal, as the reader reserves the handle before
			// readExternal.
			int classID = getClassID(aObject.getClass());
			register(aObject);
			fOut.writeByte(kIIsengardDataByValue);
			fOut.writeInt(classID);
			((Externalizable) aObject).writeExternal(this);
		}
		else if (aObject instanceof IConstructorExternalizable)
		{
			int classID = getClassID(aObject.getClass());
			fOut.writeByte(kIIsengardDataByValue);
			fOut.writeInt(classID);
			((IConstructorExternalizable) aObject).writeExternal(this);
			// Registered after the contents because the reader creates the object only when its
			// constructor has read them.
			register(aObject);
		}
		else
		{
			fOut.writeByte(kSerializableByValue);
			fSerializationHandler.serialize(this, aObject, fKeyedClassLoader);
			register(aObject);
		}
	}

	private void register(Object aObject)
	{
		// Handles are 0, 1, 2 and so on, matching indexes in the reader's list.
		fObjects.put(aObject, Integer.valueOf(fObjects.size()));
	}

	private void writePrimitiveArray(Object aArray) throws IOException
	{
		if (aArray instanceof byte[])
		{
			byte[] array = (byte[]) aArray;
			fOut.writeByte(kByteArray);
			fOut.writeInt(array.length);
			fOut.write(array);
		}
		else if (aArray instanceof int[])
		{
			int[] array = (int[]) aArray;
			fOut.writeByte(kIntegerArray);
			fOut.writeInt(array.length);
			for (int i = 0; i < array.length; i++)
			{
				fOut.writeInt(array[i]);
			}
		}
		else if (aArray instanceof long[])
		{
			long[] array = (long[]) aArray;
			fOut.writeByte(kLongArray);
			fOut.writeInt(array.length);
			for (int i = 0; i < array.length; i++)
			{
				fOut.writeLong(array[i]);
			}
		}
		else if (aArray instanceof boolean[])
		{
			boolean[] array = (boolean[]) aArray;
			fOut.writeByte(kBooleanArray);
			fOut.writeInt(array.length);
			for (int i = 0; i < array.length; i++)
			{
				fOut.writeBoolean(array[i]);
			}
		}
		else if (aArray instanceof double[])
		{
			double[] array = (double[]) aArray;
			fOut.writeByte(kDoubleArray);
			fOut.writeInt(array.length);
			for (int i = 0; i < array.length; i++)
			{
				fOut.writeDouble(array[i]);
			}
		}
		else if (aArray instanceof float[])
		{
			float[] array = (float[]) aArray;
			fOut.writeByte(kFloatArray);
			fOut.writeInt(array.length);
			for (int i = 0; i < array.length; i++)
			{
				fOut.writeFloat(array[i]);
			}
		}
		else if (aArray instanceof short[])
		{
			short[] array = (short[]) aArray;
			fOut.writeByte(kShortArray);
			fOut.writeInt(array.length);
			for (int i = 0; i < array.length; i++)
			{
				fOut.writeShort(array[i]);
			}
		}
		else
		{
			// Only char[] is left among the eight primitive array types.
			char[] array = (char[]) aArray;
			fOut.writeByte(kCharArray);
			fOut.writeInt(array.length);
			for (int i = 0; i < array.length; i++)
			{
				fOut.writeChar(array[i]);
			}
		}
	}

	private void writeString(String aString) throws IOException
	{
		// A string of 1025 chars goes in place; so does every string inside cached data.
		if (fStringsInPlace || aString.length() > kMaxCachedStringLength)
		{
			fOut.writeByte(kStringByValue);
			writeString(fOut, aString);
			return;
		}

		Integer id = fStringIDs.get(aString);
		if (id == null)
		{
			id = Integer.valueOf(fNextStringID++);
			fDefinitions.writeByte(kStringByValue);
			fDefinitions.writeInt(id.intValue());
			writeString(fDefinitions, aString);
			fStringIDs.put(aString, id);
		}
		fOut.writeByte(kStringByID);
		fOut.writeInt(id.intValue());
	}

	/**
	 * Writes a string of any length: its length, then chunks in modified UTF-8.
	 */
	static void writeString(DataOutput aOut, String aString) throws IOException
	{
		int length = aString.length();
		// Each chunk is at most 3 × 16384 = 49152 bytes in modified UTF-8, within writeUTF's
		// 65535.
		aOut.writeInt(length);
		for (int start = 0; start < length; start += kStringChunkLength)
		{
			aOut.writeUTF(aString.substring(start, Math.min(length, start + kStringChunkLength)));
		}
	}

	/**
	 * Cached data is sent once per cache lifetime, then by ID. Its value is written on its own (own object handles,
	 * strings in place) so that the reader can decode it whenever it is first used.
	 */
	private void writeCachedData(Object aObject) throws IOException
	{
		// Looked up by equals, not identity, so equal cached data is sent once.
		Integer id = fCachedDataIDs.get(aObject);
		if (id == null)
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = fOut;
			Map<Object, Integer> objects = fObjects;
			boolean stringsInPlace = fStringsInPlace;
			fOut = new DataOutputStream(bytes);
			fObjects = new IdentityHashMap<Object, Integer>();
			fStringsInPlace = true;
			try
			{
				// writeNewObject rather than writeValue, which would send cached data back here
				// without end.
				writeNewObject(aObject);
			}
			finally
			{
				fOut = out;
				fObjects = objects;
				fStringsInPlace = stringsInPlace;
			}
			// The ID is taken after the value is written, so definitions nested in it come before
			// this one.
			id = Integer.valueOf(fNextCachedDataID++);
			fDefinitions.writeByte(kIsengardCachedDataByValue);
			fDefinitions.writeInt(id.intValue());
			// The length lets the reader take the bytes and decode them later.
			fDefinitions.writeInt(bytes.size());
			bytes.writeTo(fDefinitions);
			fCachedDataIDs.put(aObject, id);
		}
		fOut.writeByte(kCachedObjectByID);
		fOut.writeInt(id.intValue());
	}

	private int getClassID(Class<?> aClass) throws IOException
	{
		Integer id = fClassIDs.get(aClass);
		if (id == null)
		{
			String loaderKey = fKeyedClassLoader.getClassLoaderKey(aClass);
			id = Integer.valueOf(fNextClassID++);
			fDefinitions.writeByte(kClassByValue);
			fDefinitions.writeInt(id.intValue());
			// The loader key may be null; the boolean tells the reader whether one follows.
			fDefinitions.writeBoolean(loaderKey != null);
			if (loaderKey != null)
			{
				fDefinitions.writeUTF(loaderKey);
			}
			fDefinitions.writeUTF(WireFormatClassNameMapper.mapInternalToWire(aClass.getName()));
			fClassIDs.put(aClass, id);
		}
		return id.intValue();
	}

	/**
	 * Primitive writes go to fOut, so inside writeExternal they become part of the object's bytes.
	 */
	public void write(int aByte) throws IOException
	{
		fOut.write(aByte);
	}

	public void write(byte[] aBytes) throws IOException
	{
		fOut.write(aBytes);
	}

	public void write(byte[] aBytes, int aOffset, int aLength) throws IOException
	{
		fOut.write(aBytes, aOffset, aLength);
	}

	public void writeBoolean(boolean aValue) throws IOException
	{
		fOut.writeBoolean(aValue);
	}

	public void writeByte(int aValue) throws IOException
	{
		fOut.writeByte(aValue);
	}

	public void writeShort(int aValue) throws IOException
	{
		fOut.writeShort(aValue);
	}

	public void writeChar(int aValue) throws IOException
	{
		fOut.writeChar(aValue);
	}

	public void writeInt(int aValue) throws IOException
	{
		fOut.writeInt(aValue);
	}

	public void writeLong(long aValue) throws IOException
	{
		fOut.writeLong(aValue);
	}

	public void writeFloat(float aValue) throws IOException
	{
		fOut.writeFloat(aValue);
	}

	public void writeDouble(double aValue) throws IOException
	{
		fOut.writeDouble(aValue);
	}

	public void writeBytes(String aValue) throws IOException
	{
		fOut.writeBytes(aValue);
	}

	public void writeChars(String aValue) throws IOException
	{
		fOut.writeChars(aValue);
	}

	public void writeUTF(String aValue) throws IOException
	{
		fOut.writeUTF(aValue);
	}

	public void flush() throws IOException
	{
		// Object bytes reach fRaw only when writeObject completes, so this flushes whole objects
		// only.
		fRaw.flush();
	}

	public void close() throws IOException
	{
		fRaw.close();
	}
}
