/*
 * Serializes throwables only. It writes the key of the class loader holding the throwable's class,
 * then a CustomSerializationThrowableCarrier. deserialize reads both in that order and rebuilds
 * the throwable through the named loader, reporting top-level throwables on the feedback channel
 * first.
 */
package com.dorratra.isengard.util.io;

import com.dorratra.isengard.util.parameter.CheckParameter;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.io.IKeyedClassLoader;
import com.dorratra.wilyassert.Assertion;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ThrowableOnlySerializationHandler implements ISerializationHandler
{
	private static final String kLineSeparator = System.getProperty("line.separator");

	private final IModuleFeedbackChannel fFeedback;
	private final Module fModule;

	public ThrowableOnlySerializationHandler(IModuleFeedbackChannel feedback, Module module)
	{
		CheckParameter.notNull("Feedback Channel", feedback);
		CheckParameter.notNull("Module", module);

		fFeedback = feedback;
		fModule = module;
	}

	public void serialize(ObjectOutput output, Object object, IKeyedClassLoader keyedClassLoader) throws IOException
	{
		// A null object also ends up here, since instanceof is false for null.
		if (!(object instanceof Throwable)) {
			throw new SerializationNotSupportedException(object);
		}

		String classLoaderName = keyedClassLoader.getClassLoaderKey(object.getClass());
		Assertion.wilyAssert(classLoaderName != null, "Classloader for class " + object.getClass().getName() + " was not registered.");

		// The key is written first so that deserialize has it before reading the carrier, and
		// reconstitute later loads the class from that loader.
		output.writeUTF(classLoaderName);
		Throwable throwable = (Throwable) object;

		CustomSerializationThrowableCarrier carrier = new CustomSerializationThrowableCarrier(throwable);
		output.writeObject(carrier);
	}

	public Object deserialize(ObjectInput input, IKeyedClassLoader keyedClassLoader) throws ClassNotFoundException, IOException
	{
		String classLoaderName = input.readUTF();

		CustomSerializationThrowableCarrier carrier = (CustomSerializationThrowableCarrier) input.readObject();
		// Only the outermost throwable of a chain is reported, so nested causes are not logged
		// again on their own. The trace text is appended only when debug output is enabled.
		if (carrier.atTopOfChain()) {
			if (carrier.getMessage() == null) {
				fFeedback.verbose(fModule, "Explicit Deserialization required for Throwable: " + carrier.getClassName());
			} else {
				fFeedback.verbose(fModule, "Explicit Deserialization required for Throwable: " + carrier.getClassName() + "; with " + "Message: " + carrier.getMessage());
			}

			if (fFeedback.isDebugEnabled() && carrier.getStackTrace() != null) {
				fFeedback.debug(fModule, "Stacktrace: " + kLineSeparator + carrier.getStackTrace());
			}
		}

		Throwable throwable = carrier.reconstitute(keyedClassLoader, classLoaderName, fFeedback, fModule);
		return throwable;
	}
}
