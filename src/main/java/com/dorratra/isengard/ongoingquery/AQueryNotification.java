/*
 * Base for client-side query notifications. It wraps a Callback bound to the IQueryMatch
 * interface, with this object as the target. Serialization writes only that callback and reads it
 * back, so a copy carries nothing else. The IQueryMatch class is looked up once and cached in a
 * static field shared by all instances.
 */
package com.dorratra.isengard.ongoingquery;

import com.dorratra.isengard.messageprimitives.InvalidIsengardInterface;
import com.dorratra.isengard.messageprimitives.callback.Callback;
import com.dorratra.isengard.messageprimitives.pipe.AAsyncMessagePipeEndpoint;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.util.ICloseable;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public abstract class AQueryNotification implements IQueryMatch, Externalizable, ICloseable {
	
	/**
	 * Null after the no-argument constructor until readExternal runs; getPostOffice,
	 * writeExternal, close and getCallback all depend on it.
	 */
	private Callback fCallback;
	
	/**
	 * Filled on first use without synchronization; threads that race here each store the same
	 * class.
	 */
	static Class queryMatchClass;
	
	/**
	 * Needed for Externalizable deserialization; it leaves the callback unset.
	 */
	public AQueryNotification() {
	}
	
	public AQueryNotification(PostOffice po) {
		Class matchClass = queryMatchClass;
		if (matchClass == null) {
			try {
				matchClass = Class.forName("com.dorratra.isengard.ongoingquery.IQueryMatch");
			} catch (ClassNotFoundException e) {
				// A failed lookup becomes an unchecked error, so neither this constructor nor the
				// endpoint factory has to declare it.
				throw new NoClassDefFoundError(e.getMessage());
			}
			queryMatchClass = matchClass;
		}
		fCallback = new Callback(po, matchClass, this);
	}
	
	/**
	 * Creates an {@link com.dorratra.isengard.messageprimitives.pipe.AAsyncMessagePipeEndpoint AAsyncMessagePipeEndpoint}
	 * for the {@link IQueryMatch} interface that dispatches to this notification.
	 */
	protected AAsyncMessagePipeEndpoint createAsyncMessagePipeEndpoint(PostOffice postOffice) throws InvalidIsengardInterface {
		Class matchClass = queryMatchClass;
		if (matchClass == null) {
			try {
				matchClass = Class.forName("com.dorratra.isengard.ongoingquery.IQueryMatch");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			queryMatchClass = matchClass;
		}
		return new AAsyncMessagePipeEndpoint(postOffice, matchClass, this);
	}

	
	public PostOffice getPostOffice(){
		return fCallback.getPostOffice();
	}
	
	/* (non-Javadoc)
	 * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
	 */
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		// Always replaces the callback with a fresh one filled from the stream, so it reads back
		// exactly what writeExternal wrote.
		fCallback = new Callback();
		fCallback.readExternal(in);
	}

	/* (non-Javadoc)
	 * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		fCallback.writeExternal(out);
	}
	
	public void closing() {
	}
	
	/* (non-Javadoc)
	 * @see com.dorratra.util.ICloseable#close()
	 */
	public void close() {
		fCallback.close();
		
	}


	public Callback getCallback() {
		return fCallback;
	}
}
