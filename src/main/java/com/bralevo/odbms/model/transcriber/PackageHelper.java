/*
 * Gives the transcriber package one shared logger and logging flag, plus helpers that turn object
 * ids into text through LoidUtil.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.common.LogManager;
import com.bralevo.odbms.common.Logger;
import com.bralevo.odbms.net.LoidUtil;

final class PackageHelper {
    
    /**
     * Read once when the class loads, so a later change to the logging setting is not seen here.
     */
    private static final boolean LOGGING = LogManager.isLogging();
    
    private static final Logger LOGGER =
        LogManager.getLogger("com.bralevo.odbms.model.transcriber");
    
    static boolean isLogging() {
        return LOGGING;
    }
    
    static Logger getLogger() {
        return LOGGER;
    }
    
    /**
     * Returns the same exception so callers can log and throw in one step with throw
     * logException(...).
     */
    static RuntimeException logException(String source, String method,
            RuntimeException e) {
        if (LOGGING) {
            LOGGER.throwing(source, method, e);
        }
        return e;
    }
    
    /**
     * Null gives <null>, an empty array gives an empty string, and two ids give their forms joined
     * by a comma and space.
     */
    static String asString(long[] loids) {
        StringBuffer buffer = new StringBuffer();
        if (loids == null) {
            buffer.append("<null>");
        } else if (loids.length > 0) {
            buffer.append(LoidUtil.asString(loids[0]));
            for (int i = 1; i < loids.length; i++) {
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
