package com.bralevo.odbms.net;

import com.bralevo.odbms.common.Level;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * This class represents a "begin logged transaction" RPC.
 *
 */
public final class RPC_TR_BEGLOG extends StreamedRPC {

    /**
     * Identifies this RPC among the streamed RPC kinds.
     */
    public static final int TYPE = 8;

    private static final boolean LOGGING = PackageHelper.isLoggable(RPC_TR_BEGLOG.class);
    private static final String LOGNAME = RPC_TR_BEGLOG.class.getName();

    /**
     * Server protocol version, used to decide whether the
     * response carries the schema version.
     */
    private final int _serverProtocolVersion;

    /**
     * Set only by complete, from the first 2 byte result.
     */
    private boolean _isRecoveryPending;

    private int _schemaVersion = 0;

    /**
     * Constructor.
     *
     * @param channel the socket channel
     * @param serverProtocolVersion the server protocol version
     */
    public RPC_TR_BEGLOG(final SocketChannel channel, final int serverProtocolVersion) {
        super(channel);
        _serverProtocolVersion = serverProtocolVersion;
    }

    /**
     * Initialize this instance.
     *
     * @param name the transaction name
     * @param coordinator the transaction coordinator
     * @param asap is this an optimistic transaction?
     * @param checkpoint the checkpoint type
     * @param xa the XA value written after the xid
     * @param xid the transaction id for XA
     * @param oid the object id of the transaction
     * @param statistics the net statistics
     */
    public void initialize(final String name, final String coordinator, final boolean asap,
                           final int checkpoint, final int xa, final byte[] xid, final long oid, final NetStatistics statistics) {

        if (LOGGING) {
            LOGGER.entering(LOGNAME, "RPC_TR_BEGLOG", new Object[]{
                    name,
                    coordinator,
                    new Boolean(asap),
                    new Integer(checkpoint),
                    new Integer(xa),
                    LoidUtil.asString(oid)
            });
        }

        // Reset on each initialize so that a reused instance does not report an earlier
        // transaction's recovery state.
        _isRecoveryPending = false;

        initialize(statistics);
        if (_statistics != null) {
            _statistics.entering(this);
        }
        if (LOGGING) {
            LOGGER.log(Level.INFO, "Initializing [{0}]", getClass().getName());
        }

        // Same layout as the begin transaction RPC; the low four bits of flags and the 0x80 set
        // for asap are written.
        int flags = 84;
        if (asap) {
            flags |= 0x80;
        }

        int[] ints = new int[2];
        // Holds the xid length, or 0 without an xid, which tells the server whether the xid and XA
        // value follow.
        ints[1] = xid != null ? xid.length : 0;

        short[] shorts = new short[2];
        shorts[0] = 1;
        shorts[1] = (short) checkpoint;

        initializeRequest(2, (short) 87, false, ints, shorts, oid);

        // write name
        _enetmsg.putLong(0);

        final String n;
        // Names of 32 or more characters are cut to 31.
        if (name.length() >= 32) {
            n = name.substring(0, 31);
        } else {
            n = name;
        }

        ByteUtil.putString(_enetmsg, n, -1);
        ByteUtil.putString(_enetmsg, coordinator, -1);

        _enetmsg.putLong(oid);
        _enetmsg.put((byte) (flags & 0x8f));

        if (xid != null) {
            _enetmsg.put(xid);
            _enetmsg.putInt(xa);
        }

        finalizeRequest();
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "RPC_TR_BEGLOG");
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

        final RPC.Response response = getResponse();
        // The flag is read only when the response carries a 2 byte result; otherwise it stays
        // false.
        if (response.num2Bytes > 0) {
            _isRecoveryPending = response.msgs2Bytes[0] != 0;
        }
        // newer servers return the schema version in the first 4 byte result
        if (_serverProtocolVersion >= 0x323) {
            _schemaVersion = response.msgs4Bytes[0];
        }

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

    @Override
    public boolean isRecoveryPending() {
        return _isRecoveryPending;
    }

    @Override
    public int getSchemaVersion() {
        return _schemaVersion;
    }
}
