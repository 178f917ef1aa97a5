package com.dorratra.isengard.postofficehub.link;

import com.dorratra.isengard.util.reflect.ReflectionUtils;

import java.io.IOException;
import java.lang.reflect.Constructor;

/**
 * Creates client transports by reflection from fully qualified class names,
 * avoiding compile-time dependencies on the transport implementations.
 */
final class TransportFactory
{

    public TransportFactory()
    {

    }

    /**
     * 
     * @param socket
     * @param majorProtocol
     * @return a client socket transport constructed for the given protocol version.
     * @throws IOException
     */
    public IRemoteClientTransport newSocketTransportInstance(Object socket, int majorProtocol) throws IOException
    {
        // The constructor is matched on the argument's runtime class, so the concrete class passed
        // in decides which constructor is found. A null socket throws NullPointerException here
        // rather than IOException. The int is boxed for newInstance, which unboxes it for the int
        // parameter.
        return createTransportInstance(getSocketTransportClassName(majorProtocol), new Class[] { socket.getClass(),
                int.class }, new Object[] { socket, new Integer(majorProtocol) });
    }

    /**
     * 
     * @param transportAdapter
     * @param majorProtocol
     * @return a client http transport constructed for the given protocol version.
     * @throws IOException
     */
    public IRemoteClientTransport newHttpTransportInstance(Object transportAdapter, int majorProtocol) throws IOException
    {
        return createTransportInstance(getHttpTransportClassName(majorProtocol), new Class[] { transportAdapter
                .getClass(), int.class }, new Object[] { transportAdapter, new Integer(majorProtocol) });
    }

    private String getSocketTransportClassName(int majorProtocol)
    {
        return "com.dorratra.isengard.postofficehub.link.v" + "1" + ".ClientSocketTransport";
    }

    private String getHttpTransportClassName(int majorProtocol)
    {
        return "com.dorratra.isengard.postofficehub.link.v" + "1" + ".ClientHttpTransport";
    }

    private IRemoteClientTransport createTransportInstance(String className, Class[] classParam,
            Object[] constructorParams) throws IOException
    {
        try
        {
            // Class.forName resolves the name through this class's own loader.
            Class transportClass = Class.forName(className);
            Constructor ctor = ReflectionUtils.findConstructor(transportClass, classParam);
            return (IRemoteClientTransport) ctor.newInstance(constructorParams);
        }
        catch (Exception e)
        {
            // Any failure becomes an IOException: a missing class, no matching constructor, or an
            // exception from the constructor. Only e's text is kept, not the cause.
            throw new IOException("Failed to instantiate transport of type " + className + ": " + e);
        }
    }
}
