/*
 * Static helpers that turn objects into strings or byte arrays and back, in four pairs of to- and
 * from-methods. Their formats differ, so output must go to the matching reader. The string and
 * Base64 pairs use plain Java object streams and resolve classes through a given loader or, when
 * none is given, the calling thread's context loader. The byte-array pair uses Isengard object
 * streams with the keyed class loader of a PostOfficeHub built once when the class loads. The
 * compressed pair wraps GZIP in an Isengard stream created from a caller's parent stream.
 */
package com.dorratra.isengard.util;

import com.dorratra.isengard.api.TransportConfiguration;
import com.dorratra.isengard.postoffice.ClassLoaderManager;
import com.dorratra.isengard.postoffice.PostOfficeHub;
import com.dorratra.isengard.postofficehub.link.v1.IsengardObjectInputStream;
import com.dorratra.isengard.postofficehub.link.v1.IsengardObjectOutputStream;
import com.dorratra.isengard.postofficehub.link.v1.IsengardObjectStreamConstants;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.input.ClassLoaderObjectInputStream;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;
import com.dorratra.util.io.FastGZIPInputStream;
import com.dorratra.util.io.IKeyedClassLoader;
import com.dorratra.util.io.NonSyncBufferedInputStream;
import com.dorratra.util.io.NonSyncBufferedOutputStream;
import com.dorratra.util.io.NonSyncByteArrayInputStream;
import com.dorratra.util.io.NonSyncByteArrayOutputStream;
import com.dorratra.util.thread.DefaultThreadFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

public class SerializationUtils
{
	/**
	 * Debug-level channel on standard output, shared by the hub built below and by the streams of
	 * the byte-array pair.
	 */
	private static final IModuleFeedbackChannel kDebugFeedback = new SystemOutFeedbackChannel("DEFAULT", SeverityLevel.DEBUG);
	public static final ClassLoaderManager kClassLoaderManager;
	public static final Map kRegisteredClassLoaders = Collections.unmodifiableMap(Collections.EMPTY_MAP);
	public static final Map kRegisteredClassLoadersByClassName = Collections.unmodifiableMap(Collections.EMPTY_MAP);
	public static final IKeyedClassLoader kKeyedClassLoader;

	/**
	 * Runs once per class load. The hub is kept only through its class loader manager, whose keyed
	 * loader the byte-array methods use. A failure here makes class initialization fail, and later
	 * uses of the class fail too.
	 */
	static
	{
		try {
			PostOfficeHub hub = new PostOfficeHub(new TransportConfiguration(), kDebugFeedback, new DefaultThreadFactory(true));
			kClassLoaderManager = hub.getClassLoaderManager();
			kKeyedClassLoader = kClassLoaderManager.getKeyedClassLoader();
		} catch (Throwable t) {
			// Because rethrow returns a RuntimeException type, the call can stand in a throw
			// statement. The compiler then sees that the catch never completes and accepts the two
			// final fields as assigned. The caught throwable, checked or not, leaves unchanged.
			throw rethrow(t);
		}
	}

	private SerializationUtils()
	{
		// no instances.
	}

	/**
	 * Plain Java serialization, with the bytes turned into text by StringUtils.byteArrayToString.
	 * The counterpart is getSerializableObjectFromString, which applies
	 * StringUtils.stringToByteArray before reading.
	 */
	public static String serializableObjectToString(Object serializableObject) throws IOException
	{
		NonSyncByteArrayOutputStream byteArrayOutputStream = new NonSyncByteArrayOutputStream();
		ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
		objectOutputStream.writeObject(serializableObject);
		return StringUtils.byteArrayToString(byteArrayOutputStream.toByteArray());
	}

	/**
	 * Converts from a String of Base-64 encoded data into a real Serializable object.
	 */
	public static Object getSerializableObjectFromBase64String(String objectString) throws IllegalArgumentException, IOException, ClassNotFoundException { return getSerializableObjectFromBase64String(objectString, null); }

	/**
	 * Converts from a String of Base-64 encoded data into a real Serializable object.
	 */
	public static Object getSerializableObjectFromBase64String(String objectString, ClassLoader cl) throws IllegalArgumentException, IOException, ClassNotFoundException 
	{
		// A null loader means classes are resolved through the calling thread's context class
		// loader.
		if (cl == null) {
			cl = Thread.currentThread().getContextClassLoader();
		}
		byte[] encoded = objectString.getBytes();
		// Input containing bytes that Base64 does not allow is rejected before decoding, and the
		// whole input is quoted in the message.
		if (!Base64.isArrayByteBase64(encoded))
		{
			throw new IllegalArgumentException("string array is not base 64 encoded: " + objectString);
		}
		byte[] byteArray = Base64.decodeBase64(encoded);
		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byteArray);
		// ClassLoaderObjectInputStream resolves each class named in the stream through cl instead
		// of the default lookup.
		ObjectInputStream objectInputStream = new ClassLoaderObjectInputStream(cl, byteArrayInputStream);
		return objectInputStream.readObject();
	} 

	/**
	 * Converts from an arbitrary Serializable object into a String of Base-64 encoded data. 
	 */
	public static String serializableObjectToBase64String(Serializable serializableObject) throws IOException 
	{
		// The serialized bytes become one unbroken Base64 line, with four characters for each
		// started group of three bytes; for example, 10 bytes become 16 characters including
		// padding.
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
		objectOutputStream.writeObject(serializableObject);
		byte[] byteArray = byteArrayOutputStream.toByteArray();
		byte[] encoded = Base64.encodeBase64(byteArray);
		return new String(encoded);
	}

	public static Object getSerializableObjectFromString(String objectString) throws IOException, ClassNotFoundException { return getSerializableObjectFromString(objectString, null); }

	public static Object getSerializableObjectFromString(String objectString, ClassLoader cl) throws IOException, ClassNotFoundException
	{
		byte[] byteArray = StringUtils.stringToByteArray(objectString);
		if (cl == null) {
			cl = Thread.currentThread().getContextClassLoader();
		}
		NonSyncByteArrayInputStream byteArrayInputStream = new NonSyncByteArrayInputStream(byteArray);
		ObjectInputStream objectInputStream = new ClassLoaderObjectInputStream(cl, byteArrayInputStream);
		return objectInputStream.readObject();
	}

	/**
	 * Writes with the current Isengard stream version and the shared keyed class loader.
	 * getSerializableObjectFromByteArray reads the result back with that same loader.
	 */
	public static byte[] serializableObjectToByteArray(Object serializable) throws IOException
	{
		NonSyncByteArrayOutputStream byteStream = new NonSyncByteArrayOutputStream();
		IsengardObjectOutputStream outputStream = new IsengardObjectOutputStream(byteStream, IsengardObjectStreamConstants.kCurrentVersion, kKeyedClassLoader, kDebugFeedback);
		outputStream.writeObject(serializable);
		return byteStream.toByteArray();
	}

	public static Object getSerializableObjectFromByteArray(byte[] bytes) throws IOException, ClassNotFoundException
	{
		NonSyncByteArrayInputStream byteStream = new NonSyncByteArrayInputStream(bytes);
		IsengardObjectInputStream inputStream = new IsengardObjectInputStream(kKeyedClassLoader, byteStream, kDebugFeedback);
		return inputStream.readObject();
	}

	/**
	 * Compresses one object into a standalone GZIP array. The object stream is built from
	 * parentOutStream, and its bytes pass through a buffer and GZIP into byteOutput.
	 */
	public static byte[] serializeObjectToCompressedByteArray(IsengardObjectOutputStream parentOutStream, Object object) throws IOException
	{
		NonSyncByteArrayOutputStream byteOutput = new NonSyncByteArrayOutputStream();

		GZIPOutputStream gzipOutput = new GZIPOutputStream(byteOutput) {
			{
				// the constructor of GZIPOutputStream constructs the def instance with DEFAULT_COMPRESSION level and isn't configurable
				def.setLevel(Deflater.BEST_SPEED);
			}
		};

		NonSyncBufferedOutputStream fastOutput = new NonSyncBufferedOutputStream(gzipOutput);
		IsengardObjectOutputStream zipObjectOut = new IsengardObjectOutputStream(parentOutStream, fastOutput);
		zipObjectOut.writeObject(object);
		// Closing before byteOutput is read lets the buffer and GZIP stages push out pending bytes
		// and finish the GZIP data; reading first could return an incomplete array.
		zipObjectOut.close();

		return byteOutput.toByteArray();
	}


	/**
	 * Reverses serializeObjectToCompressedByteArray by inflating inData, buffering it and reading
	 * one object through a stream built from parentInputStream.
	 */
	public static Object getCompressedSerializedObjectFromByteArray(IsengardObjectInputStream parentInputStream, byte[] inData) throws IOException, ClassNotFoundException
	{
		NonSyncByteArrayInputStream byteInput = new NonSyncByteArrayInputStream(inData);
		FastGZIPInputStream gzipInput = new FastGZIPInputStream(byteInput);
		NonSyncBufferedInputStream fastInput = new NonSyncBufferedInputStream(gzipInput);
		IsengardObjectInputStream zipObjectInput = new IsengardObjectInputStream(parentInputStream, fastInput);
		Object result = zipObjectInput.readObject();
		zipObjectInput.close();
		return result;
	}

	// Rethrows any throwable unchanged, including checked ones, without declaring it.
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
