/*
 * Rolls back one transaction over a streamed connection, split into two calls. The constructor
 * only stores the channel; initialize() takes the transaction, the primary flag and the statistics
 * object and builds the request once. complete() later reads the reply and returns _error, the
 * only result this call gives back. initialize() must therefore run before complete().
 */
package com.bralevo.odbms.net;

import com.bralevo.odbms.common.Level;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * Rolls back a transaction in the database.
 */
public final class RPC_TR_ROLLBACK extends StreamedRPC {

	public static final int TYPE = 13;

    private static final boolean LOGGING = PackageHelper.isLoggable(RPC_TR_ROLLBACK.class);

    private static final String LOGNAME = RPC_TR_ROLLBACK.class.getName();

    public RPC_TR_ROLLBACK(final SocketChannel sc) {
        super(sc);
    }

    /**
     * The statistics object is passed to initialize(statistics) before _statistics is checked, so
     * entering() is only called after that step.
     */
    public void initialize(final long transaction, final boolean isPrimary, final NetStatistics statistics) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "RPC_TR_ROLLBACK", new Object[] {LoidUtil.asString(transaction), new Boolean(isPrimary)});
        }
		initialize(statistics);
        if (_statistics != null) {
            _statistics.entering(this);
        }
        if (LOGGING) {
            LOGGER.log(Level.INFO, "Initializing [{0}]", LOGNAME);
        }
        // command flags go in the first short
		short flags = isPrimary ? (short) 7 : (short) 6;
		// Three shorts are sent but only the first is set; the other two keep Java's default of 0.
		short[] shorts = new short[3];
		shorts[0] = flags;
		initializeRequest(1, (short) 90, false, null, shorts, transaction);
		finalizeRequest();
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "RPC_TR_ROLLBACK");
        }
	}

    @Override
    public final int complete() throws IOException {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "complete");
        }
        // The returned Response is discarded; this method only reports _error.
        getResponse();
        if (LOGGING) {
            LOGGER.info("Completed");
        }
		if(_statistics != null) {
			_statistics.update(4, 1);
			_statistics.updateTime(5, _startTime);
			_statistics.exiting(this);
		}
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "complete", new Integer(_error));
        }
		return _error;
	}

}
