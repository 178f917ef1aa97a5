/*
 * In-memory pipe with two independent directions. Bytes given to writeToInputStream are appended
 * to a buffer that readers of getInputStream consume, and those reads block until data arrives.
 * Bytes written to getOutputStream collect in an array that availableFromOutputStream and
 * readFromOutputStream poll and drain. Each direction has its own lock object, shared by the pipe
 * and that direction's wrapper stream.
 */
package com.dorratra.isengard.util.io;

import com.dorratra.isengard.util.parameter.CheckParameter;
import com.dorratra.util.io.NonSyncByteArrayOutputStream;
import com.dorratra.util.io.ScatteringBufferInputStream;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FullDuplexPipe
{
	public static final int kDefaultIncomingBufferSize = 8192;
	public static final int kDefaultOutgoingBufferSize = 8192;

	private final ScatteringBufferInputStream fInputSource;
	private final InputStreamSyncWrapper fSynchedInputSource;
	private final NonSyncByteArrayOutputStream fOutputSink;
	private final OutputStreamSyncWrapper fSynchedOutputSink;
	/**
	 * Zero-length arrays used only as monitors; blocked readers also wait on the input one.
	 */
	private final byte[] fInputSemaphore = new byte[0];
	private final byte[] fOutputSemaphore = new byte[0];

	public FullDuplexPipe() throws IOException
	{
		this(kDefaultIncomingBufferSize, kDefaultOutgoingBufferSize);
	}

	public FullDuplexPipe(int incomingBufferSize, int outgoingBufferSize) throws IOException
	{
		CheckParameter.isPositive("Incoming Buffer Size", incomingBufferSize);
		CheckParameter.isPositive("Outgoing Buffer Size", outgoingBufferSize);

		fInputSource = new ScatteringBufferInputStream(incomingBufferSize);
		fSynchedInputSource = new InputStreamSyncWrapper(fInputSource, fInputSemaphore);
		fOutputSink = new NonSyncByteArrayOutputStream(outgoingBufferSize);
		fSynchedOutputSink = new OutputStreamSyncWrapper(fOutputSink, fOutputSemaphore);
	}

	public void close() throws IOException
	{
		try {
			fSynchedInputSource.close();
			fSynchedOutputSink.close();
		} finally {
			// Runs even if a close fails and wakes every blocked reader. Each reader then rechecks
			// available(), which now throws "stream is closed".
			synchronized (fInputSemaphore) {
				// Just in case someone is waiting for this guy.
				fInputSemaphore.notifyAll();
			}
		}
	}

	public InputStream getInputStream()
	{
		return fSynchedInputSource;
	}

	/**
	 * Appending happens under the lock readers hold, so no read sees a partly filled buffer;
	 * notify wakes at most one waiting reader.
	 */
	public void writeToInputStream(byte[] bytes)
	{
		synchronized (fInputSemaphore) {
			fInputSource.fillFromArray(bytes);
			fInputSemaphore.notify();
		}
	}

	public OutputStream getOutputStream()
	{
		return fSynchedOutputSink;
	}

	public int availableFromOutputStream()
	{
		synchronized (fOutputSemaphore) {
			return fOutputSink.size();
		}
	}

	/**
	 * Copy and reset share one lock, so each written byte is returned once; for example, writes of
	 * 3 then 5 bytes give one 8-byte array, after which availableFromOutputStream reports 0.
	 */
	public byte[] readFromOutputStream()
	{
		synchronized (fOutputSemaphore) {
			byte[] byteArray = fOutputSink.toByteArray();
			fOutputSink.reset();
			return byteArray;
		}
	}

	private static class InputStreamSyncWrapper extends FilterInputStream
	{
		private final ScatteringBufferInputStream fIn;
		private final Object fSemaphore;
		private boolean fIsClosed;

		public InputStreamSyncWrapper(ScatteringBufferInputStream in, Object semaphore)
		{
			super(in);
			fIn = in;
			fSemaphore = semaphore;
		}

		public int available() throws IOException
		{
			synchronized (fSemaphore) {
				checkIfStreamClosed();
				return fIn.available();
			}
		}

		public final int read() throws IOException
		{
			synchronized (fSemaphore) {
				checkIfStreamClosed();

				// wait releases the lock so that writeToInputStream can add data. The loop
				// rechecks because a wake-up need not mean data, and an interrupt ends the wait as
				// an IOException.
				while (this.available() == 0) {
					try {
						fSemaphore.wait();
					} catch (InterruptedException e) {
						throw new IOException("read interrupted.");
					}
				}

				return fIn.read();
			}
		}

		public int read(byte[] b, int off, int len) throws IOException
		{
			synchronized (fSemaphore) {
				checkIfStreamClosed();

				// Same wait as read(); even a zero-length request waits for at least one byte.
				while (this.available() == 0) {
					try {
						fSemaphore.wait();
					} catch (InterruptedException e) {
						throw new IOException("read interrupted.");
					}
				}
				return fIn.read(b, off, len);
			}
		}

		public void close() throws IOException
		{
			synchronized (fSemaphore) {
				fIsClosed = true;
				fIn.close();
			}
		}

		private void checkIfStreamClosed() throws IOException
		{
			if (fIsClosed) {
				throw new IOException("stream is closed.");
			}
		}
	}

	/**
	 * Writes take the lock that the pipe's drain methods use, so a drain never overlaps a write.
	 */
	private static class OutputStreamSyncWrapper extends FilterOutputStream
	{
		private final Object fSemaphore;
		private boolean fIsClosed;

		public OutputStreamSyncWrapper(OutputStream out, Object semaphore)
		{
			super(out);
			fSemaphore = semaphore;
		}

		public void write(int b) throws IOException
		{
			synchronized (fSemaphore) {
				checkIfStreamClosed();
				out.write(b);
			}
		}

		public void write(byte[] b, int off, int len) throws IOException
		{
			synchronized (fSemaphore) {
				checkIfStreamClosed();
				out.write(b, off, len);
			}
		}

		public void close() throws IOException
		{
			synchronized (fSemaphore) {
				fIsClosed = true;
				out.close();
			}
		}

		private void checkIfStreamClosed() throws IOException
		{
			if (fIsClosed) {
				throw new IOException("stream is closed.");
			}
		}
	}
}
