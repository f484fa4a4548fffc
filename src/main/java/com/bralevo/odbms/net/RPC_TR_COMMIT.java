package com.bralevo.odbms.net;

import com.bralevo.odbms.common.Level;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * This class represents a "commit transaction" RPC.
 *
 */
public final class RPC_TR_COMMIT extends StreamedRPC {

    /**
     * Identifies this RPC among the streamed RPC kinds.
     */
    public static final int TYPE = 10;

    private static final boolean LOGGING = PackageHelper.isLoggable(RPC_TR_COMMIT.class);
    private static final String LOGNAME = RPC_TR_COMMIT.class.getName();

    /**
     * Constructor.
     *
     * @param channel the socket channel
     */
    public RPC_TR_COMMIT(final SocketChannel channel) {
        super(channel);
    }

    /**
     * Initialize this instance.
     *
     * @param oid the object id of the transaction
     * @param commitType the checkpoint type
     * @param doLog whether this is the primary commit
     * @param statistics the net statistics
     */
    public void initialize(final long oid, final int commitType, final boolean doLog, final NetStatistics statistics) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "RPC_TR_COMMIT", new Object[]{
                    LoidUtil.asString(oid),
                    new Integer(commitType),
                    new Boolean(doLog)
            });
        }

        initialize(statistics);
        if (_statistics != null) {
            _statistics.entering(this);
        }
        if (LOGGING) {
            LOGGER.log(Level.INFO, "Initializing [{0}]", getClass().getName());
        }

        // doLog selects 5 instead of 4 for the first flags slot.
        short flags = doLog ? (short) 5 : (short) 4;

        short[] shorts = new short[4];
        // Slots 1 and 2 are left at 0; the commit type goes in the fourth slot.
        shorts[0] = flags;
        shorts[3] = (short) commitType;

        initializeRequest(1, (short) 88, false, null, shorts, oid);

        finalizeRequest();
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "RPC_TR_COMMIT");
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
