/*
 * Package-wide logging switch and logger, plus formatting of arrays and maps for log messages that
 * also accepts null.
 */
package com.bralevo.odbms.query;

import com.bralevo.odbms.common.LogManager;
import com.bralevo.odbms.common.Logger;

import java.util.Arrays;
import java.util.Map;

final class PackageHelper {
    static final boolean LOGGING = LogManager.isLogging();
    static final Logger LOGGER = LogManager.getLogger("com.bralevo.odbms.query");

    final static RuntimeException logException(String source, String method, RuntimeException e) {
        if(LOGGING) LOGGER.throwing(source, method, e);
        // Returns the exception so a caller can log and throw in one statement: throw
        // logException(...).
        return e;
    }

    static String asString(Object[] objects) {
        return objects == null ? "<null>" : Arrays.asList(objects).toString();
    }

    static String asString(Map map) {
        return map == null ? "<null>" : map.toString();
    }
}
