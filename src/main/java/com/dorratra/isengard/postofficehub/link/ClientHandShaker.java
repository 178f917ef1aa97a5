/*
 * Performs the client side of the opening handshake on a freshly opened transport. It waits for
 * the server's hello byte, then answers with the protocol opcode followed by the transport's own
 * version data.
 */
package com.dorratra.isengard.postofficehub.link;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class ClientHandShaker
{

    public ClientHandShaker()
    {
    }

    public void doInitialHandshake(IRemoteClientTransport transport) throws IOException
    {
        // A closed transport is rejected as an argument error before any stream is touched.
        if (transport.isClosed())
        {
            throw new IllegalArgumentException("The transport: " + transport + " is closed.");
        }

        DataOutputStream dataOut = new DataOutputStream(transport.getRawOutputStream());
        DataInputStream dataIn = new DataInputStream(transport.getRawInputStream());

        // Blocks until the server's first byte arrives; readByte sign-extends, which matches the
        // opcodes because they are also stored as byte casts.
        int op = dataIn.readByte();
        if (op != KHandshakeOpcodes.kOp_hello)
        {
            throw new IOException("Unexpected handshake data from server");
        }

        dataOut.writeByte(KHandshakeOpcodes.kOp_IsengardProtocol);
        transport.writeVersion(dataOut);
    }
}
