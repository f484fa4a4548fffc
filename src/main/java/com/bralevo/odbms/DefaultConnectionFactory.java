package com.bralevo.odbms;

import com.bralevo.odbms.common.Level;
import com.bralevo.odbms.common.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * This is the default implementation of <code>ConnectionFactory</code> used by the runtime if
 * one wasn't explicitely specified.
 */

final class DefaultConnectionFactory implements ConnectionFactory {

    /**
     * Read once when the class loads, so logging enabled later is not picked up by this class.
     */
    private static final boolean LOGGING = PackageHelper.isLogging();
    private static final Logger LOGGER = PackageHelper.getLogger();
    private static final String LOGNAME = DefaultConnectionFactory.class.getName();

    /**
     * Map for quick access to connection pools for each database. The key is the connection
     * info name.
     */
    private final Map _pools = new HashMap();

    /**
     * Statistics used to keep track of connection retries and failures due to database errors.
     * These are reported by <code>getConnectionStatistics</code>.
     */
    private final static class Statistics {

        /**
         * Counters are volatile for visibility only; the increments are not atomic, so concurrent
         * updates can be lost.
         */
        volatile int _totalFailures = 0;
        volatile int _totalInvalidated = 0;
        volatile int _totalRetries = 0;

    }

    /**
     * Pool for a single database.
     */
    private final class ConnectionPool extends SchemaVersionHolder {

        /**
         * The connection properties.
         */
        ConnectionProperties _properties;

        /**
         * A single connection.
         */
        Connection _connection;

        /**
         * Failures statistics.
         */
        final Statistics _statistics = new Statistics();

        /**
         * Constructs a new pool with the specified properties.
         *
         * @param properties The connection properties.
         */
        public ConnectionPool(final ConnectionProperties properties) {
            if (LOGGING) {
                LOGGER.entering(getClass().getName(), "ConnectionPool", properties);
            }

            _properties = properties;
            // With detection suppressed, validate always returns true and setSchemaVersion never
            // throws for this pool.
            if (properties.isSuppressSchemaModificationDetection()) {
                disableVersionValidation();
            }

            if (LOGGING) {
                LOGGER.exiting(getClass().getName(), "ConnectionPool");
            }
        }

        /**
         * This is a more specialized form of <code>allocateConnection</code> that is more efficient
         * when all that is required is a <code>DatastoreInfo</code> object for querying or other
         * operations that can be performed given a <code>DatastoreInfo</code>.
         *
         * @param cinfo Connection info describing the database to connect to.
         * @return The datastore information.
         */
        public DatastoreInfo getDatastoreInfo(final ConnectionInfo cinfo) {
            if (LOGGING) {
                LOGGER.entering(ConnectionPool.class.getName(), "getDatastoreInfo", cinfo);
            }

            final DatastoreInfo dinfo = allocateConnection(cinfo).getDatastoreInfo();

            if (LOGGING) {
                LOGGER.exiting(ConnectionPool.class.getName(), "getDatastoreInfo", dinfo);
            }
            return dinfo;
        }

        /**
         * Allocate a connection from the pool.
         *
         * @param cinfo connection info for database to connect to as returned by
         * <code>DatastoreInfo.getConnectionInfo</code> or <code>newConnectionInfo</code>.
         * @return A connection to the specified database.
         */
        public Connection allocateConnection(final ConnectionInfo cinfo) {

            if (LOGGING) {
                LOGGER.entering(getClass().getName(), "allocateConnection", cinfo);
            }

            // If we have no connection then try and create one
            if (_connection == null) {
                createConnection(cinfo);

                // If we have a cached connection and it isn't consistent with the connection
                // specified then close the cached connection and recreate it with the correct ones
            } else if (!_connection.getConnectionInfo().equals(cinfo)) {
                invalidateConnection();
                createConnection(cinfo);
            }

            // If we were not able to create a connection then complain
            if (_connection == null) {
                throw new DatastoreException("CANT_ALLOCATE_CONNECTION", new Object[]{cinfo});
            }

            if (LOGGING) {
                LOGGER.exiting(getClass().getName(), "allocateConnection", _connection);
            }
            return _connection;
        }

        /**
         * Attempts to close the connection ignoring any exceptions thrown logging
         * them. A new connection will be created / opened on the next connection request.
         */
        public void invalidateConnection() {
            if (LOGGING) {
                LOGGER.entering(getClass().getName(), "invalidateConnection");
            }

            if (_connection == null) {
                if (LOGGING) {
                    LOGGER.exiting(getClass().getName(), "invalidateConnection");
                }
                return;
            }

            try {
                _connection.close();
            } catch (final DatastoreException e) {
                if (LOGGING) {
                    LOGGER.log(com.bralevo.odbms.common.Level.SEVERE, "Exception closing invalidated connection on datastore [{0}]: [{1}]",
                            new Object[]{_connection.getConnectionInfo(), e.getMessage()});
                }

            } finally {
                // Cleared even when close fails, so the next allocation always opens a fresh
                // connection.
                _connection = null;
            }

            // Counted only when the close call returns or fails with a DatastoreException.
            _statistics._totalInvalidated++;

            if (LOGGING) {
                LOGGER.exiting(getClass().getName(), "invalidateConnection");
            }

        }

        /**
         * Closes the connection pool including any connections on it.
         */
        public void close() {
            if (LOGGING) {
                LOGGER.entering(getClass().getName(), "close");
            }

            // Shutdown the connection if one was created
            if (_connection != null) {
                try {
                    _connection.close();
                } catch (final DatastoreException e) {
                    if (LOGGING) {
                        LOGGER.log(com.bralevo.odbms.common.Level.SEVERE, "Exception closing connection on datastore [{0}]: [{1}]",
                                new Object[]{_connection.getConnectionInfo(), e.getMessage()});
                    }

                } finally {
                    _connection = null;
                }
            }

            if (LOGGING) {
                LOGGER.exiting(getClass().getName(), "close");
            }
        }

        /**
         * Creates a connection based on the specified <code>ConnectionInfo</code>
         *
         * @param info The connection info.
         */
        private void createConnection(final ConnectionInfo info) {
            if (LOGGING) {
                LOGGER.entering(getClass().getName(), "createConnection", info);
            }

            // Retry until success or until out of retries
            int retryCount = 0;
            boolean success = false;
            while (!success) {
                try {

                    // Create / open the connection
                    Connection connection = null;
                    // A copy of the info is handed to the connection, so later changes to the
                    // caller's object do not affect it.
                    connection = new Connection(((ConnectionInfo) info.cloneMe()), DefaultConnectionFactory.this, this);
                    connection.open(_properties._connectTimeout, _properties._networkTimeout);

                    if (LOGGING) {
                        LOGGER.log(Level.FINEST, "Connection [{0}] created for [{1}]", new Object[]{connection, info});
                    }

                    // Cache the connection
                    _connection = connection;
                    success = true;
                } catch (final DatastoreException e) {

                    /*
                    * Let the reported exception through if no retries available
                    * otherwise retry and keep track of the number of attempts.
                    */
                    if (retryCount < _properties._connectRetryCount) {
                        if (LOGGING) {
                            LOGGER.log(com.bralevo.odbms.common.Level.SEVERE, "Exception opening connection on datastore [{0}], attempt [{1}]: [{2}]",
                                    new Object[]{info, new Integer(retryCount), e.getMessage()});
                        }

                        retryCount++;
                        _statistics._totalRetries++;

                        // Wait a bit before retrying
                        try {
                            // An interrupt only shortens the wait; the retry still happens and the
                            // interrupt status is not restored.
                            Thread.sleep(_properties._connectRetryWait);
                        } catch (final InterruptedException e_) {
                        }

                    } else {
                        // Only the last exception is thrown; earlier ones are logged only.
                        _statistics._totalFailures++;

                        // Let the exception through
                        throw e;
                    }
                }
            }

            if (LOGGING) {
                LOGGER.exiting(getClass().getName(), "createConnection");
            }
        }

    }

    /**
     * Constructs a new connection factory.
     */
    public DefaultConnectionFactory() {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "DefaultConnectionFactory");
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "DefaultConnectionFactory");
        }
    }

    /**
     * Stimulates the instantiation and configuration of a connection pool for the given
     * database. For a given database the first call after creating an instance must be
     * <code>configure</code>. Further calls can be either <code>configure</code> or
     * <code>allocateConnection</code>.
     *
     * @param cinfo Connection info describing the database to connect to.
     * @param properties Connection properties to use, or null for the default properties.
     * @return DatastoreInfo object describing the database.
     */
    public DatastoreInfo configure(final ConnectionInfo cinfo, final ConnectionProperties properties) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "configure", cinfo);
        }

        DatastoreInfo dinfo = null;
        // Lookup, creation and the first connect happen under the factory lock, so two threads
        // cannot create two pools for one name.
        synchronized (this) {

            // Attempt to retrieve an existing pool or create a new one and replace the properties
            ConnectionPool pool = (ConnectionPool) _pools.get(cinfo.getName());
            if (pool == null) {
                pool = new ConnectionPool(properties == null ? ConnectionProperties.DEFAULT_PROPERTIES : properties);
                _pools.put(cinfo.getName(), pool);
            } else {
                // New properties apply to later connects only; an already open connection keeps
                // its timeouts.
                pool._properties = properties == null ? ConnectionProperties.DEFAULT_PROPERTIES : properties;
            }

            // Retrieve the datastore information
            dinfo = pool.getDatastoreInfo(cinfo);
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "configure", dinfo);
        }

        return dinfo;
    }

    /**
     * This is a more specialized form of <code>allocateConnection</code> that is more efficient
     * when all that is required is a <code>DatastoreInfo</code> object for querying or other
     * operations that can be performed given a <code>DatastoreInfo</code>.
     *
     * @param cinfo Connection info describing the database to connect to.
     * @return The datasore information.
     */
    public DatastoreInfo getDatastoreInfo(final ConnectionInfo cinfo) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "getDatastoreInfo", cinfo);
        }

        /*
       * Look for a pool for this database and fail if one isn't found, this shouldn't happen
       * because we always add a pool first which ensures one exists.
       */
        final ConnectionPool pool = (ConnectionPool) _pools.get(cinfo.getName());
        if (pool == null) {
            throw PackageHelper.logException(LOGNAME, "getDatastoreInfo", new DatastoreException("CANT_ALLOCATE_CONNECTION", new Object[]{cinfo.toString()}));
        }

        final DatastoreInfo dinfo = pool.allocateConnection(cinfo).getDatastoreInfo();

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "getDatastoreInfo", dinfo);
        }
        return dinfo;
    }

    /**
     * This factory supplies no executor.
     */
    public ExecutorService getExecutor() {
        return null;
    }

    /**
     * Closes all connection pools for this factory.
     */
    public void close() {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "close");
        }

        // Unsynchronized iteration; a configure running at the same time can cause a
        // ConcurrentModificationException.
        final Iterator iter = _pools.entrySet().iterator();
        while (iter.hasNext()) {
            final java.util.Map.Entry entry = (java.util.Map.Entry) iter.next();
            final ConnectionPool pool = (ConnectionPool) entry.getValue();
            pool.close();
        }

        _pools.clear();

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "close");
        }
    }

    /**
     * Close the connection pool for the specifed connection properties.
     *
     * @param info The connection info whose pool is to be closed.
     * @param onlyIdleConnections This parameter is not supported in the
     * DefaultConnectionFactory; passing true throws a <code>DatastoreException</code>.
     */
    public void close(final ConnectionInfo info, final boolean onlyIdleConnections) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "close", info);
        }

        // Checked before any lookup, so passing true throws even when no pool exists for the name.
        if (onlyIdleConnections) {
            // Validate the onlyIdleConnections parameter
            throw new DatastoreException("internal error: onlyIdleConnections parameter not supported by DefaultConnectionFactory");
        }

        final ConnectionPool pool = (ConnectionPool) _pools.get(info.getName());
        if (pool != null) {
            // Removed from the map before closing, so the pool is dropped even if closing throws.
            _pools.remove(info.getName());
            pool.close();
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "close");
        }
    }

    /**
     * Allocate a connection from the pool.
     *
     * @param info connection info for database to connect to as returned by
     * <code>DatastoreInfo.getConnectionInfo</code> or <code>newConnectionInfo</code>.
     * @return A connection to the specified database.
     */
    public Connection allocateConnection(final ConnectionInfo info) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "allocateConnection", info);
        }

        /*
       * Look for a pool for this database and fail if one isn't found, this shouldn't happen
       * because we always add a pool first which ensures one exists.
       */
        Connection connection = null;
        final ConnectionPool pool = (ConnectionPool) _pools.get(info.getName());
        if (pool == null) {
            throw PackageHelper.logException(LOGNAME, "allocateConnection", new DatastoreException("CANT_ALLOCATE_CONNECTION", new Object[]{info.toString()}));
        }

        connection = pool.allocateConnection(info);

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "allocateConnection", connection);
        }
        return connection;
    }

    /**
     * Invalidates the specified underlying datastore connection. This should be called when a
     * datastore connection failure occurs to ensure that a new connection is created on the next
     * request.
     *
     * @param connection The connection to be invalidated.
     */
    public void invalidateConnection(final Connection connection) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "invalidateConnection", connection);
        }

        /*
       * Look for the pool for this database, if there isn't one the connection must have
       * failed to create so there isn't anything to close.
       */
        final ConnectionPool pool = (ConnectionPool) _pools.get(connection.getConnectionInfo().getName());
        if (pool != null) {
            pool.invalidateConnection();
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "invalidateConnection");
        }
    }

    /**
     * Returns the specified connection to the pool. The pool keeps its single connection
     * open for reuse, so nothing else is done here.
     *
     * @param connection The connection to return to the pool.
     */
    public void releaseConnection(final Connection connection) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "releaseConnection", connection);
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "releaseConnection");
        }
    }

    /**
     * The map size fixes the array length; the pool count changing during iteration is not
     * guarded.
     */
    public ConnectionStatistics[] getConnectionStatistics() {
        final ConnectionStatistics[] result = new ConnectionStatistics[_pools.size()];

        final Iterator iter = _pools.entrySet().iterator();
        for (int i = 0; i < result.length; i++) {
            final java.util.Map.Entry entry = (java.util.Map.Entry) iter.next();
            final ConnectionPool pool = (ConnectionPool) entry.getValue();
            // Open and in-use counts are both 1 or 0 because a pool holds one connection; the
            // remaining figures are not tracked and are always zero.
            result[i] = new ConnectionStatistics((String) entry.getKey(),
                    pool._connection != null ? 1 : 0,
                    pool._connection != null ? 1 : 0,
                    pool._statistics._totalFailures,
                    pool._statistics._totalInvalidated,
                    pool._statistics._totalRetries,
                    0,
                    0,
                    0,
                    0,
                    0L,
                    0L
            );
        }

        return result;
    }
}
