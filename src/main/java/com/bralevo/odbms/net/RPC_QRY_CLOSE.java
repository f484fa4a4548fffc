/*
 * Asks the server to release a query result set identified by its result id and reads the
 * acknowledgement. initialize sends the id as the only four-byte value with no payload; read reads
 * the reply once and parses it, setting _error. complete records statistics and returns that error
 * code.
 */
package com.bralevo.odbms.net;

import com.bralevo.odbms.common.Level;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * Close query results.
 */
public final class RPC_QRY_CLOSE extends StreamedRPC {

    public static final int TYPE = 18;

    private static final boolean LOGGING =
            PackageHelper.isLoggable(RPC_QRY_CLOSE.class);

    private static final String LOGNAME = RPC_QRY_CLOSE.class.getName();

    public RPC_QRY_CLOSE(SocketChannel sc) {
        super(sc);
    }

    /**
     * Initialise the RPC to close a query result.
     *
     * @param resultId   id of the result to close
     * @param statistics statistics to be update
     */
    public void initialize(final int resultId, final NetStatistics statistics) {

        if (LOGGING) {
            LOGGER.entering(LOGNAME, "RPC_QRY_CLOSE");
        }

        initialize(statistics);
        if (_statistics != null) {
            _statistics.entering(this);
        }
        if (LOGGING) {
            LOGGER.log(Level.INFO, "Initializing [{0}]", LOGNAME);
        }

        // One int value (the result id), no short values and no extra payload.
        initializeRequest(2, (short) 178, false, new int[]{resultId}, null, 0L);
        finalizeRequest();

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "RPC_QRY_CLOSE");
        }

    }

    /**
     * Read CloseResultSet response.
     */
    public final void read() throws IOException {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "read");
        }

        final long time = _statistics != null ? _statistics.time() : 0;
        int bytes = 0;
        // The reply is read only while _enetmsg has room; otherwise zero bytes are counted and
        // _error keeps its earlier value.
        if (_enetmsg.hasRemaining()) {
            bytes = readAll(_enetmsg);
            if (_statistics != null) {
                // Read time is recorded only when a read actually happened.
                _statistics.updateTime(3, time);
            }
            getResponse();
        }
        if (_statistics != null) {
            _statistics.update(1, bytes);
        }
        if (LOGGING) {
            LOGGER.log(Level.FINEST, "[{0}] bytes read", new Long(bytes));
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "read");
        }

    }

    /**
     * Nothing is decoded or released here; it just closes the statistics span and reports _error.
     */
    public final int complete() throws IOException {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "complete");
        }
        if (LOGGING) {
            LOGGER.info("Completed");
        }

        if (_statistics != null) {
            _statistics.update(4, 1L);
            _statistics.updateTime(5, _startTime);
            _statistics.exiting(this);
        }
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "complete", new Integer(_error));
        }
        return _error;
    }

}
