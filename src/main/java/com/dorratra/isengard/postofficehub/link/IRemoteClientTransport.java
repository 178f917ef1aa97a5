package com.dorratra.isengard.postofficehub.link;

import com.dorratra.util.properties.IndexedProperties;

import java.io.DataOutput;
import java.io.IOException;

public interface IRemoteClientTransport extends IRemoteTransport
{
    /**
     * This method is called on outgoing connections.  Once communication has been established,
     * this method should be called to exchange some initial data with a server.
     *
     * @param groupName        the group that we wish to register under
     * @param credential       the credential presented to the server.
     * @param socketProperties The properties associated with this connection used to establish
     *                         the connection.
     * @return the name of the hub to which we are connected
     * @throws IOException
     */
    public abstract String connect(String groupName, String credential, IndexedProperties socketProperties) throws IOException;

    /**
     * ClientHandShaker calls this right after writing the kOp_IsengardProtocol byte. Whatever is
     * written here must therefore be the next data on the wire.
     */
    public abstract void writeVersion(DataOutput dataOutputStream) throws IOException;
}
