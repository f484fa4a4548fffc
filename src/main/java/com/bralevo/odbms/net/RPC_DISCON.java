/*
 * Ends a session on an existing channel. send() writes a request with group 0x0002 and no payload.
 * receive() reads the reply, closes the channel and returns the error code from the reply.
 */
package com.bralevo.odbms.net;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * Disconnect
 */
public final class RPC_DISCON extends RPC {

    private static final boolean LOGGING = PackageHelper
            .isLoggable(RPC_DISCON.class);
    private static final String LOGNAME = RPC_DISCON.class.getName();

    public RPC_DISCON(SocketChannel sc) {
        super(sc);
        if (LOGGING)
            LOGGER.entering(LOGNAME, "RPC_DISCON");
        if (LOGGING)
            LOGGER.exiting(LOGNAME, "RPC_DISCON");
    }

    public void send() throws IOException {
        if (LOGGING)
            LOGGER.entering(LOGNAME, "send");
        if (LOGGING)
            LOGGER.info("Sending request");
        // No int or short values and a loid of 0.
        initializeRequest(1, (short) 0x0002, false, null, null, 0L);
        finalizeRequest();
        if (LOGGING)
            LOGGER.finest("Writing request to OBE");
        writeAll(_enetmsg);
    }

    public int receive() throws IOException {
        if (LOGGING)
            LOGGER.finest("Reading response from OBE");
        _enetmsg.clear();
        readAll(_enetmsg);
        getResponse();
        if (LOGGING)
            LOGGER.info("Received response");
        // The channel is closed whatever the error code, so it cannot be used after receive(); an
        // exception from readAll skips the close.
        _sc.close();
        if (LOGGING)
            LOGGER.exiting(LOGNAME, "send");
        return _error;
    }
}
