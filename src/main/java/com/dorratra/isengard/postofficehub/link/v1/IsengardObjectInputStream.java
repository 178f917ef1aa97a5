/*
 * Decodes the Isengard object stream: a version header, then control codes that reset the caches
 * or the handle table, define classes, methods, strings and cached data by ID, or start a
 * top-level object. readObjectOverride consumes definitions on the raw stream until an object
 * starts. The object's bytes are then read whole and decoded by readValue, with fIn switched to
 * them, so primitive reads and nested readObject calls from readExternal read the object's bytes.
 * Classes and methods stay as names until first used, then become Class or Method. Strings live in
 * a window of kStringCacheSize IDs. Arrays and decoded objects get handles, so a handle returns
 * the same instance.
 */
package com.dorratra.isengard.postofficehub.link.v1;

import com.dorratra.isengard.data.IIsengardReadResolve;
import com.dorratra.isengard.messageprimitives.InterfaceUtilities;
import com.dorratra.isengard.messageprimitives.InterfaceVersionException;
import com.dorratra.isengard.postoffice.Address;
import com.dorratra.isengard.postofficehub.link.NonTerminalIOException;
import com.dorratra.isengard.util.io.DefaultSerializationHandler;
import com.dorratra.isengard.util.io.ISerializationHandler;
import com.dorratra.isengard.util.io.WireFormatClassNameMapper;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.io.IConstructorExternalizable;
import com.dorratra.util.io.IKeyedClassLoader;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.InvalidObjectException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.dorratra.isengard.postofficehub.link.v1.IsengardObjectStreamConstants.*;

/**
 * Reads what {@link IsengardObjectOutputStream} writes (the format is described there).
 * <p>
 * An object is read from its bytes only after they have all been taken from the underlying stream, so when an object
 * cannot be read the stream is still in step: a missing class comes out as the ClassNotFoundException,
 * InvalidClassException or NoClassDefFoundError, any other failure as a {@link NonTerminalIOException}. An unknown
 * cache ID throws a {@link CacheCorruptionException}.
 */
public class IsengardObjectInputStream extends ObjectInputStream
{
	/**
	 * Checked first in classForID, since Class.forName cannot load primitive classes by name.
	 */
	private static final Class<?>[] kPrimitiveTypes = { boolean.class, byte.class, char.class, short.class, int.class, long.class, float.class,
			double.class, void.class };

	private final IKeyedClassLoader fKeyedClassLoader;
	private final ISerializationHandler fSerializationHandler;
	private final IModuleFeedbackChannel fFeedbackChannel;
	/**
	 * Read from the header; the nested-stream constructor copies the parent's.
	 */
	private final int fStreamVersion;

	/** The underlying stream. */
	private final DataInputStream fRaw;

	/** Where primitive data comes from: fRaw outside of an object, else the bytes of the object being read. */
	private DataInputStream fIn;

	/** Objects read since the last reset, by handle. */
	private List<Object> fObjects = new ArrayList<Object>();

	/** Set when an object failed part way: the handles that followed it are unknown until the next reset. */
	private boolean fObjectsOutOfStep;

	/** Class, or String[] { loader key, class name } until first resolved. */
	private final Map<Integer, Object> fClasses = new HashMap<Integer, Object>();

	/** Method, or MethodDefinition until first resolved. */
	private final Map<Integer, Object> fMethods = new HashMap<Integer, Object>();

	/** Cached data not used yet, as sent. */
	private final Map<Integer, byte[]> fCachedDataBytes = new HashMap<Integer, byte[]>();
	/**
	 * Cached data already decoded, by ID. Once an ID is here, its bytes have left
	 * fCachedDataBytes.
	 */
	private final Map<Integer, Object> fCachedData = new HashMap<Integer, Object>();

	/** The string cache holds the last kStringCacheSize strings defined, as the writer's does. */
	private final Map<Integer, String> fStrings = new HashMap<Integer, String>();
	/**
	 * Lowest string ID not yet evicted; it only moves forward until a cache reset.
	 */
	private int fOldestStringID;
	/**
	 * One past the highest string ID defined since the last cache reset.
	 */
	private int fNextStringID;

	private Address fLastMessageSourceAddress;

	public IsengardObjectInputStream(IKeyedClassLoader aKeyedClassLoader, InputStream aIn, IModuleFeedbackChannel aFeedbackChannel) throws IOException
	{
		this(aKeyedClassLoader, aIn, new DefaultSerializationHandler(), aFeedbackChannel);
	}

	public IsengardObjectInputStream(IKeyedClassLoader aKeyedClassLoader, InputStream aIn, ISerializationHandler aSerializationHandler,
			IModuleFeedbackChannel aFeedbackChannel) throws IOException
	{
		// The no-argument ObjectInputStream constructor routes readObject to readObjectOverride
		// and reads no Java serialization header.
		super();
		fKeyedClassLoader = aKeyedClassLoader;
		// A null handler falls back to the default one.
		fSerializationHandler = (aSerializationHandler != null) ? aSerializationHandler : new DefaultSerializationHandler();
		fFeedbackChannel = aFeedbackChannel;
		fRaw = new DataInputStream(aIn);
		fIn = fRaw;
		// The first four bytes are the version. Only 1 through kCurrentVersion are accepted, and
		// anything else is rejected before more is read.
		fStreamVersion = fRaw.readInt();
		if (fStreamVersion < 1 || fStreamVersion > kCurrentVersion)
		{
			throw new StreamCorruptedException("Unsupported Isengard object stream version: " + fStreamVersion);
		}
	}

	/**
	 * A stream for data nested in the parent's (e.g. compressed bytes): same class loader, serialization handler,
	 * feedback channel and version, its own caches, no header.
	 */
	public IsengardObjectInputStream(IsengardObjectInputStream aParent, InputStream aIn) throws IOException
	{
		// Reads no header and starts with empty caches and handles.
		super();
		fKeyedClassLoader = aParent.fKeyedClassLoader;
		fSerializationHandler = aParent.fSerializationHandler;
		fFeedbackChannel = aParent.fFeedbackChannel;
		fStreamVersion = aParent.fStreamVersion;
		fRaw = new DataInputStream(aIn);
		fIn = fRaw;
	}

	public int getStreamVersion()
	{
		return fStreamVersion;
	}

	/**
	 * Records the source address of the message being read; null while reading the result of a method call.
	 */
	public void setLastMessageSourceAddress(Address aAddress)
	{
		fLastMessageSourceAddress = aAddress;
	}

	public Address getLastMessageSourceAddress()
	{
		return fLastMessageSourceAddress;
	}

	/**
	 * Reads a method written by {@link IsengardObjectOutputStream#writeMethod(Method)}.
	 * 
	 * @param aInterfaceVersion the version of the interface the sender used
	 * @throws InterfaceVersionException if the method is not there in this version of its interface or the version is
	 *             newer than this one; the method has been read from the stream
	 */
	public Method readMethod(int aInterfaceVersion) throws IOException, ClassNotFoundException, InterfaceVersionException
	{
		// A method is always sent by ID, so its definition must have arrived through
		// readObjectOverride since the last cache reset.
		expect(kMethodByID);
		Integer id = Integer.valueOf(fIn.readInt());
		Object entry = fMethods.get(id);
		if (entry == null)
		{
			throw new CacheCorruptionException("Unknown method ID " + id);
		}

		Method method;
		if (entry instanceof Method)
		{
			method = (Method) entry;
		}
		else
		{
			MethodDefinition definition = (MethodDefinition) entry;
			// The declaring and parameter classes are resolved first, so a missing class surfaces
			// as ClassNotFoundException before any method lookup.
			Class<?> declaringClass = classForID(definition.fClassID);
			Class<?>[] parameterTypes = new Class<?>[definition.fParameterClassIDs.length];
			for (int i = 0; i < parameterTypes.length; i++)
			{
				parameterTypes[i] = classForID(definition.fParameterClassIDs[i]);
			}
			try
			{
				// getDeclaredMethod finds only methods declared on that class itself, not
				// inherited ones.
				method = declaringClass.getDeclaredMethod(definition.fName, parameterTypes);
			}
			catch (NoSuchMethodException e)
			{
				// A method missing locally is reported with the sender's version. The definition
				// stays unresolved, so a later use looks it up again.
				throw new InterfaceVersionException(definition.fName, aInterfaceVersion);
			}
			// The resolved Method replaces the definition, so later uses skip reflection.
			fMethods.put(id, method);
		}

		// A known method is still refused when the sender's interface version is newer, for
		// example 3 against a local 2.
		if (aInterfaceVersion > InterfaceUtilities.getInterfaceVersion(method.getDeclaringClass()))
		{
			throw new InterfaceVersionException(method.getName(), aInterfaceVersion);
		}
		return method;
	}

	protected Object readObjectOverride() throws IOException, ClassNotFoundException
	{
		// Here an object's bytes are being decoded, for example from readExternal, so the next
		// value comes from them rather than the raw stream.
		if (fIn != fRaw)
		{
			return readValue();
		}

		while (true)
		{
			// Outside an object, only control codes and definitions may appear; the loop consumes
			// them until an object starts.
			int code = fRaw.readUnsignedByte();
			switch (code)
			{
			case kControlObjectStart:
				return readTopLevelObject();
			// Handles count from 0 again, and references by handle work again after a failed
			// object.
			case kControlObjectReset:
				fObjects.clear();
				fObjectsOutOfStep = false;
				break;
			// Clears every cache and restarts the string window at ID 0.
			case kControlObjectResetCache:
				fClasses.clear();
				fMethods.clear();
				fCachedDataBytes.clear();
				fCachedData.clear();
				fStrings.clear();
				fOldestStringID = 0;
				fNextStringID = 0;
				break;
			case kClassByValue:
			{
				Integer id = Integer.valueOf(fRaw.readInt());
				// The loader key is optional and flagged by a boolean. The wire class name is
				// mapped to the local one before storing.
				String loaderKey = fRaw.readBoolean() ? fRaw.readUTF() : null;
				String className = WireFormatClassNameMapper.mapWireToInternal(fRaw.readUTF());
				// Only the names are stored; loading waits for classForID.
				fClasses.put(id, new String[] { loaderKey, className });
				break;
			}
			case kMethodByValue:
			{
				Integer id = Integer.valueOf(fRaw.readInt());
				int classID = fRaw.readInt();
				String name = fRaw.readUTF();
				int[] parameterClassIDs = new int[readLength(fRaw)];
				for (int i = 0; i < parameterClassIDs.length; i++)
				{
					parameterClassIDs[i] = fRaw.readInt();
				}
				// Class IDs stay numbers until readMethod resolves them.
				fMethods.put(id, new MethodDefinition(classID, name, parameterClassIDs));
				break;
			}
			case kStringByValue:
			{
				int id = fRaw.readInt();
				fStrings.put(Integer.valueOf(id), readString(fRaw));
				// The window's top follows the highest ID defined: defining ID 9 when the next ID
				// is 5 makes it 10.
				fNextStringID = Math.max(fNextStringID, id + 1);
				break;
			}
			case kIsengardCachedDataByValue:
			{
				Integer id = Integer.valueOf(fRaw.readInt());
				byte[] bytes = new byte[readLength(fRaw)];
				fRaw.readFully(bytes);
				// Kept as raw bytes until a value first refers to the ID.
				fCachedDataBytes.put(id, bytes);
				break;
			}
			default:
				throw new StreamCorruptedException("Unexpected code in Isengard object stream: 0x" + Integer.toHexString(code));
			}
		}
	}

	private Object readTopLevelObject() throws IOException, ClassNotFoundException
	{
		// The whole object leaves the raw stream before decoding, so a decoding failure still
		// leaves the raw stream at the next code.
		byte[] bytes = new byte[readLength(fRaw)];
		fRaw.readFully(bytes);
		boolean succeeded = false;
		try
		{
			Object object = decode(bytes, fObjects);
			succeeded = true;
			return object;
		}
		catch (ClassNotFoundException | InvalidClassException | NonTerminalIOException | CacheCorruptionException e)
		{
			// Missing classes and unknown cache IDs pass through unchanged, so callers can tell
			// them apart.
			throw e;
		}
		catch (IOException | RuntimeException e)
		{
			// Other failures become a NonTerminalIOException. Its flag is true when no message
			// source address is set, which marks reading a call result.
			NonTerminalIOException failure = new NonTerminalIOException("Cannot read object: " + e, getLastMessageSourceAddress() == null);
			failure.initCause(e);
			throw failure;
		}
		finally
		{
			if (!succeeded)
			{
				// A partly read object may have left its handles out of step with the writer's, so
				// references by handle fail until the next reset.
				fObjectsOutOfStep = true;
			}
			// the writer may drop strings while writing an object, so only forget them once it is read
			while (fOldestStringID < fNextStringID - kStringCacheSize)
			{
				// Evicts IDs below next minus kStringCacheSize. With a size of 4 and next ID 10,
				// IDs up to 5 go and 6 to 9 stay.
				fStrings.remove(Integer.valueOf(fOldestStringID++));
			}
		}
	}

	/**
	 * Reads one value from the given bytes, with the given object handles.
	 */
	private Object decode(byte[] aBytes, List<Object> aObjects) throws IOException, ClassNotFoundException
	{
		// Saves the current source, handle list and flag, which finally restores, so decoding
		// cached data inside an object leaves the outer state intact.
		DataInputStream in = fIn;
		List<Object> objects = fObjects;
		boolean objectsOutOfStep = fObjectsOutOfStep;
		fIn = new DataInputStream(new ByteArrayInputStream(aBytes));
		fObjects = aObjects;
		// cached data has handles of its own, in step even where the stream's are not
		fObjectsOutOfStep &= aObjects == objects;
		try
		{
			return readValue();
		}
		finally
		{
			fIn = in;
			fObjects = objects;
			fObjectsOutOfStep = objectsOutOfStep;
		}
	}

	private Object readValue() throws IOException, ClassNotFoundException
	{
		int code = fIn.readUnsignedByte();
		switch (code)
		{
		case kNullObject:
			return null;
		case kObjectByID:
		{
			int handle = fIn.readInt();
			// A handle must index a value already registered in the current list, and none
			// resolves while out of step.
			if (fObjectsOutOfStep || handle < 0 || handle >= fObjects.size())
			{
				throw new StreamCorruptedException("Unknown object handle " + handle);
			}
			return fObjects.get(handle);
		}
		case kStringByID:
		{
			int id = fIn.readInt();
			String string = fStrings.get(Integer.valueOf(id));
			if (string == null)
			{
				throw new CacheCorruptionException("Unknown string ID " + id);
			}
			return string;
		}
		case kStringByValue:
			return readString(fIn);
		case kCachedObjectByID:
			// Cached data is not given a handle in the current list.
			return readCachedData(fIn.readInt());
		case kObjectArray:
		{
			Class<?> componentType = classForID(fIn.readInt());
			Object[] array = (Object[]) Array.newInstance(componentType, readLength(fIn));
			// The array is registered before its elements, so an element may refer back to it by
			// handle.
			fObjects.add(array);
			for (int i = 0; i < array.length; i++)
			{
				array[i] = readValue();
			}
			return array;
		}
		case kIIsengardDataByValue:
			return readIsengardData();
		case kSerializableByValue:
			// The handle is taken only after deserialization, so the object cannot be referred to
			// from inside itself.
			return register(fSerializationHandler.deserialize(this, fKeyedClassLoader));
		default:
			// Any other code is read as a primitive array, which gets a handle after it is read.
			return register(readPrimitiveArray(code));
		}
	}

	private Object register(Object aObject)
	{
		fObjects.add(aObject);
		return aObject;
	}

	private Object readIsengardData() throws IOException, ClassNotFoundException
	{
		Class<?> type = classForID(fIn.readInt());
		if (Externalizable.class.isAssignableFrom(type))
		{
			// Needs a no-argument constructor, which need not be public because setAccessible is
			// applied.
			Externalizable object = (Externalizable) newInstance(type, new Class<?>[0], new Object[0]);
			int handle = fObjects.size();
			// The handle is reserved before readExternal, so self-references resolve to the
			// unresolved object. After readResolve, the slot holds the replacement.
			fObjects.add(object);
			object.readExternal(this);
			Object resolved = resolve(object);
			fObjects.set(handle, resolved);
			return resolved;
		}
		else if (IConstructorExternalizable.class.isAssignableFrom(type))
		{
			// These objects read themselves in their constructor from this stream and get a handle
			// only afterwards.
			return register(resolve(newInstance(type, new Class<?>[] { ObjectInput.class }, new Object[] { this })));
		}
		throw new InvalidClassException(type.getName(), "neither Externalizable nor IConstructorExternalizable");
	}

	private static Object resolve(Object aObject) throws IOException
	{
		return (aObject instanceof IIsengardReadResolve) ? ((IIsengardReadResolve) aObject).readResolve() : aObject;
	}

	private static Object newInstance(Class<?> aType, Class<?>[] aParameterTypes, Object[] aArguments) throws IOException, ClassNotFoundException
	{
		try
		{
			Constructor<?> constructor = aType.getDeclaredConstructor(aParameterTypes);
			constructor.setAccessible(true);
			return constructor.newInstance(aArguments);
		}
		catch (NoSuchMethodException | InstantiationException | IllegalAccessException e)
		{
			InvalidClassException failure = new InvalidClassException(aType.getName(), "cannot be instantiated: " + e);
			failure.initCause(e);
			throw failure;
		}
		catch (InvocationTargetException e)
		{
			// IO, class-not-found, runtime and Error causes from the constructor are rethrown as
			// they are. Any other checked cause is wrapped in InvalidObjectException.
			Throwable cause = e.getCause();
			if (cause instanceof IOException)
			{
				throw (IOException) cause;
			}
			if (cause instanceof ClassNotFoundException)
			{
				throw (ClassNotFoundException) cause;
			}
			if (cause instanceof RuntimeException)
			{
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error)
			{
				throw (Error) cause;
			}
			InvalidObjectException failure = new InvalidObjectException(aType.getName() + ": " + cause);
			failure.initCause(cause);
			throw failure;
		}
	}

	private Object readCachedData(int aID) throws IOException, ClassNotFoundException
	{
		Integer id = Integer.valueOf(aID);
		// containsKey is used because a decoded value may be null.
		if (fCachedData.containsKey(id))
		{
			return fCachedData.get(id);
		}
		byte[] bytes = fCachedDataBytes.get(id);
		if (bytes == null)
		{
			throw new CacheCorruptionException("Unknown cached data ID " + aID);
		}
		// kept as bytes until decoded once, so that a failure can be retried by the next object that uses it
		Object object = decode(bytes, new ArrayList<Object>());
		// Each cached value is decoded with its own empty handle list, and its bytes are freed
		// once it is stored.
		fCachedData.put(id, object);
		fCachedDataBytes.remove(id);
		return object;
	}

	private Object readPrimitiveArray(int aCode) throws IOException
	{
		switch (aCode)
		{
		case kByteArray:
		{
			byte[] array = new byte[readLength(fIn)];
			fIn.readFully(array);
			return array;
		}
		case kIntegerArray:
		{
			int[] array = new int[readLength(fIn)];
			for (int i = 0; i < array.length; i++)
			{
				array[i] = fIn.readInt();
			}
			return array;
		}
		case kLongArray:
		{
			long[] array = new long[readLength(fIn)];
			for (int i = 0; i < array.length; i++)
			{
				array[i] = fIn.readLong();
			}
			return array;
		}
		case kBooleanArray:
		{
			boolean[] array = new boolean[readLength(fIn)];
			for (int i = 0; i < array.length; i++)
			{
				array[i] = fIn.readBoolean();
			}
			return array;
		}
		case kDoubleArray:
		{
			double[] array = new double[readLength(fIn)];
			for (int i = 0; i < array.length; i++)
			{
				array[i] = fIn.readDouble();
			}
			return array;
		}
		case kFloatArray:
		{
			float[] array = new float[readLength(fIn)];
			for (int i = 0; i < array.length; i++)
			{
				array[i] = fIn.readFloat();
			}
			return array;
		}
		case kShortArray:
		{
			short[] array = new short[readLength(fIn)];
			for (int i = 0; i < array.length; i++)
			{
				array[i] = fIn.readShort();
			}
			return array;
		}
		case kCharArray:
		{
			char[] array = new char[readLength(fIn)];
			for (int i = 0; i < array.length; i++)
			{
				array[i] = fIn.readChar();
			}
			return array;
		}
		default:
			throw new StreamCorruptedException("Unexpected code in Isengard object: 0x" + Integer.toHexString(aCode));
		}
	}

	private Class<?> classForID(int aID) throws IOException, ClassNotFoundException
	{
		Integer id = Integer.valueOf(aID);
		Object entry = fClasses.get(id);
		if (entry == null)
		{
			throw new CacheCorruptionException("Unknown class ID " + aID);
		}
		if (entry instanceof Class)
		{
			return (Class<?>) entry;
		}

		String[] loaderKeyAndName = (String[]) entry;
		Class<?> type = null;
		for (int i = 0; i < kPrimitiveTypes.length && type == null; i++)
		{
			if (kPrimitiveTypes[i].getName().equals(loaderKeyAndName[1]))
			{
				type = kPrimitiveTypes[i];
			}
		}
		if (type == null)
		{
			type = fKeyedClassLoader.forName(loaderKeyAndName[0], loaderKeyAndName[1]);
			if (type == null)
			{
				// A loader that returns null is reported as ClassNotFoundException with the class
				// name.
				throw new ClassNotFoundException(loaderKeyAndName[1]);
			}
		}
		// Caches the class, so the loader is asked once per ID until a cache reset.
		fClasses.put(id, type);
		return type;
	}

	private void expect(int aCode) throws IOException
	{
		int code = fIn.readUnsignedByte();
		if (code != aCode)
		{
			throw new StreamCorruptedException("Expected code 0x" + Integer.toHexString(aCode) + ", found 0x" + Integer.toHexString(code));
		}
	}

	private static int readLength(DataInput aIn) throws IOException
	{
		int length = aIn.readInt();
		if (length < 0)
		{
			// A negative length from a corrupt stream throws here rather than in an array
			// allocation.
			throw new StreamCorruptedException("Negative length " + length);
		}
		return length;
	}

	/**
	 * Reads a string written by IsengardObjectOutputStream.writeString(DataOutput, String).
	 */
	private static String readString(DataInput aIn) throws IOException
	{
		int length = readLength(aIn);
		StringBuilder string = new StringBuilder();
		// One readUTF call per kStringChunkLength characters of length. A length a little over
		// twice the chunk length takes three calls, and a length of 0 takes none.
		for (int start = 0; start < length; start += IsengardObjectOutputStream.kStringChunkLength)
		{
			string.append(aIn.readUTF());
		}
		return string.toString();
	}

	public int read() throws IOException
	{
		// Like the other primitive reads, this goes to fIn, so inside readExternal it reads the
		// object's own bytes.
		return fIn.read();
	}

	public int read(byte[] aBytes, int aOffset, int aLength) throws IOException
	{
		return fIn.read(aBytes, aOffset, aLength);
	}

	public int available() throws IOException
	{
		return fIn.available();
	}

	public boolean readBoolean() throws IOException
	{
		return fIn.readBoolean();
	}

	public byte readByte() throws IOException
	{
		return fIn.readByte();
	}

	public int readUnsignedByte() throws IOException
	{
		return fIn.readUnsignedByte();
	}

	public char readChar() throws IOException
	{
		return fIn.readChar();
	}

	public short readShort() throws IOException
	{
		return fIn.readShort();
	}

	public int readUnsignedShort() throws IOException
	{
		return fIn.readUnsignedShort();
	}

	public int readInt() throws IOException
	{
		return fIn.readInt();
	}

	public long readLong() throws IOException
	{
		return fIn.readLong();
	}

	public float readFloat() throws IOException
	{
		return fIn.readFloat();
	}

	public double readDouble() throws IOException
	{
		return fIn.readDouble();
	}

	public void readFully(byte[] aBytes) throws IOException
	{
		fIn.readFully(aBytes);
	}

	public void readFully(byte[] aBytes, int aOffset, int aLength) throws IOException
	{
		fIn.readFully(aBytes, aOffset, aLength);
	}

	public int skipBytes(int aCount) throws IOException
	{
		return fIn.skipBytes(aCount);
	}

	@Deprecated
	@SuppressWarnings("deprecation")
	public String readLine() throws IOException
	{
		return fIn.readLine();
	}

	public String readUTF() throws IOException
	{
		return fIn.readUTF();
	}

	public void close() throws IOException
	{
		// Closes only the underlying stream.
		fRaw.close();
	}

	/**
	 * A method as sent, until it is first resolved.
	 */
	private static final class MethodDefinition
	{
		final int fClassID;
		final String fName;
		final int[] fParameterClassIDs;

		MethodDefinition(int aClassID, String aName, int[] aParameterClassIDs)
		{
			fClassID = aClassID;
			fName = aName;
			fParameterClassIDs = aParameterClassIDs;
		}
	}
}
