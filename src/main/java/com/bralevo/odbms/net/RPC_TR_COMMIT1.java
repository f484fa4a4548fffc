package com.bralevo.odbms.net;

import com.bralevo.odbms.common.Level;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * This class represents a "commit phase 1" RPC.
 *
 */
public final class RPC_TR_COMMIT1 extends StreamedRPC {

    /**
     * Identifies this RPC among the streamed RPC kinds.
     */
    public static final int TYPE = 11;

    private static final boolean LOGGING = PackageHelper.isLoggable(RPC_TR_COMMIT1.class);
    private static final String LOGNAME = RPC_TR_COMMIT1.class.getName();

    /**
     * Constructor.
     *
     * @param channel the socket channel
     */
    public RPC_TR_COMMIT1(final SocketChannel channel) {
        super(channel);
    }

    /**
     * Initialize this instance.
     *
     * @param oid the object id
     * @param statistics the net statistics
     */
    public void initialize(final long oid, final NetStatistics statistics) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "RPC_TR_COMMIT1", LoidUtil.asString(oid));
        }

        initialize(statistics);
        if (_statistics != null) {
            _statistics.entering(this);
        }
        if (LOGGING) {
            LOGGER.log(Level.INFO, "Initializing [{0}]", getClass().getName());
        }

        // The request carries only the header and the oid, with no payload.
        initializeRequest(1, (short) 9, false, null, null, oid);

        finalizeRequest();

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "RPC_TR_COMMIT1");
        }
    }

    /**
     * Complete this RPC.
     *
     * @return the RPC error code
     * @throws IOException if an error occurs
     */
    @Override
    public int complete() throws IOException {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "complete");
        }
        getResponse();
        if (LOGGING) {
            LOGGER.info("Completed");
        }
        if (_statistics != null) {
            _statistics.update(4, 1L);
            _statistics.updateTime(5,
                    _startTime);
            _statistics.exiting(this);
        }
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "complete", new Integer(_error));
        }
        return _error;
    }

}
