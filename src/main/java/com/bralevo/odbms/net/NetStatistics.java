package com.bralevo.odbms.net;

import com.bralevo.odbms.common.Level;
import com.bralevo.odbms.common.LogManager;
import com.bralevo.odbms.common.Logger;

import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Statistics helper class. It can automatically handle logging of <code>RPC</code>s.
 */
public final class NetStatistics {
    public final static int NET_BYTES_WRITTEN = 0;
    public final static int NET_BYTES_READ = 1;
    public final static int NET_WRITE_TIME = 2;
    public final static int NET_READ_TIME = 3;
    public final static int NET_RPC = 4;
    public final static int NET_RPC_TIME = 5;
    public final static int OBJ_SENT = 6;
    public final static int OBJ_RECEIVED = 7;

    private final static int NUM_STATISTICS = 8;
    /**
     * Indexed by the constants above, so NUM_STATISTICS must stay one greater than the highest
     * index; an index of NUM_STATISTICS or more throws ArrayIndexOutOfBoundsException.
     */
    private final long[] _statistics = new long[NUM_STATISTICS];
    private final String _id;
    private final static Logger LOGGER = LogManager.getLogger("com.bralevo.odbms.net.statistics");
    private static Set _rpcs;

    static {
        // Read once at class load, so changing the property afterwards has no effect. When it is
        // unset, every RPC is logged; when set, only the listed names are, and unknown names are
        // silently ignored.
        final String _rpc = System.getProperty("bralevo.statistics.rpc", null);
        if (_rpc != null) {
            _rpcs = new HashSet();
            // Tokens are not trimmed, so "TR_BEGIN, TR_COMMIT" does not match the second name
            // because of its leading space.
            final StringTokenizer st = new StringTokenizer(_rpc, ",");
            while (st.hasMoreTokens()) {
                final String s = st.nextToken();
                // Names match without regard to case. OBJ_LOCK maps to RPC_OBJ_GLOCK, so the
                // property name and the class name differ here.
                if (s.equalsIgnoreCase("OBJ_DELETE"))
                    _rpcs.add(RPC_OBJ_DELETE.class);
                else if (s.equalsIgnoreCase("OBJ_GREAD"))
                    _rpcs.add(RPC_OBJ_GREAD.class);
                else if (s.equalsIgnoreCase("OBJ_GWRITE"))
                    _rpcs.add(RPC_OBJ_GWRITE.class);
                else if (s.equalsIgnoreCase("OBJ_LOCK"))
                    _rpcs.add(RPC_OBJ_GLOCK.class);
                else if (s.equalsIgnoreCase(("OBJ_RD")))
                    _rpcs.add(RPC_OBJ_RD.class);
                else if (s.equalsIgnoreCase("SCH_DELCLS"))
                    _rpcs.add(RPC_SCH_DELCLS.class);
                else if (s.equalsIgnoreCase("SCH_GETCLS"))
                    _rpcs.add(RPC_SCH_GETCLS.class);
                else if (s.equalsIgnoreCase("SCH_INSCLS"))
                    _rpcs.add(RPC_SCH_INSCLS.class);
                else if (s.equalsIgnoreCase("TR_BEGIN"))
                    _rpcs.add(RPC_TR_BEGIN.class);
                else if (s.equalsIgnoreCase("TR_BEGLOG"))
                    _rpcs.add(RPC_TR_BEGLOG.class);
                else if (s.equalsIgnoreCase("TR_COMMIT"))
                    _rpcs.add(RPC_TR_COMMIT.class);
                else if (s.equalsIgnoreCase("TR_COMMIT1"))
                    _rpcs.add(RPC_TR_COMMIT1.class);
                else if (s.equalsIgnoreCase("TR_COUNT"))
                    _rpcs.add(RPC_TR_COUNT.class);
                else if (s.equalsIgnoreCase("TR_DONELOG"))
                    _rpcs.add(RPC_TR_DONELOG.class);
                else if (s.equalsIgnoreCase("TR_GETCOORD"))
                    _rpcs.add(RPC_TR_GETCOORD.class);
                else if (s.equalsIgnoreCase("TR_GETINFO"))
                    _rpcs.add(RPC_TR_GETINFO.class);
                else if (s.equalsIgnoreCase("TR_INFO"))
                    _rpcs.add(RPC_TR_INFO.class);
                else if (s.equalsIgnoreCase("TR_PARTCNT"))
                    _rpcs.add(RPC_TR_PARTCNT.class);
                else if (s.equalsIgnoreCase("TR_ROLLBACK"))
                    _rpcs.add(RPC_TR_ROLLBACK.class);
                else if (s.equalsIgnoreCase("UID_NEW"))
                    _rpcs.add(RPC_UID_NEW.class);
            }
        } else
            _rpcs = null;
    }

    /**
     * Creates an instance of statistics.
     * @param id  a reference
     */
    public NetStatistics(final String id) {
        _id = id;
    }

    /**
     * Logs the entry <code>RPC</code> with the class name, the reference and the current values of the statistics.
     * @param rpc  a <code>RPC</code> instance
     */
    public void entering(final RPC rpc) {
        // A null set means no filter was configured, so every RPC is logged.
        if (_rpcs == null || _rpcs != null && _rpcs.contains(rpc.getClass()))
            LOGGER.log(Level.INFO, "{0}({1}) [{2}]", new Object[]{rpc.getClass().getName(), _id, this.toString()});
    }

    /**
     * Logs the exit <code>RPC</code> with the class name, the reference and the current values of the statistics.
     * @param rpc  a <code>RPC</code> instance
     */
    public void exiting(final RPC rpc) {
        if (_rpcs == null || _rpcs != null && _rpcs.contains(rpc.getClass()))
            LOGGER.log(Level.INFO, "{0}({1}) [{2}]", new Object[]{rpc.getClass().getName(), _id, this.toString()});
    }

    /**
     * Updates the specified statistics with the delta provided.
     * @param stat  the index identifying the statistics to be updated
     * @param delta  the delta value
     */
    public final void update(final int stat, final long delta) {
        // Not synchronized, so concurrent updates on one instance can lose increments. A negative
        // delta decreases the counter.
        _statistics[stat] += delta;
    }

    /**
     * Adds the time elapsed since the given start time to the specified statistics.
     * @param stat  the index identifying the statistics to be updated
     * @param time the start time in milliseconds
     */
    public final void updateTime(final int stat, final long time) {
        // Pass a value from time(). For example, a start of 1000 read at 1250 adds 250 ms.
        _statistics[stat] += System.currentTimeMillis() - time;
    }

    /**
     * Returns the current time in milliseconds.
     */
    public final long time() {
        return System.currentTimeMillis();
    }

    /**
     * Returns the collected statistics information.
     */
    public final String toString() {
        final StringBuffer output = new StringBuffer();
        // Output is the eight counters in index order separated by commas, for example
        // "120,340,5,9,2,14,3,3". The first element is written outside the loop so that no leading
        // comma appears.
        output.append(_statistics[0]);
        for (int i = 1; i < _statistics.length; i++) {
            output.append(",");
            output.append(_statistics[i]);
        }
        return output.toString();
    }
}
