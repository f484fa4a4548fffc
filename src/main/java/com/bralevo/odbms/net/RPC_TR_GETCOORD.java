package com.bralevo.odbms.net;

import com.bralevo.odbms.common.Level;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * This class represents a "get coordinators" RPC.
 *
 */
public final class RPC_TR_GETCOORD extends RPC {

    private static final boolean LOGGING = PackageHelper.isLoggable(RPC_TR_GETCOORD.class);
    private static final String LOGNAME = RPC_TR_GETCOORD.class.getName();

    private String[] _coordinators;

    /**
     *  Constructor.
     *
     * @param channel the socket channel
     * @param statistics the net statistics
     */
    public RPC_TR_GETCOORD(final SocketChannel channel, final NetStatistics statistics) {
        super(channel, statistics);
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "RPC_TR_GETCOORD");
        }
        if (_statistics != null) {
            _statistics.entering(this);
        }
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "RPC_TR_GETCOORD");
        }
    }

    /**
     * Send this RPC to the OBE.
     *
     * @throws IOException if an error occurs
     */
    @Override
    public final void send() throws IOException {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "send");
        }
        if (LOGGING) {
            LOGGER.info("Sending request");
        }

        // initialize the rpc and write to the OBE
        long time = _statistics != null ? _statistics.time() : 0;
        initializeRequest(2, (short) 111, false, null, null, 0);
        finalizeRequest();
        long r = writeAll(_enetmsg);
        if (_statistics != null) {
            _statistics.update(0, r);
            _statistics.updateTime(2, time);
        }
    }

    /**
     * Receive this RPC's response from the OBE.
     *
     * @return the RPC error code
     * @throws IOException if an error occurs
     */
    @Override
    public final int receive() throws IOException {
        if (LOGGING) {
            LOGGER.finest("Reading response from OBE");
        }

        // read the response from the OBE
        _enetmsg.clear();
        long time = _statistics != null ? _statistics.time() : 0;
        long r = readAll(_enetmsg);
        if (_statistics != null) {
            _statistics.update(1, r);
            _statistics.updateTime(3, time);
        }
        final RPC.Response response = getResponse();
        if (LOGGING) {
            LOGGER.info("Received response");
        }

        // receive the normal result as a stream
        if (_error == 0 && response.streaming) {

            // how many coordinators are we dealing with
            int c = response.msgs4Bytes[0];
            if (LOGGING) {
                LOGGER.log(Level.INFO, "Number of coordinators is [{0}]", new Integer(c));
            }
            // The count can be no larger than the stream byte count, since each name uses at least
            // one byte; a negative count or length is rejected before any allocation.
            if (c < 0 || response.numVBytes < 0 || c > response.numVBytes) {
                throw new IOException("Invalid coordinator data in response");
            }

            // read in all the coordinator data
            final ByteBuffer buf = ByteUtil.allocate(response.numVBytes);
            time = _statistics != null ? _statistics.time() : 0;
            r = readAll(buf);
            if (_statistics != null) {
                _statistics.update(1, r);
                _statistics.updateTime(3, time);
            }
            // The buffer is flipped so that parsing starts at the first byte read.
            buf.flip();
            _coordinators = new String[c];

            // get each coordinator
            for (int i = 0; i < c; i++) {
                _coordinators[i] = ByteUtil.getString(buf, -1, false);
                if (LOGGING) {
                    LOGGER.log(Level.INFO, "Got coordinator [{0}]", _coordinators[i]);
                }
            }
        }

        if (_statistics != null) {
            _statistics.update(4, 1L);
            _statistics.updateTime(5,
                    _startTime);
            _statistics.exiting(this);
        }
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "send", new Integer(_error));
        }
        return _error;
    }

    public final String[] getCoordinators() {
        return _coordinators;
    }
}
