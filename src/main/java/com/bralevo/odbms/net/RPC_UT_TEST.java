/*
 * Sends a test request carrying three ints, location, count and option, and gets back only an
 * error code. send() builds and writes the request; receive() reads the fixed reply into _enetmsg,
 * calls getResponse() and returns _error, decoding no payload. Statistics record the bytes each
 * way, the timings and one finished call. The public constants come in two groups whose values
 * repeat, so STOPDB and FIRST_PHASE_COMMIT are both 1.
 */
package com.bralevo.odbms.net;

import java.io.IOException;
import java.nio.channels.SocketChannel;

public final class RPC_UT_TEST extends RPC {


    public static final int FIRST_PHASE_COMMIT = 1;

    public static final int SECOND_PHASE_COMMIT = 2;

    public static final int TXN_BEGIN = 3;
    
    public static final int GROUP_READ = 4;
    
    public static final int GROUP_WRITE = 5;
    
    public static final int DELETE_SINGLE_OBJ = 6;
    
    public static final int READ_SINGLE_OBJ = 7;
    
    public static final int WRITE_SINGLE_OBJ = 8;
    
    public static final int LOCK_OBJS = 9;
    
    public static final int TRANSCODONELOG = 10;
    
    public static final int FIRST_PHASE_COMMIT_2 = 91;
    
    public static final int SECOND_PHASE_COMMIT_2 = 92;
    
    public static final int TRANSCODONELOG_2 = 94;
    
    /**
     * These four values overlap those above (CLEAR is 0, PANIC is 3), so a value alone does not
     * say which group it came from.
     */
    public static final int CLEAR = 0;
    
    public static final int STOPDB = 1;
    
    public static final int REBOOT = 2;
    
    public static final int PANIC = 3;

    /**
     * These three are package-private and not final, so other code in com.bralevo.odbms.net can
     * change them; send() reads them when it builds the request.
     */
    int location;

    int count;

    int option;


    private static final boolean LOGGING = PackageHelper.isLoggable(RPC_UT_TEST.class);

    private static final String LOGNAME = RPC_UT_TEST.class.getName();

    public RPC_UT_TEST(final SocketChannel sc, final int crashLocation, final int crashCount, 
        final int crashOption, final NetStatistics statistics) {
        super(sc, statistics);
        location = crashLocation;
        count = crashCount;
        option = crashOption;

        if (LOGGING) {
            LOGGER.entering(LOGNAME, "RPC_UT_CRASH_TEST");
        }
        if (_statistics != null) {
            _statistics.entering(this);
        }
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "RPC_UT_CRASH_TEST");
        }
    }

    @Override
    public final void send() throws IOException {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "send");
        }
        if (LOGGING) {
            LOGGER.info("Sending request");
        }
        long time = ((_statistics != null) ? _statistics.time() : 0);
        // crash location, count and option
        initializeRequest(1, (short) 115, false, new int[] { location, count, option }, null,0);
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
        long time = ((_statistics != null) ? _statistics.time() : 0);
        _enetmsg.clear();
        long bytes = readAll(_enetmsg);
        if (_statistics != null) {
        	_statistics.update(1, bytes);
        	_statistics.updateTime(3, time);
        }
		// The Response is discarded; only _error is returned.
		getResponse();
        if (LOGGING) {
            LOGGER.info("Received response");
        }
        if (_statistics != null) {
        	_statistics.update(4, 1);
        	_statistics.updateTime(5, _startTime);
        	_statistics.exiting(this);
        }
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "send", new Integer(_error));
        }

        return _error;
    }
  
}
