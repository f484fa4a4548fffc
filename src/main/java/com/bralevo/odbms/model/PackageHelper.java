/*
 * Shared logging setup for the model package: the logging flag and the package logger are read
 * once from LogManager at class load. Helpers also format LOIDs for log messages.
 */
package com.bralevo.odbms.model;

import com.bralevo.odbms.common.LogManager;
import com.bralevo.odbms.common.Logger;
import com.bralevo.odbms.net.LoidUtil;

final class PackageHelper {
    private static boolean LOGGING = LogManager.isLogging();
    private static final Logger LOGGER = LogManager.getLogger("com.bralevo.odbms.model");

    public final static boolean isLogging() {
        return LOGGING;
    }

    public final static Logger getLogger() {
        return LOGGER;
    }

    /**
     * Logs the throw when logging is on and returns the same exception, so a caller can write
     * throw logException(...).
     */
    final static RuntimeException logException(String source, String method, RuntimeException e) {
        if(LOGGING) LOGGER.throwing(source, method, e);
        return e;
    }

    /**
     * A null array gives "<null>" and an empty array gives "". Otherwise each LOID is formatted by
     * LoidUtil and joined with ", ".
     */
    static String asString(long[] loids) {
        StringBuffer buffer = new StringBuffer();
        if(loids == null) {
            buffer.append("<null>");
        }
        else if(loids.length > 0) {
            buffer.append(LoidUtil.asString(loids[0]));
            for(int i = 1; i < loids.length; ++i) {
                buffer.append(", ");
                buffer.append(LoidUtil.asString(loids[i]));
            }
        }
        return buffer.toString();
    }

    static String asString(long loid) {
        return LoidUtil.asString(loid);
    }

}
