/*
 * Hands out datastore connections from per-name pools and takes them back, opening, evicting or
 * closing connections as limits and idle times require. The factory maps each ConnectionInfo name
 * to a ConnectionPool, so configure must run first for a name: allocateConnection and
 * getDatastoreInfo throw CANT_ALLOCATE_CONNECTION when no pool exists. Inside a pool,
 * _openedConnections holds every pooled connection and _availableConnections the subset not
 * checked out, so their size difference is the number in use. Allocation prefers an exact
 * ConnectionInfo match, then one equal apart from the session name, then a new connection,
 * evicting an available one at the _maxActive limit. After that it waits, and finally tries to
 * reclaim an allocated connection that has sat idle too long. Where both pool monitors are held,
 * _availableConnections is taken before _openedConnections, and the pool counters feed both
 * getConnectionStatistics and the sampled metrics.
 */
package com.bralevo.odbms;

import com.bralevo.core.metric.BaseMetric;
import com.bralevo.odbms.common.Level;
import com.bralevo.odbms.common.Logger;
import com.bralevo.odbms.net.FTSRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

/**
 * Factory that creates and manages Connections. This class maintains a pool of
 * Connections for each datastore name. This means if there is no Connection
 * available one will be created (provided the pool size is less than the
 * maximum active connections). Once a User has finished with an open
 * Connection it should be passed back to this factory.
 */
public final class PooledConnectionFactory implements ConnectionFactory {

    /**
     * Is logging enabled
     */
    private static final boolean LOGGING = PackageHelper.isLogging();

    /**
     * The logger
     */
    private static final Logger LOGGER = PackageHelper.getLogger();

    /**
     * The log name
     */
    private static final String LOGNAME = PooledConnectionFactory.class.getName();

    /**
     * Pools keyed by ConnectionInfo.getName(); one pool serves every user and session name that
     * shares that name. Entries are added only by configure and removed only by the close methods.
     */
    private final Map/* <String, ConnectionPool> */_pools = new HashMap();
    private final ExecutorService executor;

    private static final boolean debug = false;

    /**
     * Creates a new instance of PooledConnectionFactory.
     */
    public PooledConnectionFactory(ExecutorService executor) {
        if (LOGGING) LOGGER.entering(LOGNAME, "PooledConnectionFactory");
        this.executor = executor;
        if (LOGGING) LOGGER.exiting(LOGNAME, "PooledConnectionFactory");
    }

    /**
     * Get the executor
     */
    public ExecutorService getExecutor() {
        return executor;
    }

    /**
     * Creates the pool for cinfo's name on first use, or swaps in new properties on an existing
     * pool, then returns the datastore info, which may open a connection. A null properties
     * argument means ConnectionProperties.DEFAULT_PROPERTIES in both branches. The whole step runs
     * under the factory's monitor, so two first calls for the same name cannot create two pools.
     */
    public DatastoreInfo configure(ConnectionInfo cinfo,
            ConnectionProperties properties) {
        if (LOGGING) LOGGER.entering(LOGNAME, "configure", cinfo);

        DatastoreInfo dinfo = null;

        synchronized (this) {
            ConnectionPool pool = (ConnectionPool) _pools.get(cinfo.getName());
            if (pool == null) {
                pool = new ConnectionPool(cinfo.getName(),
                        properties == null ? ConnectionProperties.DEFAULT_PROPERTIES : properties);
                _pools.put(cinfo.getName(), pool);
            } else {
                // New properties take effect at the next read: _maxActive, _maxWait and the
                // timeouts are read from _properties at each use, while the sizes passed to the
                // collections in the constructor were only initial capacities.
                pool._properties = properties == null ? ConnectionProperties.DEFAULT_PROPERTIES : properties;
            }
            dinfo = pool.getDatastoreInfo(cinfo);
        }

        if (LOGGING) LOGGER.exiting(LOGNAME, "configure", dinfo);

        return dinfo;
    }

    /**
     * Unlike configure, never creates a pool: an unknown name ends in a logged
     * CANT_ALLOCATE_CONNECTION. Only the map lookup holds the factory's monitor; the pool's own
     * work, which may open a connection, runs outside it.
     */
    public DatastoreInfo getDatastoreInfo(ConnectionInfo cinfo) {
        if (LOGGING) LOGGER.entering(LOGNAME, "getDatastoreInfo", cinfo);

        ConnectionPool pool = null;

        synchronized (this) {
            pool = (ConnectionPool) _pools.get(cinfo.getName());
        }

        if (pool == null)
            throw PackageHelper.logException(LOGNAME, "getDatastoreInfo",
                    new DatastoreException("CANT_ALLOCATE_CONNECTION",
                            new Object[] { cinfo.toString() }));

        DatastoreInfo dinfo = pool.getDatastoreInfo(cinfo);

        if (LOGGING) LOGGER.exiting(LOGNAME, "getDatastoreInfo", dinfo);

        return dinfo;
    }

    /**
     * Closes every pool and then empties the map. A pool that still has allocated connections
     * throws CANT_CLOSE_CONNECTIONS out of this loop, so the map is not cleared and that pool,
     * plus any not yet visited, stays registered.
     */
    public void close() {
        if (LOGGING) LOGGER.entering(LOGNAME, "close");

        synchronized (this) {
            Iterator iter = _pools.values().iterator();
            while (iter.hasNext()) {
                ConnectionPool pool = (ConnectionPool) iter.next();
                pool.close();
            }
            _pools.clear();
        }

        if (LOGGING) LOGGER.exiting(LOGNAME, "close");
    }

    /**
     * With onlyIdleConnections the pool stays registered and only its available connections are
     * closed; otherwise the whole pool is closed and then unregistered. An unknown name is
     * ignored.
     */
    public void close(ConnectionInfo info, boolean onlyIdleConnections) {
        if (LOGGING) LOGGER.entering(LOGNAME, "close", info);

        synchronized (this) {
            ConnectionPool pool = (ConnectionPool) _pools.get(info.getName());
            if (pool != null) {
                if (onlyIdleConnections) {
                    pool.closeIdleConnections();
                } else {
                    // The pool is removed from the map only after closing; if close throws because
                    // connections are still allocated, the pool stays reachable from this
                    // factory.
                    pool.close();
                    _pools.remove(info.getName());
                }
            }
        }

        if (LOGGING) LOGGER.exiting(LOGNAME, "close");
    }

    /**
     * The map lookup is done under the factory's monitor, but the pool allocation, which may wait
     * up to _maxWait ms, runs outside it so calls for other names are not held up meanwhile.
     */
    public Connection allocateConnection(ConnectionInfo info) {
        if (LOGGING) LOGGER.entering(LOGNAME, "allocateConnection", info);

        Connection connection = null;
        ConnectionPool pool = null;
        synchronized (this) {
            pool = (ConnectionPool) _pools.get(info.getName());
        }

        if (pool == null)
            throw PackageHelper.logException(LOGNAME, "allocateConnection",
                    new DatastoreException("CANT_ALLOCATE_CONNECTION",
                            new Object[] { info.toString() }));

        connection = pool.allocateConnection(info);
        // Stamps the checkout time; invalidateIdleAllocatedConnection measures idleness from this
        // stamp, so a freshly allocated connection is not reclaimed straight away.
        connection.setLastUsedTimestamp();

        if (LOGGING) LOGGER.exiting(LOGNAME, "allocateConnection", connection);

        // Debug trace keyed by identity hash codes of the connection and of its socket channels 0
        // and 1, so it can be matched with the trace printed in releaseConnection.
        if (FTSRequest.DEBUG_FTS)
            System.err.println(
                    "*** Pool returning connection [" + System.identityHashCode(
                            connection) + "], socket channels: (" + System.identityHashCode(
                            connection.getSocketChannel(
                                    0)) + ", " + System.identityHashCode(
                            connection.getSocketChannel(
                                    1)) + "), state: " + connection.getStatus());

        return connection;
    }

    /**
     * Finds the pool through the connection's own ConnectionInfo name; a connection whose pool has
     * been closed and unregistered is left untouched and not closed here.
     */
    public void invalidateConnection(Connection connection) {
        if (LOGGING) LOGGER.entering(LOGNAME, "invalidateConnection", connection);

        ConnectionPool pool = (ConnectionPool) _pools.get(connection.getConnectionInfo().getName());
        if (pool != null) {
            pool.invalidateConnection(connection);
        }

        if (LOGGING) LOGGER.exiting(LOGNAME, "invalidateConnection");
    }

    public void releaseConnection(Connection connection) {

        if (FTSRequest.DEBUG_FTS)
            System.err.println(
                    "*** pool releasing connection [" + System.identityHashCode(
                            connection) + "]");

        if (LOGGING) LOGGER.entering(LOGNAME, "releaseConnection", connection);

        // If the pool is gone, the connection is only restamped and then dropped without being
        // closed.
        ConnectionPool pool = (ConnectionPool) _pools.get(connection.getConnectionInfo().getName());

        // Restamping on release lets the idle check count from the moment of return rather than
        // from checkout.
        connection.setLastUsedTimestamp();
        if (pool != null) {
            pool.releaseConnection(connection);
        }

        if (LOGGING) LOGGER.exiting(LOGNAME, "releaseConnection");
    }

    /**
     * Builds one snapshot per pool. The in-use count is opened minus available: 5 opened and 2
     * available report 3. The last value is the mean wait per allocation, e.g. 900 ms total over 3
     * allocations gives 300; with no allocations the divisor becomes 1, so the raw total is
     * reported.
     */
    public ConnectionStatistics[] getConnectionStatistics() {
        ConnectionStatistics[] array = new ConnectionStatistics[_pools.size()];

        Iterator iter = _pools.values().iterator();
        for (int i = 0; i < array.length; ++i) {
            ConnectionPool pool = (ConnectionPool) iter.next();
            array[i] = new ConnectionStatistics(pool._name,
                    pool._openedConnections.size(),
                    pool._openedConnections.size() - pool._availableConnections.size(),
                    pool._totalConnectionFailures,
                    pool._totalInvalidatedConnections,
                    pool._totalConnectionRetries,
                    pool._totalAllocatedConnectionIdleTimeouts,
                    pool._totalConnectionIdleTimeouts,
                    pool._totalAllocationTimeouts,
                    pool._totalAllocationFailures,
                    pool._maxAllocationWaitTime,
                    pool._totalAllocationWaitTime / (pool._totalAllocations > 0 ? pool._totalAllocations : 1));
        }

        return array;
    }

    /**
     * Registers this pool's metrics in list. With usePrefix each metric id starts with the pool
     * name and a colon, e.g. sales:TotalAllocations; without it the bare names are used. Must run
     * before sampleMetrics for the same name, since it sets the metric handles that sampling
     * reads.
     */
    public void addMetrics(java.util.List list, ConnectionInfo cinfo, boolean usePrefix) {
        String poolName = cinfo.getName();
        ConnectionPool pool = (ConnectionPool)_pools.get(poolName);
        if (pool != null) {
            pool.addMetrics(usePrefix ? (poolName+":") : "", list);
        }
    }

    /**
     * Fills column pos of the sample buffer for the pool named by cinfo; names without a pool are
     * skipped silently.
     */
    public void sampleMetrics(int[][] buf, int pos, ConnectionInfo cinfo) {
        ConnectionPool pool = (ConnectionPool)_pools.get(cinfo.getName());
        if (pool != null) {
            pool.sampleMetrics(buf, pos);
        }
    }

    /**
     * A pool of OpenedConnections for a given datastore.
     */
    private final class ConnectionPool extends SchemaVersionHolder {

        /**
         * Statistics attributes
         */
        volatile int _totalConnectionFailures = 0;
        /**
         * Counts connections closed through invalidateConnection, including evictions that make
         * room and idle reclamation.
         */
        volatile int _totalInvalidatedConnections = 0;
        /**
         * Counts failed open attempts that were retried in createConnection; the final failed
         * attempt goes to _totalConnectionFailures instead.
         */
        volatile int _totalConnectionRetries = 0;
        /**
         * Counts connections reclaimed by invalidateIdleAllocatedConnection.
         */
        volatile int _totalAllocatedConnectionIdleTimeouts = 0;
        volatile int _totalConnectionIdleTimeouts = 0;
        /**
         * Counts allocations that left the selection loop without a connection while _maxWait was
         * non-zero, whether or not idle reclamation then supplied one.
         */
        volatile int _totalAllocationTimeouts = 0;
        /**
         * Counts allocations that ended in CANT_ALLOCATE_CONNECTION.
         */
        volatile int _totalAllocationFailures = 0;
        /**
         * Wait totals in ms, taken only from waits that returned without being interrupted;
         * getConnectionStatistics divides the total by _totalAllocations for the mean.
         */
        volatile int _totalAllocationWaitTime = 0;
        volatile int _maxAllocationWaitTime = 0;
        /**
         * Counts successful allocations; also the divisor for the mean wait.
         */
        volatile int _totalAllocations = 0;

        /**
         * The name of the datastore
         */
        final String _name;

        /**
         * All the Connection connected to the datastore
         */
        final Set _openedConnections;

        /**
         * Connections that can be allocated
         */
        final List _availableConnections;

        /**
         * The properties for this pool.
         */
        ConnectionProperties _properties;

        /**
         * A list of Threads that are waiting for a Connection. These should get
         * a connection in the order that they request it.
         */
        private final LinkedList _requestQueue;

        /**
         * Set to true while the pool is closing. Blocks new checkouts.
         */
        private volatile boolean _closing;

        /**
         * Metric handles set by addMetrics; sampleMetrics uses their indexes as buffer rows and
         * needs them set first.
         */
        private BaseMetric metricTotalConnectionFailures;
        private BaseMetric metricTotalInvalidatedConnections;
        private BaseMetric metricTotalConnectionRetries;
        private BaseMetric metricTotalAllocatedConnectionIdleTimeouts;
        private BaseMetric metricTotalConnectionIdleTimeouts;
        private BaseMetric metricTotalAllocationTimeouts;
        private BaseMetric metricTotalAllocationFailures;
        private BaseMetric metricTotalAllocationWaitTime;
        private BaseMetric metricMaxAllocationWaitTime;
        private BaseMetric metricTotalAllocations;
        private BaseMetric metricOpenedConnections;
        private BaseMetric metricAvailableConnections;

        /**
         * Category string shared by every metric this pool registers.
         */
        private static final String CAT_POOL = "Conn Pool";

        /**
         * Create a ConnectionPool for the named datastore.
         */
        public ConnectionPool(String name, ConnectionProperties properties) {
            if (LOGGING)
                LOGGER.entering(ConnectionPool.class.getName(), "ConnectionPool",
                        new Object[] { name, properties });
            _name = name;
            _properties = properties;
            // _maxActive is only an initial capacity here; the limit itself is enforced in
            // createConnection.
            _openedConnections = new HashSet(_properties._maxActive);
            _availableConnections = new ArrayList(_properties._maxActive);
            _requestQueue = new LinkedList();

            // When the properties suppress schema-modification detection, version validation
            // inherited from SchemaVersionHolder is turned off for this pool.
            if (properties.isSuppressSchemaModificationDetection()) {
                disableVersionValidation();
            }

            if (LOGGING) LOGGER.exiting(ConnectionPool.class.getName(),
                    "ConnectionPool");
        }

        /**
         * Prints the allocation stack recorded for each opened connection, separated by dashes.
         * Synchronizes on the pool object rather than on either collection and works from an array
         * copy of _openedConnections.
         */
        private synchronized void dumpAllocationStacks() {
            Connection[] cons = (Connection[])_openedConnections.toArray(new Connection[0]);
            System.err.println("############# dumping allocation stacks of " + cons.length + " connections #############");
            for (int i=0 ; i<cons.length ; i++) {
                cons[i].getAllocationStack().printStackTrace(System.err);
                System.err.println("-------------------------------------------------------------");
            }
            System.err.println("############# end #############");
        }

        /**
         * Registers 11 metrics. Each id is prefix plus the metric name, while each display name
         * ends with a colon and the pool name, so entries from different pools can still be told
         * apart without a prefix.
         */
        public void addMetrics(String prefix, java.util.List list) {
            String name = _name;
            list.add(metricTotalConnectionFailures = new BaseMetric(prefix + "TotalConectionFailures", "TotalConnectionFailures:" + name, CAT_POOL,
                    "Total number of connection failures during establishing or opening connections", 0, 1));
            list.add(metricTotalInvalidatedConnections = new BaseMetric(prefix + "TotalInvalidatedConnections", "TotalInvalidatedConnections:" + name, CAT_POOL,
                    "Total number of connections that have been invalidated from pool", 0, 1));
            list.add(metricTotalConnectionRetries = new BaseMetric(prefix + "TotalConnectionRetries", "TotalConnectionRetries:" + name, CAT_POOL,
                    "Total number of connection retries ", 0, 1));
            list.add(metricTotalAllocatedConnectionIdleTimeouts = new BaseMetric(prefix + "TotalAllocatedConnectionIdleTimeouts", "TotalAllocatedConnectionIdleTimeouts:" + name, CAT_POOL,
                    "Total number of allocated connections that have been idle for more than certain amount of time.",
                    0, 1));
            list.add(metricTotalAllocationTimeouts = new BaseMetric(prefix + "TotalAllocationTimeouts", "TotalAllocationTimeouts:" + name, CAT_POOL,
                    "Total number of times we had to wait during a connection allocation", 0, 1));
            list.add(metricTotalAllocationFailures = new BaseMetric(prefix + "TotalAllocationFailures", "TotalAllocationFailures:" + name, CAT_POOL,
                    "Total number of times connection could not be created because the pool was full and no connection could be invalidated",
                    0, 1));
            list.add(metricTotalAllocationWaitTime = new BaseMetric(prefix + "TotalAllocationWaitTime", "TotalAllocationWaitTime:" + name, CAT_POOL,
                    "Total time spent while waiting during connection allocation", 0, 1));
            list.add(metricMaxAllocationWaitTime = new BaseMetric(prefix + "MaxAllocationWaitTime", "MaxAllocationWaitTime:" + name, CAT_POOL,
                    "Maximum amount of time ever spent waiting for a connection allocation", 0, 1));
            list.add(metricTotalAllocations = new BaseMetric(prefix + "TotalAllocations", "TotalAllocations:" + name, CAT_POOL,
                    "Total number of times a connection was allocated", 0, 1));
            list.add(metricOpenedConnections = new BaseMetric(prefix + "TotalOpenedConnections", "TotalOpenedConnections:" + name, CAT_POOL,
                    "Total number of connections that have been opened, some could be in use, some could be available for use", 0, 1));
            list.add(metricAvailableConnections = new BaseMetric(prefix + "AvailableConnections", "AvailableConnections:" + name, CAT_POOL,
                    "Total number of available connections that are currently available for use", 0, 1));
        }

        /**
         * Copies the counters and the two collection sizes into column pos; each metric's row is
         * the index its BaseMetric holds.
         */
        public void sampleMetrics(int[][] buf, int pos) {
            buf[metricTotalConnectionFailures.getIndex()][pos] = _totalConnectionFailures;
            buf[metricTotalInvalidatedConnections.getIndex()][pos] = _totalInvalidatedConnections;
            buf[metricTotalConnectionRetries.getIndex()][pos] = _totalConnectionRetries;
            buf[metricTotalAllocatedConnectionIdleTimeouts.getIndex()][pos] = _totalAllocatedConnectionIdleTimeouts;
            buf[metricTotalAllocationTimeouts.getIndex()][pos] = _totalAllocationTimeouts;
            buf[metricTotalAllocationFailures.getIndex()][pos] = _totalAllocationFailures;
            buf[metricTotalAllocationWaitTime.getIndex()][pos] = _totalAllocationWaitTime;
            buf[metricMaxAllocationWaitTime.getIndex()][pos] = _maxAllocationWaitTime;
            buf[metricTotalAllocations.getIndex()][pos] = _totalAllocations;
            buf[metricOpenedConnections.getIndex()][pos] = _openedConnections.size();
            buf[metricAvailableConnections.getIndex()][pos] = _availableConnections.size();
        }

        /**
         * Shutdown the pool
         */
        public void close() {
            if (LOGGING) LOGGER.entering(ConnectionPool.class.getName(), "close()");

            if (LOGGING)
                LOGGER.log(Level.FINEST,
                        "There are [{0}] connections, [{1}] are available",
                        new Object[] { new Integer(_openedConnections.size()),
                                new Integer(_availableConnections.size()) });

            // Everything happens under the _availableConnections monitor, so no allocation or
            // release can run in between. Equal sizes of the two collections mean nothing is
            // checked out; otherwise the flag is reset and CANT_CLOSE_CONNECTIONS is thrown with
            // every connection left open.
            synchronized (_availableConnections) {
                _closing = true;
                if (_availableConnections.size() != _openedConnections.size()) {
                    _closing = false;
                    throw new DatastoreException("CANT_CLOSE_CONNECTIONS",
                            new Object[] { _name });
                }

                // Wakes every thread waiting in allocateConnection; they resume only after this
                // block releases the monitor and then re-run their selection loop.
                _availableConnections.notifyAll();
                Iterator iter = _openedConnections.iterator();
                while (iter.hasNext()) {
                    Connection connection = null;

                    try {
                        connection = (Connection) iter.next();
                        if (LOGGING) LOGGER.log(Level.FINEST,
                                "Closing connection [{0}]", connection);

                        connection.close();
                    } catch (DatastoreException e) {
                        if (LOGGING) {
                            LOGGER.log(Level.SEVERE,
                                    "Exception closing connection on datastore [{0}]: [{1}]",
                                    new Object[] { _name, e.getMessage() });
                        }
                    } finally {
                        // Runs even when close threw a DatastoreException, so a connection that
                        // fails to close is still dropped from both collections and the loop goes
                        // on with the next one.
                        iter.remove();
                        _availableConnections.remove(connection);
                    }
                }
            }

            // Reset after the loop so the pool object can be used again; the allocated-connections
            // check resets it before throwing.
            _closing = false;

            if (LOGGING) LOGGER.exiting(ConnectionPool.class.getName(), "close()");
        }

        /**
         * Return the DatastoreInfo for the given connection info.
         */
        public DatastoreInfo getDatastoreInfo(ConnectionInfo cinfo) {
            if (LOGGING) LOGGER.entering(ConnectionPool.class.getName(),
                    "getDatastoreInfo", cinfo);

            DatastoreInfo dinfo = null;
            // Holds both monitors in the pool-wide order, _availableConnections then
            // _openedConnections, because it may add to the available list and invalidate
            // connections while scanning the opened set.
            synchronized (_availableConnections) {
            synchronized (_openedConnections) {
                // With no opened connections, createConnection is below the limit for any positive
                // _maxActive, and the new connection goes straight into the available list for
                // later allocation.
                if (_openedConnections.size() == 0) {
                    // no opened connections so open one to get the DatastoreInfo
                    Connection connection = createConnection(cinfo, false);
                    _availableConnections.add(connection);
                    dinfo = connection.getDatastoreInfo();
                } else {
                    // There is an existing connection that we can use.
                    // This needs to be a connection for the same user/password/database.
                    Connection connection = null;
                    Iterator iter = _openedConnections.iterator();
                    while (iter.hasNext() && connection == null) {
                        connection = (Connection) iter.next();
                        // Matching ignores the session name: any opened connection, allocated or
                        // available, with otherwise equal details can report the datastore info.
                        if (!connection.getConnectionInfo().equalsWithoutSessionName(cinfo)) {
                            connection = null;
                        }
                    }
                    if (connection != null) {
                        // found our match
                        dinfo = connection.getDatastoreInfo();
                    } else {
                        // Can't find the corresponding connection with the same user.
                        // Open a new one with the same user.
                        connection = createConnection(cinfo, false);
                        // createConnection returns null only when the pool is at _maxActive. The
                        // fallbacks then either replace the most recently added available
                        // connection, or, when every connection is checked out, open a temporary
                        // connection with ignore set that is never added to the pool and is closed
                        // right after its info is read.
                        if (connection != null) {
                            // We were able to open it
                            _availableConnections.add(connection);
                            dinfo = connection.getDatastoreInfo();
                        } else {
                            // Were not able to open it, so close one of the
                            // unallocated connections if there is one.
                            if (_availableConnections.size() > 0) {
                                // close the last one and open a new one in its place.
                                invalidateConnection((Connection)_availableConnections.remove(_availableConnections.size() -1));
                                connection = createConnection(cinfo, false);
                                _availableConnections.add(connection);
                                dinfo = connection.getDatastoreInfo();
                            } else {
                                // all connections are allocated, so open one outside the pool
                                connection = createConnection(cinfo, true);
                                // The temporary connection bypasses _maxActive, so one more
                                // connection than the limit can be open while it lives.
                                dinfo = connection.getDatastoreInfo();
                                // close it as soon as we grab what we need
                                connection.close();
                            }

                        }
                    }
                }
            }
            }

            if (LOGGING) LOGGER.exiting(ConnectionPool.class.getName(),
                    "getDatastoreInfo", dinfo);

            return dinfo;
        }

        /**
         * Allocate a Connection from the pool for the given datastore.
         */
        public Connection allocateConnection(ConnectionInfo info) {
            if (LOGGING) LOGGER.entering(ConnectionPool.class.getName(),
                    "allocateConnection", info);

            // From _maxWait: -1 waits without limit, 0 never waits, a positive value waits at most
            // that many ms. It is set to 0 after a wait that returns normally, so such a wait
            // happens once per call; a wait ended by a release's interrupt keeps the timeout and
            // may wait again.
            int timeout = _properties._maxWait;

            if (LOGGING)
                LOGGER.log(Level.FINEST,
                        "There are [{0}] connections, [{1}] are available",
                        new Object[] { new Integer(_openedConnections.size()),
                                new Integer(_availableConnections.size()) });

            Connection connection = null;
            // Selection and waiting all happen under the _availableConnections monitor, which
            // releaseConnection also takes before adding a connection and interrupting a waiter.
            synchronized (_availableConnections) {
                // The loop ends when a connection is found, when the pool starts closing, or at
                // the break once no wait remains.
                while (!_closing && connection == null) {
                    if (_availableConnections.size() != 0) {
                        // get the Connection
                        Iterator iter = _availableConnections.iterator();
                        // Remembers the last available connection seen that matches apart from the
                        // session name. Example: available [A(u, s1), B(u, s2)] and a request for
                        // (u, s2): A becomes secondChance and is skipped, B equals the request and
                        // is removed and returned. A request for (u, s3) finds no exact match, so
                        // B, the last partial match, is removed and returned.
                        Connection secondChance = null;
                        while (iter.hasNext() && connection == null) {
                            connection = (Connection) iter.next();
                            if (connection.getConnectionInfo().equalsWithoutSessionName(info)) {
                                secondChance = connection;
                            }
                            if (connection.getConnectionInfo().equals(info)) {
                                iter.remove();
                            } else {
                                connection = null;
                            }
                        }
                        // Takes secondChance only when no exact match was found; if remove returns
                        // false, connection stays null and creation is tried below.
                        connection = connection == null && secondChance != null
                                            ? _availableConnections.remove(secondChance)
                                                ? secondChance
                                                    : null
                                                        : connection;
                        // Nothing reusable: when the pool is at or above _maxActive, an available
                        // connection for another user is closed to make room, so the new
                        // connection can be created within the limit.
                        if (connection == null) {
                            // no matches, if we can make another connection with
                            // this user then we will,
                            if (_openedConnections.size() >= _properties._maxActive) {
                                // make room by closing an available connection
                                if (LOGGING) LOGGER.log(Level.FINER,
                                        "Closing connection to open one for [{0}]",
                                        info);

                                // Evicts the last element of the available list, which is the most
                                // recently released or added one; it may belong to any user.
                                invalidateConnection((Connection)_availableConnections.remove(_availableConnections.size() -1));
                            }
                            // A null result leaves connection null and the loop runs again.
                            connection = createConnection(info, false);
                        }
                    } else {
                        // try to create a new connection if below the
                        // max active count
                        connection = createConnection(info, false);
                        if (connection != null) {
                            // Ends the loop, since connection is now non-null.
                            continue;
                        }

                        // make sure we wait for a connection if requested
                        // we'll try again when we wake up, just like it was
                        // already in the list.
                        if (timeout == 0) {
                            if (LOGGING) LOGGER.log(Level.FINER,
                                    "No connection available within timeout period");
                            // Reached with _maxWait 0, or after one completed wait that still left
                            // nothing to allocate.
                            break;
                        }

                        // tried all we can, so wait for a connection to be released
                        // to us or for the timeout period
                        try {
                            if (LOGGING) {
                                LOGGER.log(Level.FINER,
                                    "Thread [{0}] waiting for connection for [{1}] millseconds",
                                    new Object[] { Thread.currentThread(),
                                        new Integer(timeout) }
                                );
                            }

                            long time = System.currentTimeMillis();
                            // Queue position decides which waiter releaseConnection interrupts
                            // first. The wait gives up the monitor meanwhile; -1 maps to wait(0),
                            // which has no time limit.
                            _requestQueue.addLast(Thread.currentThread());
                            _availableConnections.wait(timeout == -1 ? 0 : timeout);
                            timeout = 0; // prevent loop forever
                            // Only reached when the wait returned without interruption; an
                            // interrupted waiter was already taken off the queue by
                            // releaseConnection's removeFirst.
                            _requestQueue.remove(Thread.currentThread());

                            // calculate wait time
                            int waitTime = (int)(System.currentTimeMillis() - time);
                            // Example: a wait started at t=1000 and ended at t=1250 adds 250 ms to
                            // the total and becomes the new maximum if 250 exceeds it.
                            _totalAllocationWaitTime += waitTime;
                            if (waitTime > _maxAllocationWaitTime) {
                                _maxAllocationWaitTime = waitTime;
                            }
                        } catch (InterruptedException e) {
                            // ignore and re-run to grab a connection
                        }
                    }
                }
            }

            // No connection found. See if there is a connection whose
            // idle time has expired.
            if (connection == null) {

                // Check for wait timeout.
                if (_properties._maxWait != 0) {
                    // Counts any allocation that leaves the loop empty-handed under a non-zero
                    // _maxWait, including one cut short by _closing.
                    _totalAllocationTimeouts++;
                }

                // Check for idle timeout.
                if (invalidateIdleAllocatedConnection(_properties._allocatedIdleTimeout)) {
                    // Runs outside the lock: at most one opened connection, allocated or
                    // available, whose last-used stamp is older than _allocatedIdleTimeout ms is
                    // closed, freeing a slot for the new one. Example: timeout 60000 and a
                    // connection last stamped 90000 ms ago is closed.
                    connection = createConnection(info, false);
                }
            }

            // If there is no connection, we need to throw an exception
            if (connection == null) {
                // Counted before the logged exception is thrown; _totalAllocations is not
                // incremented on this path.
                _totalAllocationFailures++;
                throw PackageHelper.logException(getClass().getName(),
                        "allocateConnection", new DatastoreException(
                                "CANT_ALLOCATE_CONNECTION",
                                new Object[] { info }));
            }

            // A reused connection may have been opened for another session name; only the loid
            // batch size is copied from the request.
            connection.getConnectionInfo().setLoidBatchSize(info.getLoidBatchSize());

            _totalAllocations++;

            if(LOGGING) LOGGER.entering(ConnectionPool.class.getName(),
                "allocateConnection", connection);

            return connection;
        }

        /**
         * Release the Connection back to the pool
         */
        public void releaseConnection(Connection connection) {
            if (LOGGING) LOGGER.entering(ConnectionPool.class.getName(),
                    "releaseConnection(Connection)", connection);

            // Membership is checked outside the lock; connections created with ignore set, or
            // already invalidated, are not in _openedConnections and are only logged, never made
            // available.
            if (_openedConnections.contains(connection)) {
                if (LOGGING)
                    LOGGER.log(Level.FINEST,
                            "There are [{0}] connections, [{1}] are available",
                            new Object[] {
                                    new Integer(_openedConnections.size()),
                                    new Integer(_availableConnections.size()) });

                synchronized (_availableConnections) {
                    _availableConnections.add(connection);
                    // Hands off by interrupting the longest-waiting thread, whose
                    // InterruptedException is swallowed in allocateConnection so it rescans the
                    // list; other waiters keep waiting.
                    if (!_requestQueue.isEmpty()) {
                        Thread thread = (Thread)_requestQueue.removeFirst();
                        thread.interrupt();
                       }
                }
            } else {
                if (LOGGING) LOGGER.log(Level.WARNING,
                        "Cannot release connection [{0}], not in pool for [{1}]",
                        new Object[] { connection, _name });
            }

            if (LOGGING) LOGGER.exiting(ConnectionPool.class.getName(),
                    "releaseConnection(Connection)");
        }

        /**
         * Invalidate a Connection from this pool. This means closing the Connection
         */
        public void invalidateConnection(Connection connection) {
            if (LOGGING) LOGGER.entering(ConnectionPool.class.getName(),
                    "invalidateConnection(Connection)", connection);

            if (LOGGING)
                LOGGER.log(Level.FINEST,
                        "There are [{0}] connections, [{1}] are available",
                        new Object[] { new Integer(_openedConnections.size()),
                                new Integer(_availableConnections.size()) });

            // Remove the Connection from the pool and close it
            synchronized (_availableConnections) {
            // Both monitors in the pool-wide order. Removing a connection absent from either
            // collection changes nothing, and close failures are only logged, so the connection is
            // dropped either way.
            synchronized (_openedConnections) {
                _openedConnections.remove(connection);
                _availableConnections.remove(connection);

                // Close the connection
                try {
                    connection.close();
                } catch (DatastoreException e) {
                    if (LOGGING) {
                        LOGGER.log(Level.SEVERE,
                                "Exception closing invalidated connection on datastore [{0}]: [{1}]",
                                new Object[] { _name, e.getMessage() });
                    }
                }
            }
            }

            // Counted even when the connection was not in this pool or its close failed.
            _totalInvalidatedConnections++;

            if (LOGGING) LOGGER.exiting(ConnectionPool.class.getName(),
                    "invalidateConnection(Connection)");
        }

        /**
         * Create a Connection with the given information
         *
         * @param info The information for this Connection
         * @param ignore If true, ignore the max active limit and do not add
         *               the Connection to the pool
         * @return The created Connection, or null if the pool is full
         */
        private Connection createConnection(ConnectionInfo info, boolean ignore) {
            if (LOGGING) LOGGER.entering(ConnectionPool.class.getName(),
                    "createConnection(ConnectionInfo)");

            Connection connection = null;

            // The _openedConnections monitor is held across the size check, the open and any retry
            // pauses, so no other creation can pass the _maxActive check meanwhile; with ignore
            // set the check is skipped.
            synchronized (_openedConnections) {
                // ignore the size check if we need a connection for the same
                // user specified in the info
                if (_openedConnections.size() < _properties._maxActive || ignore) {
                    int retryCount = 0;

                    // Retry loop: with _connectRetryCount 2, up to three opens are tried; each
                    // failure but the last adds to _totalConnectionRetries and pauses
                    // _connectRetryWait ms, and the third adds to _totalConnectionFailures and is
                    // rethrown.
                    while (connection == null) {
                        try {
                            //create a new instance for the connection with a
                            //clone of these parameters.
                            connection = new Connection((ConnectionInfo)info.cloneMe(), PooledConnectionFactory.this, this);
                            //try to create the connection
                            connection.open(_properties._connectTimeout, _properties._networkTimeout);

                            if (LOGGING) LOGGER.log(Level.FINEST,
                                    "Connection [{0}] created for [{1}]",
                                    new Object[] { connection, info });

                            // Connections created with ignore set stay outside _openedConnections,
                            // so the pool neither counts nor closes them.
                            if (!ignore){
                                _openedConnections.add(connection);
                            }
                        } catch (DatastoreException e) {
                            if (retryCount < _properties._connectRetryCount) {
                                if (LOGGING) {
                                    LOGGER.log(Level.SEVERE,
                                            "Exception opening connection on datastore [{0}], attempt [{1}]: [{2}]",
                                            new Object[] {
                                                    info,
                                                    new Integer(retryCount),
                                                    e.getMessage() });
                                }

                                // Cleared so the while condition starts another attempt with a new
                                // Connection object.
                                connection = null;
                                ++retryCount;
                                ++_totalConnectionRetries;
                                try {
                                    // An interrupt during the retry pause only shortens it; the
                                    // retry still runs.
                                    Thread.sleep(_properties._connectRetryWait);
                                } catch (InterruptedException e2) { /* ignore */ }
                            } else {
                                ++_totalConnectionFailures;
                                throw e;
                            }
                        }
                    }
                }
            }

            if (LOGGING) LOGGER.exiting(ConnectionPool.class.getName(),
                    "createConnection(ConnectionInfo)", connection);
            // Null only when the pool was at or above _maxActive and ignore was false.
            return connection;
        }

        public void closeIdleConnections() {
            synchronized (_availableConnections) {
                // Copies the list first because invalidateConnection removes from it; the monitor
                // is reentrant, so the lock taken again inside invalidateConnection does not
                // block. Allocated connections are not touched.
                Connection[] idleCons = (Connection[]) _availableConnections.toArray(new Connection[_availableConnections.size()]);
                for (int i = 0; i < idleCons.length; i++) {
                    invalidateConnection(idleCons[i]);
                }
            }
        }

        private boolean invalidateIdleAllocatedConnection(
                int allocatedIdleTimeout) {
            if (LOGGING) LOGGER.entering(ConnectionPool.class.getName(),
                    "invalidateIdleAllocatedConnection", new Integer(allocatedIdleTimeout));
            boolean invalidated = false;

            // A timeout of 0 or less disables the check.
            if (allocatedIdleTimeout > 0) {
                if (LOGGING)
                    LOGGER.log(Level.FINEST,
                            "Checking to see if an allocated connection has been idle");
                long currentTime = System.currentTimeMillis();
                // Array copy of every opened connection, allocated or available, because the loop
                // invalidates entries; the loop stops after the first invalidation, so at most one
                // connection is reclaimed per call.
                Connection[] cons = (Connection[])_openedConnections.toArray(new Connection[_openedConnections.size()]);
                for (int i=0 ; !invalidated && i<cons.length ; i++) {
                    Connection openedConnection = cons[i];
                    long idleTime = currentTime
                            - openedConnection.getLastUsedTimestamp();
                    if (idleTime > allocatedIdleTimeout) {
                        if (LOGGING)
                            LOGGER.log(Level.FINEST,
                                    "Connection [{0}] has been idle for [{1}] ms, invalidating it",
                                    new Object[] { openedConnection,
                                            new Long(idleTime) });
                        invalidateConnection(openedConnection);
                        _totalAllocatedConnectionIdleTimeouts++;
                        invalidated = true;
                    }
                }
            }
            if (LOGGING) LOGGER.exiting(ConnectionPool.class.getName(),
                    "invalidateIdleAllocatedConnection", new Boolean(invalidated));
            return invalidated;
        }
    }
}
