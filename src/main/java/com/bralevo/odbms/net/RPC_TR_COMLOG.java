package com.bralevo.odbms.net;

import com.bralevo.odbms.common.Level;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * This class represents a "commit logged transaction" RPC.
 *
 */
public final class RPC_TR_COMLOG extends StreamedRPC {

    /**
     * Identifies this RPC among the streamed RPC kinds.
     */
    public static final int TYPE = 9;

    private static final boolean LOGGING = PackageHelper.isLoggable(RPC_TR_COMLOG.class);
    private static final String LOGNAME = RPC_TR_COMLOG.class.getName();

    /**
     * Constructor.
     *
     * @param channel the socket channel
     */
    public RPC_TR_COMLOG(final SocketChannel channel) {
        super(channel);
        // reused stream buffer, reallocated when too small
        _stream = ByteUtil.allocateDirect(256);
    }

    /**
     * Initialize this instance.
     *
     * @param oid the object id of the transaction
     * @param participants the participating sites
     * @param statistics the net statistics
     */
    public void initialize(final long oid, final String[] participants, final NetStatistics statistics) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "RPC_TR_COMLOG", LoidUtil.asString(oid));
        }

        initialize(statistics);
        if (_statistics != null) {
            _statistics.entering(this);
        }
        if (LOGGING) {
            LOGGER.log(Level.INFO, "Initializing [{0}]", getClass().getName());
        }

        // update the fixed part of the request
        int[] ints = new int[1];
        // The header announces how many participant names follow in the stream.
        ints[0] = participants.length;
        initializeRequest(2, (short) 11, true, ints, null, oid);

        // Each participant takes a fixed 256 byte slot, so 3 participants need 768 bytes and
        // replace the initial 256 byte buffer; the replacement is a heap buffer rather than a
        // direct one.
        if (participants.length * 256 > _stream.capacity()) {
            _stream = ByteUtil.allocate(participants.length * 256);
        } else {
            _stream.clear();
        }
        for (int i = 0; i < participants.length; i++) {
            ByteUtil.putString(_stream, participants[i], 256);
        }
        // Flipping sets the limit to the bytes written, so remaining() gives the stream length
        // passed to finalizeRequest.
        _stream.flip();
        finalizeRequest(_stream.remaining());

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "RPC_TR_COMLOG");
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
