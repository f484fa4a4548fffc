/*
 * Asks for the status of a named database. initialize() builds a request in group 0x0a3 whose only
 * payload is the name. read() fills the reply buffer and parses it, updating time and byte
 * statistics. complete() records call statistics and returns the error code. read() sets _error,
 * so it must run before complete() for the result to reflect the reply.
 */
package com.bralevo.odbms.net;

import com.bralevo.odbms.common.Level;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * GetDbStatus
 */
public final class RPC_GET_DBSTATUS extends StreamedRPC {

    public static final int TYPE = 0x0f;
    private static final boolean LOGGING = PackageHelper
            .isLoggable(RPC_GET_DBSTATUS.class);
    private static final String LOGNAME = RPC_GET_DBSTATUS.class.getName();

    public RPC_GET_DBSTATUS(SocketChannel sc) {
        super(sc);
    }

    /**
     * initialize(statistics) runs first because it sets _statistics, which is used right after.
     */
    public void initialize(String dbName, NetStatistics statistics) {
        if (LOGGING)
            LOGGER.entering(LOGNAME, "RPC_GET_DBSTATUS");
        initialize(statistics);
        if (_statistics != null) {
            _statistics.entering(this);
        }
        if (LOGGING) {
            LOGGER.log(
                    Level.INFO
                    , "Initializing [{0}]", LOGNAME
            );
        }
        short smGroup = 0x0a3;
        initializeRequest(
                1
                , smGroup
                , false
                , null
                , null
                , 0L
        );
        // The name goes after initializeRequest and before finalizeRequest so that it is included
        // in the finished request.
        ByteUtil.putString(_enetmsg, dbName, -1);
        finalizeRequest();
        if (LOGGING)
            LOGGER.exiting(LOGNAME, "RPC_GET_DBSTATUS");
    }

    public final void read() throws IOException {
        if (LOGGING)
            LOGGER.entering(LOGNAME, "read");
        _sc.isBlocking();
        // t marks the start of the read for statistic 3; rc counts bytes read and stays 0 if
        // nothing is read.
        long t = _statistics != null ? _statistics.time() : 0L;
        long rc = 0L;
        // When the buffer has no room left, nothing is read and getResponse() is not called.
        if (_enetmsg.hasRemaining()) {
            rc += readAll(_enetmsg);
            if (_statistics != null) {
                _statistics.updateTime(3, t);
            }
            getResponse();
        }
        if (_statistics != null) {
            _statistics.update(1, rc);
        }
        if (LOGGING)
            LOGGER.log(
                    Level.FINEST
                    , "[{0}] bytes read", new Long(rc)
            );
        if (LOGGING)
            LOGGER.exiting(LOGNAME, "read");
    }

    /**
     * The reply is not parsed here; the returned _error is whatever read() left.
     */
    public final int complete() throws IOException {
        if (LOGGING)
            LOGGER.entering(LOGNAME, "complete");
        if (LOGGING) {
            LOGGER.info("Completed");
        }
        if (_statistics != null) {
            // Adds one to counter 4, records time since _startTime under 5, then ends the
            // statistics entry.
            _statistics.update(4, 1L);
            _statistics.updateTime(5, _startTime);
            _statistics.exiting(this);
        }
        if (LOGGING)
            LOGGER.exiting(LOGNAME, "complete", new Integer(_error));
        return _error;
    }
}
