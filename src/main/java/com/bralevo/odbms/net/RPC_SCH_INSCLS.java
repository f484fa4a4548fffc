/*
 * Sends a request to insert a class with the given name and loid into the database, then reads the
 * reply. The constructor stores both values. send encodes the loid in the request header with the
 * name appended after it, and receive must follow to read the response and return its error code.
 * Byte counts and timings are recorded only when statistics are present.
 */
package com.bralevo.odbms.net;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * Insert a class into the database.
 */
public final class RPC_SCH_INSCLS extends RPC {

    private static final boolean LOGGING = PackageHelper.isLoggable(RPC_SCH_INSCLS.class);

    private static final String LOGNAME = RPC_SCH_INSCLS.class.getName();

    private final String _name;

    private final long _loid;

    public static final int TYPE = -3;

    public RPC_SCH_INSCLS(SocketChannel sc, String name, long loid, NetStatistics statistics) {
        super(sc, statistics);
        if (LOGGING)
            LOGGER.entering(LOGNAME, "RPC_SCH_INSCLS", new Object[]{name, LoidUtil
                    .asString(loid)});
        if (_statistics != null)
            _statistics.entering(this);
        _name = name;
        _loid = loid;
        if (LOGGING)
            LOGGER.exiting(LOGNAME, "RPC_SCH_INSCLS");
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
        // No int arguments are sent; the loid is carried in the request header.
        initializeRequest(1, (short) 32, false, null, null, _loid);
        // The name is appended after the header and before finalizeRequest, so it is included in
        // the finished message.
        ByteUtil.putString(_enetmsg, _name, -1);
        finalizeRequest();
        long time = 0;
        if (_statistics != null)
            time = _statistics.time();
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
    public final int receive() throws IOException {
        if (LOGGING)
            LOGGER.finest("Reading response from OBE");
        // Clearing lets the reply overwrite the sent request in the same buffer.
        _enetmsg.clear();
        long time = 0;
        if (_statistics != null)
            time = _statistics.time();
        long bytes = readAll(_enetmsg);
        if (_statistics != null) {
            _statistics.update(1, bytes);
            _statistics.updateTime(3, time);
        }
        // Only the response's status is used; nothing else is kept.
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
