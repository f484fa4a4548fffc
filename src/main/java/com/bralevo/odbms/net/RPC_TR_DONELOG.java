package com.bralevo.odbms.net;

import com.bralevo.odbms.common.Level;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * This class represents a "done logged transaction" RPC.
 *
 */
public final class RPC_TR_DONELOG extends StreamedRPC {

    /**
     * Identifies this RPC among the streamed RPC kinds.
     */
    public static final int TYPE = 12;

    private static final boolean LOGGING = PackageHelper.isLoggable(RPC_TR_DONELOG.class);
    private static final String LOGNAME = RPC_TR_DONELOG.class.getName();

    /**
     * Constructor.
     *
     * @param channel the socket channel
     */
    public RPC_TR_DONELOG(final SocketChannel channel) {
        super(channel);
    }

    /**
     * Initialize this instance.
     *
     * @param oid the object id of the transaction
     * @param commitType the checkpoint type
     * @param statistics the net statistics
     */
    public void initialize(final long oid, final int commitType, final NetStatistics statistics) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "RPC_TR_DONELOG", new Object[]{
                    LoidUtil.asString(oid),
                    new Integer(commitType)
            });
        }

        if (LOGGING) {
            LOGGER.log(Level.INFO, "Initializing [{0}]", LOGNAME);
        }
        initialize(statistics);
        if (_statistics != null) {
            _statistics.entering(this);
        }

        // A fixed value of 6, unlike the 4 or 5 used by the commit RPC.
        short flags = 6;

        short[] shorts = new short[2];
        shorts[0] = flags;
        shorts[1] = (short) commitType;

        initializeRequest(1, (short) 89, false, null, shorts, oid);

        finalizeRequest();
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "RPC_TR_DONELOG");
        }
    }

    /**
     * Complete this RPC.
     *
     * @return the RPC error code
     * @throws IOException if an error occurs
     */
    @Override
    public final int complete() throws IOException {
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
