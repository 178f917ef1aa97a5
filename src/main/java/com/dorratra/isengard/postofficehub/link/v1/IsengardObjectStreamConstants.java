package com.dorratra.isengard.postofficehub.link.v1;

/**
 * Container class for Isengard object stream constants.
 */
public abstract class IsengardObjectStreamConstants
{
	/**
	 * A private constructor on an abstract class means no instance and no outside subclass can
	 * ever exist; the class only holds constants.
	 */
	private IsengardObjectStreamConstants()
	{
	}

	/**
	 * Read once when the class loads, so setting the property later has no effect. It is true only
	 * when the property's value is "true", ignoring case.
	 */
	public static final boolean kDebugStream = Boolean.getBoolean("com.dorratra.isengard.enableDebugStream");

	/**
	 * The string cache size, set with VM property <code>&nbsp;-Dcom.dorratra.isengard.stringCacheSize</code>.
	 */
	public static final int kStringCacheSize = Integer.getInteger("com.dorratra.isengard.stringCacheSize", 100);

	/**
	 * Current stream version.
	 */
	public static final int kCurrentVersion = 2;

	/** Based on serializable, required if object is cached. */
	public static final int	kObjectByID					= 0x40;
	
	/** Directly implements IIsengarcacheable or IIsengardData and is first occurrence in stream */
	public static final int	kIIsengardDataByValue			= 0x41;

	/** Based on serializable, doesn't implement methods, first occurrence in stream. */
	public static final int kSerializableByValue = 0x42;

	/** Null object */
	public static final int	kNullObject					= 0x43;
	/** Object[] */
	public static final int	kObjectArray				= 0x44;

	/** Based on IIsengardClass ID, required if class is cached. */
	public static final int	kClassByID					= 0x45;
	/** Based on IIsengardClass, first occurance in stream. */
	public static final int	kClassByValue				= 0x46;

	/**
	 * Control codes. Every code in this class is a distinct value, and any new code must be too;
	 * 0x47 and 0x49 are left unassigned.
	 */
	public static final int	kControlObjectStart			= 0x48;
	public static final int	kControlObjectReset			= 0x4a;

	/** I[] */
	public static final int	kIntegerArray				= 0x4b;
	/** Z[] */
	public static final int	kBooleanArray				= 0x4c;
	/** J[] */
	public static final int	kLongArray					= 0x4d;
	/** D[] */
	public static final int	kDoubleArray				= 0x4e;
	/** B[] */
	public static final int	kByteArray					= 0x4f;
	/** F[] */
	public static final int	kFloatArray					= 0x50;
	/** S[] */
	public static final int	kShortArray					= 0x51;
	/** C[] */
	public static final int	kCharArray					= 0x52;

	/** Directly implements IIsengardPersistable, first occurance in stream, cached */
	public static final int	kIsengardCachedDataByValue	= 0x53;

	/** First occurance in stream, cached */
	public static final int	kCachedObjectByID				= 0x54;

	/** First occurance in stream, cached */
	public static final int	kCachedSerializableByValue	= 0x55;

	/**
	 * Control code with a value distinct from both kControlObjectStart and kControlObjectReset.
	 */
	public static final int	kControlObjectResetCache	= 0x56;

	/** IIsengardMethod */
	public static final int	kMethodByValue				= 0x57;

	/** IIsengardMethod */
	public static final int	kMethodByID				= 0x58;



	/**
	 * First occurrence in stream, putting on string cache
	 * 
	 * Note: There is a required order to the string codes, the equivalent old local string code must be one bit lower
	 * than the new cacheing code.
	 */
	public static final int	kStringByValue				= 0x5a;

	/**
	 * Looking up an old string by ID.
	 * 
	 * Note: There is a required order to the string codes, the equivalent old local string code must be one bit lower
	 * than the new cacheing code.
	 */
	public static final int	kStringByID					= 0x59;
}
