/*
 * Asks the server for a new LOID. send() writes a request whose only int is the batch size, and
 * receive() reads the fixed reply and, when _error is 0, keeps its loid field. getLOID() overrides
 * the base class and returns that value, or 0 before a successful receive(). Statistics record the
 * bytes sent and read, the timings and one finished call.
 */
package com.bralevo.odbms.net;

import com.bralevo.odbms.common.Level;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * Gets a new unique LOID.
 */
public final class RPC_UID_NEW extends RPC {

    private static final boolean LOGGING = PackageHelper.isLoggable(RPC_UID_NEW.class);

    private static final String LOGNAME = RPC_UID_NEW.class.getName();
	
	/**
	 * Sent as the request's single int; it is otherwise used only in the log.
	 */
	private final int _batchSize;
	
	private long _loid;

    public RPC_UID_NEW(final SocketChannel sc, final int batchSize, final NetStatistics statistics) {
        super(sc, statistics);
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "RPC_UID_NEW");
        }
        if (_statistics != null) {
            _statistics.entering(this);
        }
        _batchSize = batchSize;
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "RPC_UID_NEW");
        }
    }

    @Override
    public final void send() throws IOException {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "send", new Integer(_batchSize));
        }
        if (LOGGING) {
            LOGGER.info("Sending request");
        }
        long time = ((_statistics != null) ? _statistics.time() : 0);
        initializeRequest(1, (short) 30, false, new int[] { _batchSize }, null, 0);
        finalizeRequest();
        long bytes = writeAll(_enetmsg);
		if(_statistics != null) {
			_statistics.update(0, bytes);
			_statistics.updateTime(2, time);
		}
	}

    @Override
    public final int receive() throws IOException {
        if (LOGGING) {
            LOGGER.finest("Reading response from OBE");
        }
		// Here the start time is taken before clear(), and it is passed to updateTime once the
		// read is done.
		long time = ((_statistics != null) ? _statistics.time() : 0);
        _enetmsg.clear();
        long bytes = readAll(_enetmsg);
		if(_statistics != null) {
			_statistics.update(1, bytes);
			_statistics.updateTime(3, time);
		}
		Response response = getResponse();
        if (LOGGING) {
            LOGGER.info("Received response");
        }
        if (_error == 0) {
			// Only the one loid in the reply is kept, whatever _batchSize was sent.
			_loid = response.loid;
            if (LOGGING) {
                LOGGER.log(Level.FINER, "New loid is [{0}]", LoidUtil.asString(_loid));
            }
        }
		if(_statistics != null) {
			_statistics.update(4, 1);
			_statistics.updateTime(5, _startTime);
			_statistics.exiting(this);
		}
		if (LOGGING) {
            LOGGER.exiting(LOGNAME, "send", new Integer(_error));
        }
		return _error;
	}

    @Override
    public final long getLOID() {
		return _loid;
	}

}
