/*
 * Sends a single polling request to the server and waits for its reply, recording byte counts and
 * timings when statistics are present. The constructor only registers with statistics. send builds
 * and writes the request, and receive must follow it to read the response header and return its
 * error code.
 */
package com.bralevo.odbms.net;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * Send a polling request to the server.
 */
public class RPC_REQUEST_POLLING extends RPC {

    /**
     * Only int argument of the request, identifying this generic request kind to the server.
     */
    public static final int UT_GENERIC_REQUEST_POLLING = 5;

    private static final boolean LOGGING = PackageHelper.isLoggable(RPC_REQUEST_POLLING.class);

    private static final String LOGNAME = RPC_REQUEST_POLLING.class.getName();

    public RPC_REQUEST_POLLING(SocketChannel sc, NetStatistics statistics) {
        super(sc, statistics);
        if (LOGGING)
            LOGGER.entering(LOGNAME, "RPC_REQUEST_POLLING");
        if (_statistics != null)
            _statistics.entering(this);
        if (LOGGING)
            LOGGER.exiting(LOGNAME, "RPC_REQUEST_POLLING");
    }

    /**
     * Send the contents of this request.
     */
    @Override
    public final void send() throws IOException {
        if (LOGGING)
            LOGGER.entering(LOGNAME, "send");
        if (LOGGING)
            LOGGER.info("Sending request");
        long time = 0;
        if (_statistics != null)
            time = _statistics.time();
        // The request has no string payload and a zero loid; the only data is the single int
        // above.
        initializeRequest(2, (short) 117, false, new int[]{RPC_REQUEST_POLLING.UT_GENERIC_REQUEST_POLLING}, null, 0L);
        finalizeRequest();
        long bytes = writeAll(_enetmsg);
        if (_statistics != null) {
            _statistics.update(0, bytes);
            _statistics.updateTime(2, time);
        }
    }

    /**
     * Receive and unmarshal a response to the request.
     */
    @Override
    public int receive() throws IOException {
        if (LOGGING)
            LOGGER.finest("Reading response from OBE");
        long time = 0;
        if (_statistics != null)
            time = _statistics.time();
        // The message buffer is cleared before reading so the reply overwrites the request that
        // was just sent.
        _enetmsg.clear();
        long bytes = readAll(_enetmsg);
        if (_statistics != null) {
            _statistics.update(1, bytes);
            _statistics.updateTime(3, time);
        }
        // Only the response's status is used; no payload is kept.
        getResponse();
        if (LOGGING)
            LOGGER.info("Received response");
        if (_statistics != null) {
            _statistics.update(4, 1);
            _statistics.updateTime(5, _startTime);
            _statistics.exiting(this);
        }
        if (LOGGING)
            LOGGER.exiting(LOGNAME, "send", new Integer(_error));
        return _error;
    }
}
