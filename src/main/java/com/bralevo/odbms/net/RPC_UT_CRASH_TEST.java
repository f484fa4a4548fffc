package com.bralevo.odbms.net;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * Instruction to cause the OBE to crash at various points.
 */
public final class RPC_UT_CRASH_TEST extends RPC {

    /** Rpc_ut_CrashTest location */
    public static final int FIRST_PHASE_COMMIT = 1;
    public static final int SECOND_PHASE_COMMIT = 2;
    public static final int TXN_BEGIN = 3;
    public static final int GROUP_READ = 4;
    public static final int GROUP_WRITE = 5;
    public static final int DELETE_SINGLE_OBJ = 6;
    public static final int READ_SINGLE_OBJ = 7;
    public static final int WRITE_SINGLE_OBJ = 8;
    public static final int LOCK_OBJS = 9;

    /** Rpc_ut_CrashTest option */
    public static final int CRASH_CLEAR = 0;
    public static final int CRASH_STOPDB = 1;
    public static final int CRASH_REBOOT = 2;
    public static final int CRASH_PANIC = 3;

    int location;
    int count;
    int option;

    private static final boolean LOGGING =
        PackageHelper.isLoggable(RPC_UT_CRASH_TEST.class);
    private static final String LOGNAME = RPC_UT_CRASH_TEST.class.getName();
    
    /**
     * Create a new RPC_UT_CRASH_TEST object.
     * @param sc The SocketChannel used to communicate from the client.
     */
    public RPC_UT_CRASH_TEST(SocketChannel sc, int location, int count, int option, NetStatistics statistics) {
        super(sc, statistics);
        this.location = location;
        this.count = count;
        this.option = option;
        if (LOGGING)
            LOGGER.entering(LOGNAME, "RPC_UT_CRASH_TEST");        
        if (_statistics != null)
            _statistics.entering(this);        
        if (LOGGING)
            LOGGER.exiting(LOGNAME, "RPC_UT_CRASH_TEST");        
    }

    /**
     * Send the request to tell OBE to crash at specified point, and read its response.
     * @throws IOException Thrown in case of an error.
     */
    public final void send() throws IOException {
        if (LOGGING)
            LOGGER.entering(LOGNAME, "send");

        assert _sc != null;
        // The caller's blocking mode is saved here so it can be put back after the exchange, since
        // the request is written and the response read as a whole in blocking mode.
        final boolean blocking = _sc.isBlocking();
        if (!blocking) {
            _sc.configureBlocking(true);
        }
        if (LOGGING)
            LOGGER.info("Sending request");
        long time = (_statistics != null) ? _statistics.time() : 0;
        // The three int arguments travel in the order location, count, option; the server reads
        // them positionally, so reordering them changes the meaning of the request.
        initializeRequest(1 /* rpc version */, (short) 115, false, new int[]
        {
            location, count, option
        }, null, 0);
        finalizeRequest();

        long bytes = writeAll(_enetmsg);
        if (_statistics != null) {
            _statistics.update(0, bytes);
            _statistics.updateTime(2, time);
        }
        
        if (LOGGING)
            LOGGER.finest("Reading response from OBE");
        time = (_statistics != null) ? _statistics.time() : 0;
        // The same buffer is reused for the response, so it must be cleared after the write or the
        // read would start at the old limit.
        _enetmsg.clear();
        bytes = readAll(_enetmsg);
        if (_statistics != null) {
            _statistics.update(1, bytes);
            _statistics.updateTime(3, time);
        }

        // The response is parsed before blocking mode is restored, so an exception thrown here or
        // during I/O leaves the channel in blocking mode.
        getResponse();

        if (LOGGING)
            LOGGER.info("Received response");
        if (_statistics != null) {
            _statistics.update(4, 1);
            _statistics.updateTime(5, _startTime);
            _statistics.exiting(this);
        }
        
        // Restores non-blocking mode only when the channel started out non-blocking.
        if (!blocking) {
            _sc.configureBlocking(false);
        }

        if (LOGGING)
            LOGGER.exiting(LOGNAME, "send", new Integer(_error));        
    }

    /**
     * The response was read by send.
     * @return The <i>error</i> return from the rpc.
     */
    public final int receive() throws IOException {
        return _error;
    }

}
