package com.dorratra.isengard.util.io;

/**
 * {@link WireFormatClassNameMapper} converts between the internal class names and the
 * wire format of the same class names. Both formats are currently identical.
 */
public abstract class WireFormatClassNameMapper {

	/**
	 * Maps a class name received on the wire to its internal form.
	 */
	public static String mapWireToInternal(String className) {
		// This returns the name unchanged. The two mappings must stay inverses so names round-trip
		// across the wire.
		return className;
	}

	/**
	 * Maps an internal class name to its wire form.
	 */
	public static String mapInternalToWire(String className) {
		return className;
	}
}
