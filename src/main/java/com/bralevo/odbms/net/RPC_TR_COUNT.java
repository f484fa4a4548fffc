package com.bralevo.odbms.net;

import com.bralevo.odbms.common.Level;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * This class represents a "get transaction count" RPC.
 *
 */
public final class RPC_TR_COUNT extends RPC {

    private static final boolean LOGGING = PackageHelper.isLoggable(RPC_TR_COUNT.class);
    private static final String LOGNAME = RPC_TR_COUNT.class.getName();

    private int _count;

    /**
     * Constructor.
     *
     * @param channel the socket channel
     * @param statistics the net statistics
     */
    public RPC_TR_COUNT(final SocketChannel channel, final NetStatistics statistics) {
        super(channel, statistics);
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "RPC_TR_COUNT");
        }
        if (_statistics != null) {
            _statistics.entering(this);
        }
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "RPC_TR_COUNT");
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
        int[] ints = new int[1];
        ints[0] = 1;

        // The request sends a single 4 byte value of 1 and no oid.
        initializeRequest(1, (short) 20, false, ints, null, 0);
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
        // The buffer is cleared so that the response overwrites the request that was just sent.
        _enetmsg.clear();
        long r = readAll(_enetmsg);
        if (_statistics != null) {
            _statistics.update(1, r);
            _statistics.updateTime(3, time);
        }
        final RPC.Response response = getResponse();
        if (LOGGING) {
            LOGGER.info("Received response");
        }

        // The count is updated only on success; after an error getCount returns the previous
        // value, or 0 for a new instance.
        if (_error == 0) {
            // the count is returned in the first 4 byte result
            _count = response.msgs4Bytes[0];
            if (LOGGING) {
                LOGGER.log(Level.INFO, "Transaction count is [{0}]", new Integer(_count));
            }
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

    /**
     * Valid only after receive has returned 0.
     */
    public final int getCount() {
        return _count;
    }
}
