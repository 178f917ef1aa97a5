/*
 * Tests SerializationUtils and the Isengard object streams. A list holding an Address and a string
 * must survive every string, base64, byte-array and compressed encoding. A Throwable created over
 * a thousand calls deep is carried through a ThrowableOnlySerializationHandler. Cached data
 * written after an object that cannot be read is still read, with its shared reference kept. A
 * string that is not base64 is refused.
 */
package com.dorratra.isengard.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.dorratra.isengard.HubTestSupport;
import com.dorratra.isengard.data.IIsengardCachedData;
import com.dorratra.isengard.postoffice.Address;
import com.dorratra.isengard.postoffice.PostOfficeSpecifier;
import com.dorratra.isengard.postofficehub.link.v1.IsengardObjectInputStream;
import com.dorratra.isengard.postofficehub.link.v1.IsengardObjectOutputStream;
import com.dorratra.isengard.util.io.ThrowableOnlySerializationHandler;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.io.NonSyncByteArrayInputStream;
import com.dorratra.util.io.NonSyncByteArrayOutputStream;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class SerializationUtilsTest
{
	/**
	 * The value every encoding round-trips; assertEquals compares the lists element by element, so
	 * the decoded Address must equal the original.
	 */
	private final ArrayList fValue = new ArrayList(Arrays.asList(new Object[] { new Address(new PostOfficeSpecifier("Hub", "PO"), 7), "text" }));

	@Test
	public void anObjectComesBackEqualFromEveryEncoding() throws Exception
	{
		assertEquals(fValue, SerializationUtils.getSerializableObjectFromString(SerializationUtils.serializableObjectToString(fValue)));
		assertEquals(fValue, SerializationUtils.getSerializableObjectFromBase64String(SerializationUtils.serializableObjectToBase64String(fValue)));
		assertEquals(fValue, SerializationUtils.getSerializableObjectFromByteArray(SerializationUtils.serializableObjectToByteArray(fValue)));

		// The compressed form needs parent streams; parentIn reads the bytes parentOut had written
		// by then, before anything is compressed.
		NonSyncByteArrayOutputStream header = new NonSyncByteArrayOutputStream();
		IsengardObjectOutputStream parentOut = new IsengardObjectOutputStream(header, 2, SerializationUtils.kKeyedClassLoader, HubTestSupport.kFeedback);
		IsengardObjectInputStream parentIn = new IsengardObjectInputStream(SerializationUtils.kKeyedClassLoader, new NonSyncByteArrayInputStream(header.toByteArray()), HubTestSupport.kFeedback);
		byte[] compressed = SerializationUtils.serializeObjectToCompressedByteArray(parentOut, fValue);
		assertEquals(fValue, SerializationUtils.getCompressedSerializedObjectFromByteArray(parentIn, compressed));
	}

	@Test
	public void aThrowableWithAStackTraceOver64KBIsCarried() throws Exception
	{
		ThrowableOnlySerializationHandler handler = new ThrowableOnlySerializationHandler(HubTestSupport.kFeedback, new Module("test"));
		NonSyncByteArrayOutputStream bytes = new NonSyncByteArrayOutputStream();
		// Both streams use the handler; thrownAt(1000) returns an exception made 1000 calls deep,
		// so its stack trace has over a thousand frames.
		new IsengardObjectOutputStream(bytes, 2, SerializationUtils.kKeyedClassLoader, handler, HubTestSupport.kFeedback).writeObject(thrownAt(1000));
		Throwable read = (Throwable) new IsengardObjectInputStream(SerializationUtils.kKeyedClassLoader, new NonSyncByteArrayInputStream(bytes.toByteArray()), handler, HubTestSupport.kFeedback).readObject();
		// Class and message must survive the trip.
		assertEquals(IllegalStateException.class, read.getClass());
		assertEquals("deep", read.getMessage());
	}

	private static Exception thrownAt(int depth)
	{
		// The exception is created at depth 0 and returned unchanged through every level, so its
		// stack trace records all the frames.
		return depth == 0 ? new IllegalStateException("deep") : thrownAt(depth - 1);
	}

	@Test
	public void cachedDataIsReadAfterAnObjectThatCouldNotBe() throws Exception
	{
		NonSyncByteArrayOutputStream bytes = new NonSyncByteArrayOutputStream();
		IsengardObjectOutputStream out = new IsengardObjectOutputStream(bytes, 2, SerializationUtils.kKeyedClassLoader, HubTestSupport.kFeedback);
		// The first object is written but cannot be rebuilt; the second must still be read from
		// the same stream after that failure.
		out.writeObject(new NoConstructorWithoutParameters(1));
		out.writeObject(new OneArrayTwice());
		IsengardObjectInputStream in = new IsengardObjectInputStream(SerializationUtils.kKeyedClassLoader, new NonSyncByteArrayInputStream(bytes.toByteArray()), HubTestSupport.kFeedback);
		try
		{
			// Java serialization needs a public constructor without parameters to rebuild an
			// Externalizable, so this read throws InvalidClassException.
			in.readObject();
			fail();
		}
		catch (InvalidClassException e)
		{
		}
		OneArrayTwice read = (OneArrayTwice) in.readObject();
		// The array written twice comes back as one object, so the stream's back-references are
		// still in step after the failed read.
		assertSame(read.fFirst, read.fSecond);
	}

	/** Cached data that holds one array twice. */
	private static class OneArrayTwice implements Externalizable, IIsengardCachedData
	{
		/**
		 * fSecond holds the same array as fFirst, so writeExternal writes it once and then as a
		 * reference.
		 */
		Object fFirst = new int[] { 7 };
		Object fSecond = fFirst;

		public void writeExternal(ObjectOutput out) throws IOException
		{
			out.writeObject(fFirst);
			out.writeObject(fSecond);
		}

		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
		{
			fFirst = in.readObject();
			fSecond = in.readObject();
		}
	}

	/** Written, but not read: the reader needs a constructor without parameters. */
	private static class NoConstructorWithoutParameters implements Externalizable
	{
		/**
		 * The only constructor takes a parameter and the class is private, which is what makes the
		 * read fail.
		 */
		NoConstructorWithoutParameters(int value)
		{
		}

		public void writeExternal(ObjectOutput out)
		{
		}

		public void readExternal(ObjectInput in)
		{
		}
	}

	@Test
	public void aStringThatIsNotBase64IsRefused() throws Exception
	{
		try
		{
			// The space and the exclamation mark are outside the base64 alphabet.
			SerializationUtils.getSerializableObjectFromBase64String("not base64!");
			fail();
		}
		catch (IllegalArgumentException e)
		{
		}
	}
}
