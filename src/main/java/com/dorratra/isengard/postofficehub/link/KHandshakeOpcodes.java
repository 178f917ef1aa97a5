/*
 * Holds the single-byte opcodes of the link handshake, stored as byte-cast ints so they compare
 * directly with DataInputStream.readByte results.
 */
package com.dorratra.isengard.postofficehub.link;

public abstract class KHandshakeOpcodes
{

    /* TCP/IP handshake items */
    public static final int kOp_hello = (byte) 0x11;

    public static final int kOp_IsengardProtocol = (byte) 0x20;

    public static final int kOp_ImplicitJavaSerializeMode = (byte) 0x30;

    public static final int kOp_ExplicitSerializeMode = (byte) 0x31;
}
