package com.bralevo.odbms.net;

import com.bralevo.odbms.common.LogManager;
import com.bralevo.odbms.common.Logger;

import java.util.StringTokenizer;

/**
 * Logging helper.
 */
final class PackageHelper {
    private final static boolean LOGGING = LogManager.isLogging();
    private final static Logger LOGGER = LogManager.getLogger("com.bralevo.odbms.net");

    /**
     * Returns the logger shared by this package.
     * @return a common logger
     */
    static Logger getLogger() {
        return LOGGER;
    }

    /**
     * Determines whether the specified rpc is loggable or not.
     * @param rpc  the class of the rpc to be checked
     * @return true if the specified rpc is loggable, false otherwise
     */
    static boolean isLoggable(final Class rpc) {
        if (!LOGGING)
            return false;
        // Read on every call, unlike the statistics filter, so changes to the property take effect
        // at once. When it is unset, every RPC is loggable.
        final String _rpc = System.getProperty("bralevo.logging.net");
        if (_rpc != null) {
            final StringTokenizer st = new StringTokenizer(_rpc, ",");
            // Compares only the simple class name, without regard to case, so the token
            // "rpc_tr_begin" matches RPC_TR_BEGIN. Tokens are not trimmed.
            final String rpcString = rpc.getName().substring(rpc.getName().lastIndexOf('.') + 1).toLowerCase();
            boolean loggable = false;
            // Stops at the first matching token.
            while (st.hasMoreTokens() && !loggable) {
                final String s = st.nextToken();
                if (s.toLowerCase().equals(rpcString))
                    loggable = true;
            }
            return loggable;
        }
        return true;
    }

    /**
     * Produces a human readable version of the contents of a loid array.
     *
     * @param loids  the loids to be formatted, may be null
     * @return a human readable version of the contents of a loid array
     */
    static final String asString(final long[] loids) {
        final StringBuffer s = new StringBuffer();
        if (loids == null)
            s.append("null");
        else {
            // Separators go only between elements, so an empty array gives an empty string and a
            // null array gives "null".
            for (int i = 0; i < loids.length; i++) {
                s.append(LoidUtil.asString(loids[i]));
                if (i + 1 < loids.length)
                    s.append(", ");
            }
        }
        return s.toString();
    }

}
