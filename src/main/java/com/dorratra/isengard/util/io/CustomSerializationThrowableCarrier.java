/*
 * Carries a throwable through Externalizable serialization as plain data: its class name, message,
 * cause and printed stack trace, captured from the live throwable. On the receiving side,
 * reconstitute loads the named class through a keyed class loader, rebuilds the throwable from the
 * message and attaches the cause. While writing, a per-thread counter records how deeply this
 * carrier sits inside another throwable's cause, which atTopOfChain reports as depth 0.
 */
package com.dorratra.isengard.util.io;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.io.IKeyedClassLoader;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class CustomSerializationThrowableCarrier implements Externalizable {
	private static final long serialVersionUID = 8356239793981136489L;

	private static final Class[] kThrowableParameterType = new Class[] { Throwable.class };

	private static final Class[] kStringParameterType = new Class[] { String.class };

	private static final Class[] kNoParameterTypes = new Class[0];
	private static final Object[] kNoArguments = new Object[0];
	private static final Integer kZero = new Integer(0);

	/**
	 * Per-thread nesting depth. It is 0 outside any cause being written, is raised by
	 * writeExternal while a cause is written, and is restored afterwards.
	 */
	private static ThreadLocal sThrowableStackDepth = new ThreadLocal()
	{
		protected Object initialValue()
		{
			return kZero;
		}
	};

	private String fClassName;
	private String fMessage;
	private Throwable fCause;
	private String fStackTrace;
	private int fStackDepth;

	public CustomSerializationThrowableCarrier()
	{
		// required for externalizable
	}

	public CustomSerializationThrowableCarrier(Throwable throwable)
	{
		fClassName = throwable.getClass().getName();
		fMessage = throwable.getMessage();

		try {
			// getCause is found reflectively, and any failure leaves fCause null.
			Method method = throwable.getClass().getMethod("getCause", kNoParameterTypes);
			fCause = (Throwable) method.invoke(throwable, kNoArguments);
		} catch (Exception e) {
			// ignore all exceptions.
		}

		StringWriter stringWriter = new StringWriter();
		PrintWriter writer = new PrintWriter(stringWriter);
		throwable.printStackTrace(writer);
		fStackTrace = stringWriter.toString();
	}

	public Throwable reconstitute(IKeyedClassLoader keyedClassLoader, String classLoaderName, IModuleFeedbackChannel feedback, Module module)
	{
		Throwable throwable = null;

		try {
			// Loads the class from the loader registered under classLoaderName. A null message
			// selects the no-argument constructor; otherwise a single-String constructor is
			// required.
			Class clazz = keyedClassLoader.forName(classLoaderName, getClassName());
			if (getMessage() == null) {
				throwable = (Throwable) clazz.newInstance();
			} else {
				Constructor constructor = clazz.getConstructor(kStringParameterType);
				throwable = (Throwable) constructor.newInstance(getMessage());
			}
		} catch (Throwable t) {
			// A missing class, a missing constructor or a class that is not a Throwable all end
			// here, so reconstitute still returns a throwable.
			throwable = new CannotDeserializePlaceholderException(getClassName(), getMessage(), t.getMessage());
		}

		tryInitCause(throwable, feedback, module);
		return throwable;
	}

	/**
	 * Attaches the carried cause through initCause. A failure, such as a cause the constructor
	 * already set, is only logged at debug level.
	 */
	private void tryInitCause(Throwable throwable, IModuleFeedbackChannel feedback, Module module)
	{
		if (getCause() != null) {
			try {
				Method method = throwable.getClass().getMethod("initCause", kThrowableParameterType);
				method.invoke(throwable, getCause());
			} catch (Exception e) {
				feedback.debug(module, "No initCause() for class: " + getClassName(), e);
			}
		}
	}

	public String getClassName()
	{
		return fClassName;
	}

	public String getMessage()
	{
		return fMessage;
	}

	public Throwable getCause()
	{
		return fCause;
	}

	public String getStackTrace()
	{
		return fStackTrace;
	}

	public boolean atTopOfChain()
	{
		if (fStackDepth == 0) {
			return true;
		}

		return false;
	}

	/**
	 * Reads in exactly the order writeExternal writes: class name, message, depth, cause, trace.
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		fClassName = in.readUTF();
		fMessage = (String) in.readObject();
		fStackDepth = in.readInt();
		fCause = (Throwable) in.readObject();
		fStackTrace = in.readUTF();
	}

	public void writeExternal(ObjectOutput out) throws IOException
	{
		out.writeUTF(fClassName);
		out.writeObject(fMessage);

		Integer stackDepth = (Integer) sThrowableStackDepth.get();
		fStackDepth = stackDepth.intValue();
		out.writeInt(fStackDepth);

		// Any carrier written on this thread while the cause is being written records depth + 1;
		// for example, a top throwable writes 0 and its cause's carrier writes 1.
		if (fCause != null) {
			sThrowableStackDepth.set(new Integer(fStackDepth + 1));
		}

		try {
			out.writeObject(fCause);
		} finally {
			// Restored in finally, so a failed write does not leave the counter raised.
			if (fCause != null) {
				sThrowableStackDepth.set(stackDepth);
			}
		}

		// writeUTF takes at most 65535 bytes: a longer trace goes as much of it as fits
		int end = 0;
		// Adds the modified UTF-8 size of each char and stops at the first char that would pass
		// the limit; for example, 70000 ASCII chars break at end = 65535.
		for (int length = 0; end < fStackTrace.length(); end++) {
			char c = fStackTrace.charAt(end);
			// Char 0 falls into the two-byte case, matching modified UTF-8.
			length += (c >= 0x0001 && c <= 0x007F) ? 1 : (c <= 0x07FF ? 2 : 3);
			if (length > 65535) {
				break;
			}
		}
		out.writeUTF(fStackTrace.substring(0, end));
	}
}
