package com.bralevo.odbms.net;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * This class represents a "done recovery transaction" RPC.
 *
 */
public final class RPC_TR_DONE_RECOVERY extends RPC {

    private static final boolean LOGGING = PackageHelper.isLoggable(RPC_TR_DONE_RECOVERY.class);
    private static final String LOGNAME = RPC_TR_DONE_RECOVERY.class.getName();

    /**
     * Constructor.
     *
     * @param channel the socket channel
     * @param statistics the net statistics
     */
    public RPC_TR_DONE_RECOVERY(final SocketChannel channel, final NetStatistics statistics) {
        super(channel, statistics);
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "RPC_TR_DONE_RECOVERY");
        }
        if (_statistics != null) {
            _statistics.entering(this);
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "RPC_TR_DONE_RECOVERY");
        }
    }

    /**
     * Send this RPC to the OBE.
     *
     * @throws IOException if an error occurs
     */
    @Override
    public final void send() throws IOException {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "send");
        }
        if (LOGGING) {
            LOGGER.info("Sending request");
        }

        // initialize the rpc and write to the OBE
        long time = _statistics != null ? _statistics.time() : 0;
        // The request carries no values and no oid.
        initializeRequest(1, (short) 109, false, null, null, 0);
        finalizeRequest();
        long r = writeAll(_enetmsg);

        if (_statistics != null) {
            _statistics.update(0, r);
            _statistics.updateTime(2, time);
        }

    }

    /**
     * Receive this RPC's response from the OBE.
     *
     * @return the RPC error code
     * @throws IOException if an error occurs
     */
    @Override
    public final int receive() throws IOException {

        if (LOGGING) {
            LOGGER.finest("Reading response from OBE");
        }

        // read the response from the OBE
        long time = _statistics != null ? _statistics.time() : 0;
        // The buffer is cleared before reading so that the request bytes are not taken as part of
        // the response.
        _enetmsg.clear();
        long r = readAll(_enetmsg);
        if (_statistics != null) {
            _statistics.update(1, r);
            _statistics.updateTime(3, time);
        }
        // The response carries no result data; only the error code is used.
        getResponse();
        if (LOGGING) {
            LOGGER.info("Received response");
        }

        if (_statistics != null) {
            _statistics.update(4, 1L);
            _statistics.updateTime(5,
                    _startTime);
            _statistics.exiting(this);
        }
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "send", new Integer(_error));
        }
        return _error;

    }

}
