package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.common.LogManager;
import com.bralevo.odbms.common.Logger;
import com.bralevo.odbms.net.LoidUtil;

/**
 * Shares the package's logger and a logging switch that is read once when the class loads, and
 * formats loids for messages. logException returns its argument so callers can write throw
 * logException(...), and it logs the exception first when logging is on.
 */
final class PackageHelper {

    private static final boolean LOGGING = LogManager.isLogging();
    private static final Logger LOGGER =
            LogManager.getLogger("com.bralevo.odbms.model.schema");

    static boolean isLogging() {
        return LOGGING;
    }

    static Logger getLogger() {
        return LOGGER;
    }

    static RuntimeException logException(String sourceClass, String sourceMethod,
                                         RuntimeException sex) {
        if (LOGGING) LOGGER.throwing(sourceClass, sourceMethod, sex);
        return sex;
    }

    /**
     * Null gives "<null>" and an empty array gives an empty string. Two loids give their LoidUtil
     * forms joined by ", ".
     */
    static String asString(long[] loids) {
        StringBuffer sb = new StringBuffer();
        if(loids==null) sb.append("<null>");
        else {
            if (loids.length > 0) {
                sb.append(LoidUtil.asString(loids[0]));
                for (int i = 1; i < loids.length; ++i) {
                    sb.append(", ");
                    sb.append(LoidUtil.asString(loids[i]));
                }
            }
        }
        return sb.toString();
    }

    static String asString(long loid) {
        return LoidUtil.asString(loid);
    }

}
