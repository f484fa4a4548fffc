package com.bralevo.odbms.net;

import com.bralevo.odbms.common.Level;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * This class represents a "set session name" RPC.
 *
 */
public final class RPC_SET_SESSION_NAME extends StreamedRPC {

    /**
     * Identifies this RPC among the streamed RPC kinds; each class in this package carries its own
     * distinct value.
     */
    public static final int TYPE = 14;

    private static final boolean LOGGING = PackageHelper.isLoggable(RPC_SET_SESSION_NAME.class);
    private static final String LOGNAME = RPC_SET_SESSION_NAME.class.getName();

    /**
     * Constructor.
     *
     * @param channel the socket channel
     */
    public RPC_SET_SESSION_NAME(final SocketChannel channel) {
        super(channel);
    }

    /**
     * Initialize this instance with the given session name.
     *
     * @param sessionName the session name
     * @param statistics the net statistics
     */
    public void initialize(final String sessionName, final NetStatistics statistics) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "RPC_SET_SESSION_NAME");
        }
        initialize(statistics);
        if (_statistics != null) {
            _statistics.entering(this);
        }
        if (LOGGING) {
            LOGGER.log(Level.INFO, "Initializing [{0}]", LOGNAME);
        }
        // The request header must be set up before any payload is written into _enetmsg, and
        // finalizeRequest must come last.
        initializeRequest(2, (short) 183, false, null, null, 0L);

        // session names are truncated to 31 characters
        String s;
        // Names of 32 or more characters are cut to the first 31, so "a" repeated 40 times is sent
        // as 31 characters; a null name throws here.
        if (sessionName.length() >= 32) {
            s = sessionName.substring(0, 31);
        } else {
            s = sessionName;
        }
        ByteUtil.putString(_enetmsg, s,
                -1);
        finalizeRequest();
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "RPC_SET_SESSION_NAME");
        }
    }

    /**
     * Read this RPC from the connection.
     *
     * @throws IOException if an error occurs
     */
    @Override
    public final void read() throws IOException {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "read");
        }
        long time = _statistics != null ? _statistics.time() : 0;
        int r = 0;
        // The read only happens while the buffer still has room, so a repeated call after a full
        // read records zero bytes.
        if (_enetmsg.hasRemaining()) {
            r = readAll(_enetmsg);
            if (_statistics != null) {
                _statistics.updateTime(3, time);
            }
            getResponse();
        }
        if (_statistics != null) {
            // Bytes read are counted even when nothing was read, so r stays 0 in that case.
            _statistics.update(1, r);
        }
        if (LOGGING) {
            LOGGER.log(Level.FINEST, "[{0}] bytes read", new Long(r));
        }
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "read");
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
