/*
 * Asks the server to remove an index from a named field of the class identified by a loid. The
 * constructor stores the field name, class loid and index type. send writes them in the same
 * layout as index creation but under a different request code. receive must follow to read the
 * response and return its error code.
 */
package com.bralevo.odbms.net;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * Remove an index from a field in a class.
 */
public final class RPC_SCH_REMIDX extends RPC {

    public static final int TYPE = -2;

    private static final boolean LOGGING = PackageHelper.isLoggable(RPC_SCH_REMIDX.class);

    private static final String LOGNAME = RPC_SCH_REMIDX.class.getName();

    /**
     * Written as a string after the request header.
     */
    private final String _fieldName;

    private final int[] _type;

    private final long _loid;

    public RPC_SCH_REMIDX(SocketChannel sc, String fieldName, long loid, int type, NetStatistics statistics) {
        super(sc, statistics);
        if (LOGGING)
            LOGGER.entering(LOGNAME, "RPC_SCH_CRTIDX", new Object[]{fieldName,
                                LoidUtil.asString(loid)});
        if (_statistics != null)
            _statistics.entering(this);
        _fieldName = fieldName;
        // Wrapped in a one-element array because initializeRequest takes its int arguments as an
        // array.
        _type = new int[1];
        _type[0] = type;
        _loid = loid;
        if (LOGGING)
            LOGGER.exiting(LOGNAME, "RPC_SCH_CRTIDX");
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
        // The loid goes in the header, the type is the single int argument, and the field name is
        // appended before the message is finalized.
        initializeRequest(1, (short) 35, false, _type, null, _loid);
        ByteUtil.putString(_enetmsg, _fieldName, -1);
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
