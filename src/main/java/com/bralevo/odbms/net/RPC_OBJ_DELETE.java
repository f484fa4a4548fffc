/*
 * Deletes one object by its loid. initialize() builds a request in group 6 with a single short
 * option word, where bit 1 marks schema objects, and the object's _smLoid goes in the header.
 * complete() parses the reply, records statistics and returns the error code.
 */
package com.bralevo.odbms.net;

import com.bralevo.odbms.common.Level;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * ObjDelete
 */
public final class RPC_OBJ_DELETE extends StreamedRPC {

    public static final int TYPE = 0x00;
    private static final boolean LOGGING = PackageHelper.isLoggable(RPC_OBJ_DELETE.class);
    private static final String LOGNAME = RPC_OBJ_DELETE.class.getName();
    private static final int SCH_IS_SCHEMA_OBJ = 1;

    public RPC_OBJ_DELETE(SocketChannel sc) {
        super(sc);
    }

    public void initialize(NetObject obj, NetStatistics statistics) {
        if (LOGGING) LOGGER.entering(LOGNAME, "initialize", obj);
        // Must run before _statistics is used, since it sets that field.
        initialize(statistics);
        if (_statistics != null) {
            _statistics.entering(this);
        }
        if (LOGGING) {
            LOGGER.log(
                    Level.INFO,
                    "Initializing [{0}]", LOGNAME
            );
        }
        short options = 0;
        // A schema object gives options = 1; any other object gives 0.
        if (obj.isSchema())
            options |= SCH_IS_SCHEMA_OBJ;

        // There are no int values, only the option short; the object is identified only by the
        // loid argument.
        initializeRequest(1, (short) 6, false, null, new short[] {options}, obj._smLoid);

        finalizeRequest();
        if (LOGGING) LOGGER.exiting(LOGNAME, "initialize");
    }

    public final int complete() throws IOException {
        if (LOGGING)
            LOGGER.entering(LOGNAME, "complete");
        if (LOGGING) {
            LOGGER.info("Completed");
        }
        // The reply is parsed here, so _error reflects the server's answer when complete()
        // returns.
        getResponse();
        if (_statistics != null) {
            _statistics.update(4, 1L);
            _statistics.updateTime(5, _startTime);
            _statistics.exiting(this);
        }
        if (LOGGING)
            LOGGER.exiting(LOGNAME, "complete", new Integer(_error));
        return _error;
    }
}
