/*
 * Reads transport-layer settings from an IndexedProperties object and builds a
 * TransportConfiguration from them, all during construction. Eight values are parsed first and
 * passed to the TransportConfiguration constructor. Four more settings are then applied through
 * setters on the built object, and two of those steps read the tunneling and high-concurrency
 * flags back from it. For some keys, the useDefaultValues flag decides whether a missing key gets
 * a built-in default or is treated as absent. Treated as absent, a missing integer key fails to
 * parse and a missing boolean key reads as false. A static helper strips the transport keys from a
 * properties object.
 */
package com.dorratra.isengard.api;

import com.dorratra.isengard.IsengardException;
import com.dorratra.isengard.util.parameter.CheckParameter;
import com.dorratra.util.StringUtils;
import com.dorratra.util.properties.IndexedProperties;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

/**
 * 
 * This class parses the <code>Properties</code> object and creates the transport layer configuration object.
 * 
 */
public class TransportConfigurationPropertiesParser {

	/**
	 * Public, unlike most of the keys below, so other code can refer to this key; a missing value
	 * always means false, whatever useDefaultValues says.
	 */
	public static final String kUseOswegoConcurrencyLibrary   = "transport.useOswegoConcurrencyLibrary";

	private static final String kTransportIsNioEnabled 		= "transport.enable.nio";
	/**
	 * Read only by the Windows IPv6 check that can turn NIO off; it is not removed by
	 * removeAllTransportConfigurationProperties, because it is not a transport key.
	 */
	private static final String kEnterpriseManagerBindAddress 	= "introscope.enterprisemanager.ipaddress";
	private static final String kTransportUseDirectBuffers    = "transport.useDirectBuffers";
	private static final String kTransportNumDispatchers      = "transport.numDispatchers";
	
		
	private static final String kTransportOutgoingMessageQueueSize 	= "transport.outgoingMessageQueueSize";
	private static final String kTransportIncomingMessageQueueSize  = "transport.incomingMessageQueueSize";
	private static final String kTransportIsHttpTunnelingServerEnabled = "transport.enable.isengard.http.tunneling";
	private static final String kTransportOverridingHttpTunnelingServerPort = "transport.override.isengard.http.tunneling.port";	
	private static final String kTransportIsHighConcurrencyEnabled = "transport.enable.isengard.high.concurrency";
	private static final String kTransportOverridingHighConcurrencyThreadPoolMaxSize = "transport.override.isengard.high.concurrency.pool.max.size";
	private static final String kTransportOverridingHighConcurrencyThreadPoolMinSize = "transport.override.isengard.high.concurrency.pool.min.size";
	private static final String kTransportOverridingHighConcurrencyThreadPoolQueueSize = "transport.override.isengard.high.concurrency.pool.queue.size";
	private static final String kTransportOverridingHighConcurrencyThreadPoolKeepAlive = "transport.override.isengard.high.concurrency.pool.keep.alive";
	private static final String kTransportShouldUseOrderedExceutor = "transport.override.isengard.use.orderedexecutor";
	public static final String kIsengardClientPOThreadPoolSize = "transport.isengard.client.po.threadpoolsize";

	/**
	 * Built once in the constructor and returned unchanged by getTransportConfiguration; it stays
	 * null only if construction throws.
	 */
	private TransportConfiguration fTransportConfiguration;
	/**
	 * When true, missing values for the queue sizes, tunneling, high concurrency, ordered executor
	 * and client PO pool size fall back to defaults; other keys ignore it.
	 */
	private boolean fUseDefaultValues;


	/**
	 * All parsing happens here, so a bad value fails construction with an IsengardException rather
	 * than surfacing later from the getter.
	 */
	public TransportConfigurationPropertiesParser(IndexedProperties properties, boolean useDefaultValues) throws IsengardException {
		CheckParameter.notNull("Properties", properties);
		
		// Must be set before initializeTransportConfiguration runs, since every default-aware
		// parser reads it through usingDefaultValues.
		fUseDefaultValues = useDefaultValues;
		fTransportConfiguration = initializeTransportConfiguration(properties);
	}
	



	/**
	 * @return the transport layer configuration object.
	 */
	public TransportConfiguration getTransportConfiguration() {
		return fTransportConfiguration;
	}


	/**
	 * Remove all entries pertaining to a TransportConfiguration from the 
	 *   input Property object
	 */
	public static void removeAllTransportConfigurationProperties(IndexedProperties properties) {
		// Removes fifteen keys, every constant of this class except the bind address key; removing
		// a key that is absent is harmless for a Properties table.
		CheckParameter.notNull("Properties", properties);

		removePropertyEntry(kTransportOutgoingMessageQueueSize, properties);
		removePropertyEntry(kTransportIncomingMessageQueueSize, properties);
		removePropertyEntry(kTransportIsHttpTunnelingServerEnabled, properties);
		removePropertyEntry(kTransportOverridingHttpTunnelingServerPort, properties);
		removePropertyEntry(kTransportIsHighConcurrencyEnabled, properties);
		removePropertyEntry(kTransportIsNioEnabled, properties);
		removePropertyEntry(kUseOswegoConcurrencyLibrary, properties);
		removePropertyEntry(kTransportUseDirectBuffers, properties);
		removePropertyEntry(kTransportNumDispatchers, properties);
		removePropertyEntry(kTransportOverridingHighConcurrencyThreadPoolMaxSize, properties);
		removePropertyEntry(kTransportOverridingHighConcurrencyThreadPoolMinSize, properties);
		removePropertyEntry(kTransportOverridingHighConcurrencyThreadPoolQueueSize, properties);
		removePropertyEntry(kTransportOverridingHighConcurrencyThreadPoolKeepAlive, properties);
		removePropertyEntry(kTransportShouldUseOrderedExceutor, properties);
		removePropertyEntry(kIsengardClientPOThreadPoolSize, properties);
	}


	
	/**
	 * Initialize all the Transport Configuration bits by reading the relevant properties from the 
	 *   input Properties object
	 * 
	 * @param properties <code>Properties</code> object containing the 
	 *   TrasnsportConfiguration properties
	 * @return the transport layer configuration object.
	 * @throws IsengardException in case of any problem in reading the properties
	 */
	private TransportConfiguration initializeTransportConfiguration(IndexedProperties properties) throws IsengardException {

		// These eight values feed the TransportConfiguration constructor and are all read before
		// it is built, so any parse failure here stops construction before an object exists.
		int outgoingMessageQueueSize = initializeOutgoingMessageQueueSize(properties);
		int incomingMessageQueueSize = initializeIncomingMessageQueueSize(properties);
		boolean isHttpTunnelingServerEnabled = initializeIsHttpServerTunnelingEnabled(properties);
		boolean isHighConcurrencyEnabled = initializeIsHighConcurrencyEnabled(properties);
		boolean isUseOswegoConcurrencyLibrary = initializeUseOswegoConcurrencyLibrary(properties);
		boolean isNioEnabled = initializeIsNioEnabled(properties);
		boolean useDirectBuffers = initializeUseDirectBuffers(properties);
		int numDispatchers = initializeNumDispatchers(properties);		

		TransportConfiguration transportConfig = null;
		try {
			transportConfig = new TransportConfiguration(
					outgoingMessageQueueSize, 
					incomingMessageQueueSize, 
					isHttpTunnelingServerEnabled, 
					isHighConcurrencyEnabled,
					isUseOswegoConcurrencyLibrary,
					isNioEnabled,
					useDirectBuffers,
					numDispatchers);
		}
		catch (Exception e) {
			// Anything the TransportConfiguration constructor throws is wrapped, so callers only
			// see IsengardException.
			throw new IsengardException("Failed to create transport layer configuration.", e);
		}

		// These steps must follow construction: the first two check flags stored in
		// transportConfig, and all four write into it through setters.
		initializeOverridingHttpTunnelingServerPort(transportConfig, properties);
		initializeOverridingHighConcurrencyThreadPoolValues(transportConfig, properties);
		initializeOverridingABaseServerTransportExecutor(transportConfig, properties);
		initializeIsengardClientPOThreadPoolSize(transportConfig, properties);

		return transportConfig;
	}


	
	private int initializeOutgoingMessageQueueSize(Properties properties) throws IsengardException {
		// With useDefaultValues false and the key missing, parseInt receives null, throws
		// NumberFormatException, and the catch reports it as an invalid value of null.
		String outgoingMessageQueueSize = StringUtils.trim(properties.getProperty(kTransportOutgoingMessageQueueSize));
		int queueSize = 0;
		// Only a missing key takes the default; a present but non-numeric value such as "abc"
		// still throws, even when defaults are in use.
		if (outgoingMessageQueueSize == null && usingDefaultValues()) {
			queueSize = TransportConfiguration.kDefaultOutgoingMessageQueueSize;
		}
		else {
			try {
				queueSize = Integer.parseInt(outgoingMessageQueueSize);
			}
			catch (Exception e) {
				throw new IsengardException("Invalid value for 'transport.outgoingMessageQueueSize' property: " + outgoingMessageQueueSize, e);
			}
		}
		return queueSize;
	}

	
	
	/**
	 * Works exactly like the outgoing queue size, with its own key, default constant and error
	 * message.
	 */
	private int initializeIncomingMessageQueueSize(Properties properties) throws IsengardException {
		String incomingMessageQueueSize = StringUtils.trim(properties.getProperty(kTransportIncomingMessageQueueSize));
		int queueSize = 0;
		if (incomingMessageQueueSize == null && usingDefaultValues()) {
			queueSize = TransportConfiguration.kDefaultIncomingMessageQueueSize;
		}
		else {
			try {
				queueSize = Integer.parseInt(incomingMessageQueueSize);
			}
			catch (Exception e) {
				throw new IsengardException("Invalid value for 'transport.incomingMessageQueueSize' property: " + incomingMessageQueueSize, e);
			}
		}
		return queueSize;
	}



	/**
	 * Get the fixed HTTP server tunneling port, if any
	 */
	private void initializeOverridingHttpTunnelingServerPort(TransportConfiguration transportConfig, Properties properties) throws IsengardException {

		// The port override is ignored entirely when tunneling is off, even if the key holds a bad
		// value.
		if (transportConfig.isHttpTunnelingServerEnabled()) {
			String tunnelingPort = StringUtils.trim(properties.getProperty(kTransportOverridingHttpTunnelingServerPort));
			if (tunnelingPort != null) {
				try {
					int port = Integer.parseInt(tunnelingPort);
					transportConfig.setHttpTunnelingServerPort(port);
				}
				catch (Exception e) {
					throw new IsengardException("Invalid value for 'transport.override.isengard.http.tunneling.port' property: " + tunnelingPort, e);
				}

			}
		}
	}


	

	/**
	 * Initialize the fixed values for high concurrency thread pool size, queue length, keep alive requirements
	 */
	private void initializeOverridingHighConcurrencyThreadPoolValues(TransportConfiguration transportConfig, Properties properties) throws IsengardException {

		//Please note that we are over-ridding only if this property is set.
		if (transportConfig.isHighConcurrencyTransportEnabled()) {
			// Each of the four pool overrides is optional and independent: a missing key leaves
			// the value already in transportConfig, while a non-numeric value throws at once, so
			// later overrides are not applied.
			String poolMaxSize = StringUtils.trim(properties.getProperty(kTransportOverridingHighConcurrencyThreadPoolMaxSize));
			if (poolMaxSize != null) {
				try {
					int size = Integer.parseInt(poolMaxSize);
					transportConfig.setHighConcurrencyTransportPoolMaxSize(size);
				}
				catch (Exception e) {
					throw new IsengardException("Invalid value for 'transport.override.isengard.high.concurrency.pool.max.size' property: " + poolMaxSize, e);
				}
			}


			String poolMinSize = StringUtils.trim(properties.getProperty(kTransportOverridingHighConcurrencyThreadPoolMinSize));
			if (poolMinSize != null) {
				try {
					int size = Integer.parseInt(poolMinSize);
					transportConfig.setHighConcurrencyTransportPoolMinSize(size);
				}
				catch (Exception e) {
					throw new IsengardException("Invalid value for 'transport.override.isengard.high.concurrency.pool.min.size' property: " + poolMinSize, e);
				}
			}

			String poolQueueSize = StringUtils.trim(properties.getProperty(kTransportOverridingHighConcurrencyThreadPoolQueueSize));
			if (poolQueueSize != null) {
				try {
					int size = Integer.parseInt(poolQueueSize);
					transportConfig.setHighConcurrencyTransportPoolQueueSize(size);
				}
				catch (Exception e) {
					throw new IsengardException("Invalid value for 'transport.override.isengard.high.concurrency.pool.queue.size' property: " + poolQueueSize, e);
				}
			}

			String poolKeepAlive = StringUtils.trim(properties.getProperty(kTransportOverridingHighConcurrencyThreadPoolKeepAlive));
			if (poolKeepAlive != null) {
				try {
					int keepAlive = Integer.parseInt(poolKeepAlive);
					transportConfig.setHighConcurrencyTransportPoolKeepAlive(keepAlive);
				}
				catch (Exception e) {
					throw new IsengardException("Invalid value for 'transport.override.isengard.high.concurrency.pool.keep.alive' property: " + poolKeepAlive, e);
				}
			}
		}		
	}





	/**
	 * @return the configured HTTP tunneling flag; true when the property is 
	 *   absent and default values are used
	 */
	private boolean initializeIsHttpServerTunnelingEnabled(Properties properties) {
		// Boolean.valueOf is true only for "true" in any letter case, so a value such as "yes" or
		// "1" reads as false; a missing key with defaults off also reads as false.
		boolean enableTunneling = false;
		String isHttpTunnelingServerEnabled = StringUtils.trim(properties.getProperty(kTransportIsHttpTunnelingServerEnabled));
		if (isHttpTunnelingServerEnabled == null && usingDefaultValues()) {
			enableTunneling = true;
		}
		else {
			enableTunneling = Boolean.valueOf(isHttpTunnelingServerEnabled).booleanValue();
		}
		return enableTunneling;
	}
	

	
	/**
	 * Same rule as the tunneling flag: a missing key gives true only when defaults are in use.
	 */
	private boolean initializeIsHighConcurrencyEnabled(IndexedProperties properties) {
		boolean enableHighConcurrency = false;
		String isHighConcurrencyEnabled = StringUtils.trim(properties.getProperty(kTransportIsHighConcurrencyEnabled));
		if (isHighConcurrencyEnabled == null && usingDefaultValues()) {
			enableHighConcurrency = true;
		}
		else {
			enableHighConcurrency = Boolean.valueOf(isHighConcurrencyEnabled).booleanValue();
		}
		return enableHighConcurrency;
	}

	private boolean initializeUseOswegoConcurrencyLibrary (IndexedProperties properties) {
		boolean useOswegoConcurrencyLibrary = false;
		String isUseOswegoConcurrencyLibrary = StringUtils.trim(properties.getProperty(kUseOswegoConcurrencyLibrary));
		// Ignores useDefaultValues, so the library is used only when the key is explicitly "true".
		if (isUseOswegoConcurrencyLibrary == null) {
			useOswegoConcurrencyLibrary = false;
		}
		else {
			useOswegoConcurrencyLibrary = Boolean.valueOf(isUseOswegoConcurrencyLibrary).booleanValue();
		}
		return useOswegoConcurrencyLibrary;
	}
	
	
	private boolean initializeIsNioEnabled(IndexedProperties properties) {
		boolean enableNio = false;
		String isNioEnabled = StringUtils.trim(properties.getProperty(kTransportIsNioEnabled));
		// NIO is on by default whether or not useDefaultValues is set; the Windows IPv6 check
		// below can still turn it off.
		if (isNioEnabled == null) {
			enableNio = true;
		}
		else {
			enableNio = Boolean.valueOf(isNioEnabled).booleanValue();
		}
		
		// The OS and address check runs last so it can override both the default and an explicit
		// "true".
		enableNio = disableNewIOPropertyOnWindowsIPv6Systems(properties, enableNio);
		return enableNio;
	}

	/**
	 * Disable NIO on Windows systems when the bind address is an IPv6 address, or when
	 *   no bind address is set and the local host has an IPv6 address
	 * 
	 * @param properties
	 * @param enableNio - Indicates if NIO is enabled or not.
	 * @return - New Indicator to enable NIO After taking into account OS and Address Type 
	 *
	 */
	private boolean disableNewIOPropertyOnWindowsIPv6Systems (IndexedProperties properties,boolean  enableNio) {
		
		// On other operating systems enableNio is returned unchanged.
		boolean isWindowsOs = isWindowsOS();
		
		if (isWindowsOs) {
			
			String ipValue = StringUtils.trim(properties.getProperty(kEnterpriseManagerBindAddress));
			boolean isIPV6Enabled = false;
			if (ipValue != null && ipValue.indexOf(':') != -1) {
				isIPV6Enabled = true;
			}
			else if (ipValue == null && isIPv6EnabledSystem() == true ) {
				isIPV6Enabled = true;
			}
			if (isIPV6Enabled == true) {
					// The key is read again rather than trusting enableNio: a missing value or
					// "true" forces false, and any other value already gave false through
					// Boolean.valueOf, so on Windows with IPv6 the result is always false.
					String value = StringUtils.trim(properties.getProperty(kTransportIsNioEnabled));
					if (value == null || value.equalsIgnoreCase("true")) {
						//Disable the transport.nio property on windows IPv6 self.
						enableNio = false;
					}
			}
		}
		return enableNio;
	}


	
	/**
	 * Check if the current OS is windows. 
	 * 
	 * @return true if the OS is windows, else false
	 */
	private boolean isWindowsOS() {
		// Matches any os.name containing "windows" in any letter case, e.g. "Windows 10".
		String osName = System.getProperty("os.name").toLowerCase();
		if( osName.indexOf( "windows" ) != -1 ) {
			return true;
		}
		return false;
	}
	
	
        /**
	 * Check if the IP address of the Host on the system is IPv6  
	 * 
	 * @return true if the IP is IPv6 or the host cannot be resolved, else false
	 */
	private boolean isIPv6EnabledSystem(){
		boolean isIPv6EnabledSystem = false;
		
		try {
			// Resolves the local host name to all its addresses; a single Inet6Address among them
			// is enough to report true.
			InetAddress localMachine = InetAddress.getLocalHost();
			InetAddress [] address =  InetAddress.getAllByName(localMachine.getHostName());
			         
			        for (int index = 0 ; index < address.length ; index++) {
			        	if(address[index] instanceof Inet6Address) {
						isIPv6EnabledSystem = true;
						break;
					}
			        }
		}
		catch (UnknownHostException e) {
			// An unresolvable host is treated as IPv6, which makes the caller disable NIO on
			// Windows.
			isIPv6EnabledSystem = true;
		}	
		return  isIPv6EnabledSystem;
	}
	/**
	 * Ignores useDefaultValues: direct buffers are off unless the key is "true".
	 */
	private boolean initializeUseDirectBuffers(IndexedProperties properties) {
		boolean useDirectBuffers = false;
		String prop = StringUtils.trim(properties.getProperty(kTransportUseDirectBuffers));
		if (prop == null) {
			useDirectBuffers = false;
		}
		else {
			useDirectBuffers = Boolean.valueOf(prop).booleanValue();
		}
		return useDirectBuffers;
	}

	
	/**
	 * Ignores useDefaultValues: a missing key always gets kDefaultNumDispatchers, but a
	 * non-numeric value throws.
	 */
	private int initializeNumDispatchers(IndexedProperties properties) throws IsengardException {
		int maxDispatchers = 0;
		String prop = StringUtils.trim(properties.getProperty(kTransportNumDispatchers));
		if (prop == null) {
			maxDispatchers = TransportConfiguration.kDefaultNumDispatchers;
		}
		else {
			try {
				maxDispatchers = Integer.parseInt(prop);
			}
			catch (Exception e) {
				throw new IsengardException("Invalid value for 'transport.numDispatchers' property: " + prop, e);
			}
		}
		return maxDispatchers;
	}

	/**
	 * A missing key yields false whether or not defaults are used, because Boolean.valueOf(null)
	 * is false too; the setter is always called.
	 */
	private void initializeOverridingABaseServerTransportExecutor (TransportConfiguration transportConfig, IndexedProperties properties) {
		boolean useOrderedExecutor = false;
		String transportShouldUseOrderedExceutor = StringUtils.trim(properties.getProperty(kTransportShouldUseOrderedExceutor));
		if (transportShouldUseOrderedExceutor == null && usingDefaultValues()) {
			useOrderedExecutor = false;
		}
		else {
			useOrderedExecutor = Boolean.valueOf(transportShouldUseOrderedExceutor).booleanValue();
		}
		transportConfig.setTransportShouldUseOrderedExecutor(useOrderedExecutor);
	}
	
	/**
	 * Unlike the other integer keys, this never throws: a missing key with defaults off makes
	 * parseInt fail on null and lands in the catch, giving the same default.
	 */
	private void initializeIsengardClientPOThreadPoolSize(TransportConfiguration transportConfig, Properties properties) {
		String isengardClientPOThreadPoolSize = StringUtils.trim(properties.getProperty(kIsengardClientPOThreadPoolSize));

		int clientPOThreadPoolSize = 0;
		if (isengardClientPOThreadPoolSize == null && usingDefaultValues()) {
			clientPOThreadPoolSize = TransportConfiguration.kDefaultIsengardClientPOThreadPoolSize;
		} else {
			try {
				clientPOThreadPoolSize = Integer.parseInt(isengardClientPOThreadPoolSize);				
			} catch (Exception e) {
				// Invalid or missing value falls back to the default pool size
				clientPOThreadPoolSize = TransportConfiguration.kDefaultIsengardClientPOThreadPoolSize;
			}
		}

		transportConfig.setIsengardClientPOThreadPoolSize(clientPOThreadPoolSize);		
	}
	
	private boolean usingDefaultValues() {
		return fUseDefaultValues;
	}

	/**
	 * Shared by removeAllTransportConfigurationProperties; it uses the Hashtable remove inherited
	 * by Properties, so it needs the key's exact spelling.
	 */
	private static void removePropertyEntry(String key, Properties properties) {
		properties.remove(key);
	}
}
