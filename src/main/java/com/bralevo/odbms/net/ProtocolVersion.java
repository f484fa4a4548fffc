/*
 * Defines integer constants for the network RPC protocol versions, with the current version
 * pointing at the highest value listed.
 */
package com.bralevo.odbms.net;

/**
 * Indicates the protocol version.
 */
public final class ProtocolVersion {
    public final static int VtNET_RPC_PROTOCOL_VERSION_SNGPRC = 1;
    public final static int VtNET_RPC_PROTOCOL_VERSION_OLDER = 700;
    public final static int VtNET_RPC_PROTOCOL_VERSION_INITIAL_VOD8 = 800;
    public final static int VtNET_RPC_PROTOCOL_VERSION_GWRITE_FIX = 801;
    /**
     * Resolves to 801, so changing the current protocol means repointing this alias.
     */
    public final static int VtNET_RPC_PROTOCOL_VERSION_CURRENT = VtNET_RPC_PROTOCOL_VERSION_GWRITE_FIX;
}
