package com.dorratra.isengard.api;

import com.dorratra.isengard.postofficehub.link.KHandshakeOpcodes;
import com.dorratra.isengard.util.parameter.CheckParameter;

/**
 * <code>TransportConfiguration</code> is a Data object. It contains the
 * configuration information for creating and using different type of
 * transports.
 */

public class TransportConfiguration {
    public static final boolean kDefaultUseOswegoConcurrencyLibrary = false;
    public static final boolean kDefaultIsNioEnabled = true;
    public static final boolean kDefaultUseDirectBuffers = false;
    public static final int kDefaultNumDispatchers = 1;
    public static final int kDefaultOutgoingMessageQueueSize = 3000;
    public static final int kDefaultIncomingMessageQueueSize = 100;
    /**
     * In milliseconds, so 120000 is two minutes.
     */
    public static final int kDefaultSocketTimeout = 120000;
    public static final boolean kDefaultIsHttpTunnelingServerEnabled = true;
    /**
     * Applied only when tunneling is enabled. Otherwise the port is -1.
     */
    public static final int kDefaultHttpTunnelingServerPort = 8081;
    public static final boolean kDefaultIsHighConcurrencyTransportEnabled = true;
    /**
     * Max and min pool sizes default to the same value, 5.
     */
    public static final int kDefaultHighConcurrencyTransportPoolMaxSize = 5;
    public static final int kDefaultHighConcurrencyTransportPoolMinSize = 5;
    public static final int kDefaultHighConcurrencyTransportPoolQueueSize = 100;
    public static final int kDefaultHighConcurrencyTransportPoolKeepAlive = 60000;
    public static final int kDefaultIsengardClientPOThreadPoolSize = 3;
    /**
     * fTransportShouldUseOrderedExecutor starts false from its field default, which matches this
     * constant.
     */
    public static final boolean kTransportShouldUseOrderedExecutor = false;
    private int fOutgoingMessageQueueSize;
    private int fIncomingMessageQueueSize;
    private final boolean fIsHttpTunnelingServerEnabled;
    private final boolean fIsHighConcurrencyTransportEnabled;
    private final boolean fUseOswegoConcurrencyLibrary;
    private final boolean fIsNioEnabled;
    private final boolean fUseDirectBuffers;
    private final int fNumDispatchers;
    private int fHttpTunnelingServerPort;
    private int fHighConcurrencyTransportPoolMaxSize;
    private int fHighConcurrencyTransportPoolMinSize;
    private int fHighConcurrencyTransportPoolQueueSize;
    private int fHighConcurrencyTransportPoolKeepAlive;
    private int fSerializationMode;
    private int fSocketTimeout;
    /**
     * Initialized at the declaration rather than in a constructor, so every constructor path
     * starts with 3.
     */
    private int fIsengardClientPOThreadPoolSize = kDefaultIsengardClientPOThreadPoolSize;
    private boolean fTransportShouldUseOrderedExecutor;

    /**
     * Creates a default instance of <code>TransportConfiguration</code>.
     *
     * @see #TransportConfiguration(int,
     *      int, boolean, boolean, boolean, boolean, boolean, int)
     */
    public TransportConfiguration() {
        // Gives the same values as getDefaultServerConfiguration, with tunneling and high
        // concurrency both on, so the two compare equal.
        this(kDefaultOutgoingMessageQueueSize,
                kDefaultIncomingMessageQueueSize,
                kDefaultIsHttpTunnelingServerEnabled,
                kDefaultIsHighConcurrencyTransportEnabled,
                kDefaultUseOswegoConcurrencyLibrary,
                kDefaultIsNioEnabled,
                kDefaultUseDirectBuffers, kDefaultNumDispatchers);
    }

    /**
     * TransportConfiguration creates and instance of Transport Configuration
     * with default values for the concurrency library, NIO, direct buffers
     * and the number of dispatchers.
     *
     * @param outgoingMessageQueueSize       - the size of the outgoing message
     *                                       queue
     * @param incomingMessageQueueSize       - the size of the incoming message
     *                                       queue
     * @param isHttpTunnelingServerEnabled   - true if the http tunneling
     *                                       server is enabled
     * @param isHighConcurrencyTransportEnabled - true if the high concurrency
     *                                       transport is enabled
     * @see #TransportConfiguration(int,
     *      int, boolean, boolean, boolean, boolean, boolean, int)
     */
    public TransportConfiguration(int outgoingMessageQueueSize,
                                  int incomingMessageQueueSize,
                                  boolean isHttpTunnelingServerEnabled,
                                  boolean isHighConcurrencyTransportEnabled) {
        this(outgoingMessageQueueSize, incomingMessageQueueSize,
                isHttpTunnelingServerEnabled, isHighConcurrencyTransportEnabled,
                kDefaultUseOswegoConcurrencyLibrary,
                kDefaultIsNioEnabled,
                kDefaultUseDirectBuffers, kDefaultNumDispatchers);
    }

    /**
     * TransportConfiguration creates and instance of Transport Configuration holding all values
     * provided.
     *
     * @param outgoingMessageQueueSize          - the size of the outgoing
     *                                          message queue
     * @param incomingMessageQueueSize          - the size of the incoming
     *                                          message queue
     * @param isHttpTunnelingServerEnabled      - true if the http tunneling
     *                                          server is enabled
     * @param isHighConcurrencyTransportEnabled - true if the high concurrency
     *                                          transport is enabled
     * @param isUseOswegoConcurrencyLibrary     - true if you want to use the Oswego
     *                                          concurrency library
     * @param isNioEnabled                      - true if you want to Isengard to attempt to use Nio
     *                                          for Transports
     * @param useDirectBuffers                  - true if you want to use direct buffers
     * @param numDispatchers                    - the number of dispatchers to create for Asynchronous IO usage
     */
    public TransportConfiguration(int outgoingMessageQueueSize,
                                  int incomingMessageQueueSize,
                                  boolean isHttpTunnelingServerEnabled,
                                  boolean isHighConcurrencyTransportEnabled,
                                  boolean isUseOswegoConcurrencyLibrary,
                                  boolean isNioEnabled,
                                  boolean useDirectBuffers,
                                  int numDispatchers) {

        // Both queue sizes are validated before any field is assigned. numDispatchers is stored as
        // given.
        CheckParameter.isPositive("Outgoing Message Queue Size",
                outgoingMessageQueueSize);

        CheckParameter.isPositive("Incoming Message Queue Size",
                incomingMessageQueueSize);

        this.fOutgoingMessageQueueSize = outgoingMessageQueueSize;

        this.fIncomingMessageQueueSize = incomingMessageQueueSize;

        this.fIsHttpTunnelingServerEnabled = isHttpTunnelingServerEnabled;

        // Every new configuration starts in implicit Java serialization mode. Only
        // setSerializationMode changes it.
        fSerializationMode = KHandshakeOpcodes.kOp_ImplicitJavaSerializeMode;

        fIsHighConcurrencyTransportEnabled = isHighConcurrencyTransportEnabled;

        fUseOswegoConcurrencyLibrary = isUseOswegoConcurrencyLibrary;

        fIsNioEnabled = isNioEnabled;

        fUseDirectBuffers = useDirectBuffers;

        fNumDispatchers = numDispatchers;

        // No setter exists for the timeout, so it is always 120000 for every instance.
        fSocketTimeout = kDefaultSocketTimeout;

        // These run after the enable flags are known. A disabled feature gets -1 sentinels instead
        // of defaults.
        initializeHttpTunnelingServerPort(isHttpTunnelingServerEnabled);

        initializeHighConcurrencyTransportPool(isHighConcurrencyTransportEnabled);
    }

    public int getOutgoingMessageQueueSize() {
        return fOutgoingMessageQueueSize;
    }

    /**
     * Takes the size as given. The positive check applies only in the constructor.
     */
    public void setOutgoingMessageQueueSize(int size) {
        fOutgoingMessageQueueSize = size;
    }

    /**
     * getSocketTimeout provides the socket timeout for individual connections.
     *
     * @return - the socket timeout in milliseconds.
     * @see java.net.ServerSocket#setSoTimeout(int)
     * @see java.net.Socket#setSoTimeout(int)
     */
    public int getSocketTimeout() {
        return fSocketTimeout;
    }


    public int getIncomingMessageQueueSize() {
        return fIncomingMessageQueueSize;
    }

    public void setIncomingMessageQueueSize(int size) {
        fIncomingMessageQueueSize = size;
    }

    public boolean isHighConcurrencyTransportEnabled() {
        return fIsHighConcurrencyTransportEnabled;
    }

    /**
     * The size check runs before the enable check, so an invalid size is reported even when the
     * feature is disabled.
     */
    public void setHighConcurrencyTransportPoolMaxSize(int size) {
        CheckParameter.isPositive("Thread Pool Max Size", size);

        if (! isHighConcurrencyTransportEnabled()) {
            throw new IllegalStateException(
                    new StringBuffer(""
                            + "High concurrency transport must be enabled "
                            + "to set the thread pool max size to: ")
                            .append(size)
                            .toString());
        }

        fHighConcurrencyTransportPoolMaxSize = size;
    }

    public int getHighConcurrencyTransportPoolMaxSize() {
        return fHighConcurrencyTransportPoolMaxSize;
    }

    /**
     * Zero is allowed here, unlike for the max size. Min and max are set independently, and
     * neither setter compares them.
     */
    public void setHighConcurrencyTransportPoolMinSize(int size) {
        CheckParameter.notNegative("Thread Pool Min Size", size);

        if (! isHighConcurrencyTransportEnabled()) {
            throw new IllegalStateException(
                    new StringBuffer(""
                            + "High concurrency transport must be enabled "
                            + "to set the thread pool min size to: ")
                            .append(size)
                            .toString());
        }

        fHighConcurrencyTransportPoolMinSize = size;
    }

    public int getHighConcurrencyTransportPoolMinSize() {
        return fHighConcurrencyTransportPoolMinSize;
    }

    /**
     * Zero is accepted. The value must not be negative, and the feature must be enabled.
     */
    public void setHighConcurrencyTransportPoolQueueSize(int size) {
        CheckParameter.notNegative("Thread Pool Queue Size", size);

        if (! isHighConcurrencyTransportEnabled()) {
            throw new IllegalStateException(
                    new StringBuffer(""
                            + "High concurrency transport must be enabled "
                            + "to set the thread pool queue size to: ")
                            .append(size)
                            .toString());
        }

        fHighConcurrencyTransportPoolQueueSize = size;
    }

    public int getHighConcurrencyTransportPoolQueueSize() {
        return fHighConcurrencyTransportPoolQueueSize;
    }

    /**
     * Only the enable flag is tested. Any int, including zero or a negative value, is stored.
     */
    public void setHighConcurrencyTransportPoolKeepAlive(int keepAlive) {
        if (! isHighConcurrencyTransportEnabled()) {
            throw new IllegalStateException(
                    new StringBuffer(""
                            + "High concurrency transport must be enabled "
                            + "to set the thread keep alive time to: ")
                            .append(keepAlive)
                            .toString());
        }

        fHighConcurrencyTransportPoolKeepAlive = keepAlive;
    }

    public int getHighConcurrencyTransportPoolKeepAlive() {
        return fHighConcurrencyTransportPoolKeepAlive;
    }

    public boolean isHttpTunnelingServerEnabled() {
        return fIsHttpTunnelingServerEnabled;
    }

    public boolean isUseOswegoConcurrencyLibrary() {
        return fUseOswegoConcurrencyLibrary;
    }

    public boolean isNioEnabled() {
        return fIsNioEnabled;
    }

    public boolean useDirectBuffers() {
        return fUseDirectBuffers;
    }

    public int getNumDispatchers() {
        return fNumDispatchers;
    }

    /**
     * The enable check comes first, so a disabled server rejects even a port inside the valid
     * range.
     */
    public void setHttpTunnelingServerPort(int port) {
        if (! isHttpTunnelingServerEnabled()) {
            throw new IllegalStateException(
                    new StringBuffer(""
                            + "Http tunneling server must be enabled "
                            + "to set the port to: ")
                            .append(port)
                            .toString());
        }

        checkPortRange(port);

        fHttpTunnelingServerPort = port;
    }

    public int getHttpTunnelingServerPort() {
        return fHttpTunnelingServerPort;
    }

    public void setSerializationMode(int mode) {
        this.fSerializationMode = mode;
    }

    public int getSerializationMode() {
        return this.fSerializationMode;
    }

    /**
     * Compares every field except the socket timeout. The timeout has no setter and is equal in
     * all instances.
     */
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (! (o instanceof TransportConfiguration)) {
            return false;
        }

        TransportConfiguration compareTo = (TransportConfiguration) o;
        if ((getOutgoingMessageQueueSize() ==
                compareTo.getOutgoingMessageQueueSize())
                && (getIncomingMessageQueueSize() ==
                compareTo.getIncomingMessageQueueSize())
                && (getSerializationMode() ==
                compareTo.getSerializationMode())
                && (isHttpTunnelingServerEnabled() ==
                compareTo.isHttpTunnelingServerEnabled())
                && (getHttpTunnelingServerPort() ==
                compareTo.getHttpTunnelingServerPort())
                && (isHighConcurrencyTransportEnabled() ==
                compareTo.isHighConcurrencyTransportEnabled())
                && (getHighConcurrencyTransportPoolMaxSize() ==
                compareTo.getHighConcurrencyTransportPoolMaxSize())
                && (getHighConcurrencyTransportPoolMinSize() ==
                compareTo.getHighConcurrencyTransportPoolMinSize())
                && (getHighConcurrencyTransportPoolQueueSize() ==
                compareTo.getHighConcurrencyTransportPoolQueueSize())
                && (getHighConcurrencyTransportPoolKeepAlive() ==
                compareTo.getHighConcurrencyTransportPoolKeepAlive())
                && (getIsengardClientPOThreadPoolSize() ==
                compareTo.getIsengardClientPOThreadPoolSize())
                && (isUseOswegoConcurrencyLibrary() ==
                compareTo.isUseOswegoConcurrencyLibrary())
                && (isNioEnabled() == compareTo.isNioEnabled())
                && (useDirectBuffers() == compareTo.useDirectBuffers())
                && (getNumDispatchers() == compareTo.getNumDispatchers())
                && (transportShouldUseOrderedExecutor() ==
                compareTo.transportShouldUseOrderedExecutor())
                ) {
            return true;
        }

        return false;
    }

    /**
     * Hashes exactly the fields that equals compares, so equal configurations hash equally.
     * Booleans map true to 0 and false to 1; only consistency matters. Example with the default
     * queue sizes: 37*17 + 3000 = 3629, then 37*3629 + 100 = 134373. Later steps may overflow and
     * wrap, which is harmless.
     */
    public int hashCode() {
        int result = 17;
        result = 37 * result + getOutgoingMessageQueueSize();
        result = 37 * result + getIncomingMessageQueueSize();
        result = 37 * result + getSerializationMode();
        result = 37 * result + (isHttpTunnelingServerEnabled() ? 0 : 1);
        result = 37 * result + getHttpTunnelingServerPort();
        result = 37 * result + (isHighConcurrencyTransportEnabled() ? 0 : 1);
        result = 37 * result + getHighConcurrencyTransportPoolMaxSize();
        result = 37 * result + getHighConcurrencyTransportPoolMinSize();
        result = 37 * result + getHighConcurrencyTransportPoolQueueSize();
        result = 37 * result + getHighConcurrencyTransportPoolKeepAlive();
        result = 37 * result + getIsengardClientPOThreadPoolSize();
        result = 37 * result + (isUseOswegoConcurrencyLibrary() ? 0 : 1);
        result = 37 * result + (isNioEnabled() ? 0 : 1);
        result = 37 * result + (useDirectBuffers() ? 0 : 1);
        result = 37 * result + getNumDispatchers();
        result = 37 * result + (transportShouldUseOrderedExecutor() ? 0 : 1);

        return result;
    }

    /**
     * TCP ports run from 1 to 65535. Port 0 is rejected as well.
     */
    private void checkPortRange(int port) {
        if ((port < 1) || (port > 65535)) {
            throw new IllegalArgumentException(
                    new StringBuffer("port out of range:").append(port)
                            .toString());
        }
    }

    /**
     * -1 marks that no tunneling port is set. When tunneling is disabled,
     * setHttpTunnelingServerPort throws, so the port stays -1 for the life of the object.
     */
    private void initializeHttpTunnelingServerPort(
            boolean isHttpTunnelingServerEnabled) {
        if (isHttpTunnelingServerEnabled) {
            fHttpTunnelingServerPort =
                    kDefaultHttpTunnelingServerPort;
        } else {
            fHttpTunnelingServerPort = -1;
        }
    }

    /**
     * When the feature is disabled, all four pool values stay -1, because their setters throw
     * while it is off.
     */
    private void initializeHighConcurrencyTransportPool(
            boolean isHighConcurrencyTransportEnabled) {
        if (isHighConcurrencyTransportEnabled) {
            fHighConcurrencyTransportPoolMaxSize =
                    kDefaultHighConcurrencyTransportPoolMaxSize;
            fHighConcurrencyTransportPoolMinSize =
                    kDefaultHighConcurrencyTransportPoolMinSize;
            fHighConcurrencyTransportPoolQueueSize =
                    kDefaultHighConcurrencyTransportPoolQueueSize;
            fHighConcurrencyTransportPoolKeepAlive =
                    kDefaultHighConcurrencyTransportPoolKeepAlive;
        } else {
            fHighConcurrencyTransportPoolMaxSize = -1;
            fHighConcurrencyTransportPoolMinSize = -1;
            fHighConcurrencyTransportPoolQueueSize = -1;
            fHighConcurrencyTransportPoolKeepAlive = -1;
        }
    }

    /**
     * Default client configuration. Client configuration where outgoing message
     * queue size and incoming message queue size are set by the value provided
     * by the constant values kDefaultOutgoingMessageQueueSize and
     * kDefaultIncomingMessageQueueSize respectively, the boolean value for http
     * tunneling and high concurrency transport are set to false.
     *
     * @return default instance of transport configuration for client
     *         application.
     */
    public static TransportConfiguration getDefaultClientConfiguration() {
        // Tunneling and high concurrency are both off, so the port and all pool values are -1.
        return new TransportConfiguration(
                kDefaultOutgoingMessageQueueSize,
                kDefaultIncomingMessageQueueSize,
                false, false);
    }

    /**
     * Default server configuration. Server configuration where outgoing message
     * queue size and incoming message queue size are set by the value provided
     * by the constant values kDefaultOutgoingMessageQueueSize and
     * kDefaultIncomingMessageQueueSize respectively, the http tunneling value
     * is true and the high concurrency transport value is true.
     *
     * @return default instance of transport configuration for server
     *         application.
     */
    public static TransportConfiguration getDefaultServerConfiguration() {
        return new TransportConfiguration(
                kDefaultOutgoingMessageQueueSize,
                kDefaultIncomingMessageQueueSize,
                true, true);
    }

    /**
     * Server configuration where outgoing message queue size and incoming
     * message queue size are set by the constant values
     * kDefaultOutgoingMessageQueueSize and kDefaultIncomingMessageQueueSize
     * respectively, the http tunneling value is false and the high concurrency
     * transport value is true.
     *
     * @return default instance of transport configuration for server
     *         application without http tunneling.
     */
    public static TransportConfiguration getDefaultServerConfigurationNoHttpTunneling() {
        // Differs from getDefaultServerConfiguration only in the tunneling flag, so the tunneling
        // port here is -1.
        return new TransportConfiguration(
                kDefaultOutgoingMessageQueueSize,
                kDefaultIncomingMessageQueueSize,
                false, true);
    }

    /**
     * No range check is applied. The parser substitutes 3 for bad input before calling this.
     */
    public void setIsengardClientPOThreadPoolSize(int fIsengardClientPOThreadPoolSize) {
        this.fIsengardClientPOThreadPoolSize = fIsengardClientPOThreadPoolSize;
    }

    public int getIsengardClientPOThreadPoolSize() {
        return fIsengardClientPOThreadPoolSize;
    }

    public static int getDefualtIsengardClientPOThreadPoolSize() {
        return kDefaultIsengardClientPOThreadPoolSize;
    }

    /**
     * Not validated and not tied to any enable flag. It is included in equals and hashCode.
     */
    public void setTransportShouldUseOrderedExecutor(boolean fTransportShouldUseOrderedExecutor) {
        this.fTransportShouldUseOrderedExecutor = fTransportShouldUseOrderedExecutor;
    }

    public boolean transportShouldUseOrderedExecutor() {
        return fTransportShouldUseOrderedExecutor;
    }
}
