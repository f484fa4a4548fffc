/*
 * Coordinates one transaction at a time across a primary datastore, listed first, and any
 * secondary datastores. begin opens the primary from the ConnectionFactory, begins its
 * transaction, resolves pending in-doubt transactions when the reply asks for it, then sends begin
 * requests to all secondaries together and registers those that succeed. commit uses one commit on
 * the primary when no registered secondary is a participant. Otherwise it writes a commit log,
 * runs phase 1 on participants, phase 2 on the primary then the participants, and a done log.
 * rollback and the failure paths release or invalidate connections and reset _status, which the
 * validity checks read.
 */
package com.bralevo.odbms;

import com.bralevo.odbms.common.Level;
import com.bralevo.odbms.common.Logger;
import com.bralevo.odbms.net.IRequest;
import com.bralevo.odbms.net.IRequestOwnerConstants;
import com.bralevo.odbms.net.NetStatistics;
import com.bralevo.odbms.net.RPC_TR_COUNT;
import com.bralevo.odbms.net.RPC_TR_DONE_RECOVERY;
import com.bralevo.odbms.net.RPC_TR_GETCOORD;
import com.bralevo.odbms.net.RPC_TR_GETINFO;
import com.bralevo.odbms.net.RPC_TR_INFO;
import com.bralevo.odbms.net.RPC_TR_PARTCNT;
import com.bralevo.odbms.util.DatabaseURLParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;

/**
 * Holds mutable per-transaction state (_status, _primaryConnection, _connectionMap, _connections)
 * next to the configured datastore lists. begin must run before commit, rollback or any other
 * method that dereferences _primaryConnection.
 */
public final class Coordinator  {
    /**
     * _status moves from TX_INACTIVE to TX_ACTIVE in begin, beginForced or a connect during an
     * active transaction. It is TX_COMMITTING while commit runs and TX_ROLLING_BACK only inside
     * rollback. commit and rollback return it to TX_INACTIVE, and failed commit steps may put it
     * back to TX_ACTIVE.
     */
    public static final int TX_INACTIVE = 0;
    public static final int TX_ACTIVE = 1;
    public static final int TX_COMMITTING = 2;
    public static final int TX_ROLLING_BACK = 3;

    // Constants for isRecoveryPending
    public static final int NO_RECOVERY_NEEDED = 0;
    /**
     * These are tested as bits in resolvePendingTransactions. A recovery value of 3 has both bits
     * set, so pending transactions are resolved over socket channel 0 and then over socket channel
     * 1.
     */
    public static final int RECOVER_FIRST = 1;
    public static final int RECOVER_SECOND = 2;
    
    /**
     * Read once when the class loads. Every LOGGER call below is guarded by this flag, so turning
     * logging on later does not affect existing code paths.
     */
    private static final boolean LOGGING = PackageHelper.isLogging();
    private static final Logger LOGGER = PackageHelper.getLogger();
    private static final String LOGNAME = Coordinator.class.getName();

    /**
     * Returned by getAllConnections while _connections is null, that is before the first begin and
     * after commit or rollback have cleared it.
     */
    private static final Connection[] EMPTY_CONNECTION_ARRAY = new Connection[0];

    private final ConnectionFactory _factory;
    private final NetStatistics _statistics;

    /**
     * Allocated fresh from the factory in each begin. It is set to null by rollback, by the commit
     * cleanup, and by the phase 2 failure paths, so methods reached outside a transaction see null
     * here.
     */
    private Connection _primaryConnection;
    /**
     * Fixed at construction from the first ConnectionInfo. It is kept out of _connectionInfoMap,
     * so lookups compare against it first and fall back to the map for secondaries.
     */
    private final DatastoreInfo _primaryDatastoreInfo;
    /**
     * Maps each secondary DatastoreInfo, by equals, to the ConnectionInfo it was created from.
     * begin uses its size as the number of secondaries to start, and isDistributed and isConnected
     * read it.
     */
    private final Map _connectionInfoMap = new HashMap();
         
    // connections to the coordinated datastores in the current transaction
  private final Map _connectionMap = new HashMap();

    /**
     * Index 0 holds the primary after begin, and secondaries are appended as their begin succeeds.
     * The array is replaced rather than modified when it grows, and it is null outside a
     * transaction.
     */
    private Connection[] _connections;
    /**
     * Parallel to datastoreInfo: index i in both arrays describes the same datastore, with the
     * primary at index 0. connect and disconnect replace both arrays together to keep them in
     * step.
     */
    private ConnectionInfo[] _connectionInfo;
    private DatastoreInfo[] datastoreInfo;

    private int _status = TX_INACTIVE;
    /**
     * Read but not assigned in this class, so every begin and commit request built from it carries
     * 0.
     */
    private int _checkpointCount = 0;
    /**
     * When non-null, getTxName returns it in place of the per-user default name in every begin
     * request.
     */
    private String txName;
    final private DatastoreManager datastoreManager;
    /**
     * Taken from the DatastoreManager once. A null executor makes send fall back to sending all
     * requests and then reading all replies on the calling thread.
     */
    final private ExecutorService executor;

    /**
     * Wraps a single ConnectionInfo so the array constructor handles both cases; the result
     * coordinates only the primary datastore.
     */
    Coordinator(DatastoreManager dm, ConnectionInfo info,
                ConnectionFactory factory, NetStatistics statistics) {
        this(dm, new ConnectionInfo[]{info}, factory, statistics);
    }

    /**
     * infos must hold at least one element, since infos[0] becomes the primary. Each
     * ConnectionInfo is resolved to a DatastoreInfo through the factory, but no connection is
     * opened here; begin does that. For example, three infos give a datastoreInfo array of length
     * 3 and two map entries.
     */
    Coordinator(DatastoreManager dm,  ConnectionInfo[] infos,
                ConnectionFactory factory, NetStatistics statistics) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "Coordinator");
        }
        _connectionInfo = infos;
        datastoreInfo = new DatastoreInfo[infos.length];

        _factory = factory;
        _statistics = statistics;
        _primaryDatastoreInfo = _factory.getDatastoreInfo(infos[0]);
        datastoreInfo[0] = _primaryDatastoreInfo;
        datastoreManager = dm;
        executor = dm.getExecutor();

        // Starts at 1 because the primary is held in its own fields and never stored in the map.
        for(int i = 1; i < infos.length; i++) {
          DatastoreInfo dinfo = _factory.getDatastoreInfo(infos[i]);
            _connectionInfoMap.put(dinfo, infos[i]);
            datastoreInfo[i] = dinfo;
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "Coordinator");
        }
    }

    /**
     * Connect to a new Datastore specified by a new ConnectionInfo object. The
     * new datastore will be involved in any future transactions coordinated
     * by this Coordinator. A datastore that is already connected is ignored.
     *
     * @param cinfo The ConnectionInfo object which describes the datastore
     *              to connect
     */
    public void connect(ConnectionInfo cinfo) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "connect", cinfo);
        }

        // A datastore equal to the primary or to a known secondary takes the empty branch, so
        // calling connect twice with the same datastore changes nothing.
        DatastoreInfo dinfo = _factory.getDatastoreInfo(cinfo);
        if (_primaryDatastoreInfo.equals(dinfo) ||
            _connectionInfoMap.containsKey(dinfo)) {
            dinfo = null;
        }
        else {
            _connectionInfoMap.put(dinfo, cinfo);
            // Both arrays grow by one copy, keeping them parallel. For example, datastoreInfo of
            // length 2 becomes length 3 with the new DatastoreInfo at index 2, and the new
            // ConnectionInfo also lands at index 2.
            datastoreInfo = (DatastoreInfo[])addToArray(
                new DatastoreInfo[datastoreInfo.length+1], datastoreInfo, dinfo);
            _connectionInfo = (ConnectionInfo[])addToArray(
                new ConnectionInfo[_connectionInfo.length+1], _connectionInfo,
                cinfo);
            // When no transaction is active, only the configuration changes; the next begin
            // reaches the datastore through _connectionInfo. During an active transaction the
            // datastore joins at once, under the primary's transaction id and the primary's
            // coordinator name.
            if (_status == TX_ACTIVE) {
                Connection connection = _factory.allocateConnection(cinfo);
                connection.setDatastoreManager(datastoreManager);
                // A connection from the factory may still report an open transaction. Rolling it
                // back first lets beginTransaction start from an inactive connection.
                if(connection.isActive()) { // will be set active in beginTransaction
                  rollbackTransaction(connection, true);
                }
                beginTransaction(connection,
                                 _primaryConnection.getTransactionId(),
                                 _connectionInfo[0].getCoordinatorName(),
                                 _checkpointCount);
                // Registering the connection here puts it into the participant scan in commit and
                // into rollbackConnections, the same as secondaries that were begun in begin.
                _connectionMap.put(dinfo, connection);
                _connections = (Connection[])addToArray(
                    new Connection[_connections.length+1], _connections,
                    connection);
            }
        }
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "connect");
        }
    }

    /**
     * Disconnect from the datastore specified by the supplied DatastoreInfo
     * object. The datastore will no longer be involved in future transactions
     * coordinated by this coordinator. This operation must be performed when
     * there is no active transaction.
     *
     * @param info The DatastoreInfo object which describes the datastore
     *              to disconnect.
     * @throws DatastoreException If there is an active transaction.
     */
    public ConnectionInfo disconnect(DatastoreInfo info) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "disconnect", info);
        }
        // Only TX_INACTIVE passes, so a transaction that is committing or rolling back is rejected
        // just like an active one.
        if (_status != TX_INACTIVE) {
          throw PackageHelper.logException(LOGNAME, "connect",
              new DatastoreException("TRANSACTION_ACTIVE"));
        }

        // The new array is always one slot shorter. removeFromArray compares by reference, not by
        // equals, so the stored instance equal to info is looked up first.
        ConnectionInfo cinfo =
            (ConnectionInfo)_connectionInfoMap.remove(info);
        // A null result means info was not a secondary datastore; in that case neither array is
        // changed.
        if (cinfo != null) {
            // Index 0 is skipped because the primary cannot be in the map, so a successful remove
            // means a match lies at index 1 or later.
            for (int i = 1; i < datastoreInfo.length; i++) {
                if (info.equals(datastoreInfo[i])) {
                    info = datastoreInfo[i];
                    break;
                }
            }
            datastoreInfo = (DatastoreInfo[])removeFromArray(
                new DatastoreInfo[datastoreInfo.length-1], datastoreInfo, info);
            // cinfo is the instance stored in the map, and that same instance was added to
            // _connectionInfo, so the by-reference removal finds it directly.
            _connectionInfo = (ConnectionInfo[])removeFromArray(
                new ConnectionInfo[_connectionInfo.length-1], _connectionInfo,
                cinfo);
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "disconnect", cinfo);
        }
        // Returns null when info is the primary or not a known secondary. In that case nothing is
        // removed.
        return cinfo;
    }

    /**
     * Get the Connection for the specified Datastore.
     *
     * @param info The DatastoreInfo object identifying the datastore
     * @return A Connection associated with the datstore, or null if there
     *         is no such Connection.
     */
    public Connection getConnection(DatastoreInfo info) {

        // The primary yields _primaryConnection, which is null outside a transaction. A secondary
        // yields only a connection whose begin succeeded in the current transaction, so a
        // configured but failed or not yet begun secondary gives null.
        Connection connection = (_primaryDatastoreInfo.equals(info) ?
                _primaryConnection : (Connection) _connectionMap.get(info));
        
        return connection;
    }

    /**
     * Return the connection to the primary datastore. This method must be
     * used to get access to the underlying Connection for a specific datastore
     * if the datastore is the primary (first) datastore that was specified
     * at startup.
     *
     * @return The Connection to the primary datastore or null if there
     *         is no such Connection.
     */
    public Connection getPrimaryConnection() {
        return _primaryConnection;
    }
    
    /**
     * Return an array of Connections which represent the current live
     * connections. This method must be used to get access to the underlying
     * Connections if they are NOT associated with the primary datastore.
     *
     * @return An array containing the Connections to connected datastores.
     */
    public Connection[] getAllConnections() {
        // Hands back the internal array itself, not a copy. After begin it lists the primary first
        // and then each secondary in the order its begin reply was checked.
        return _connections == null ? EMPTY_CONNECTION_ARRAY : _connections;
    }

    /**
     * Get a non participating Connection for the specified Datastore to
     * be used to allocate datastore Identifers. This Connection IS NOT part
     * of the current transaction but which needs to be so that Loids can
     * be allocated within the transaction space.
     *
     * @param info The ConnectionInfo object identifying the datastore
     * @return A Connection associated with the datstore, or null if there
     *         is no such Connection.
     */
    Connection getNonTransactionalConnection(ConnectionInfo info) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "getNonTransactionalConnection", info);
        }
        
        // The connection is not added to _connectionMap or _connections, so commit and rollback do
        // not touch it. The caller must hand it to releaseNonTransactionalConnection to end its
        // transaction and return it to the factory.
        Connection connection = _factory.allocateConnection(info);
        connection.setDatastoreManager(datastoreManager); 
        // A connection that already reports an active transaction is returned as is. Otherwise a
        // transaction is begun with a fresh LOID as its id, checkpoint 0, and the clear flag set.
        if (!connection.isActive()) {
          // begin a non-participating transaction so that the returned
          // Connection is available in the transaction scope
          beginTransaction(connection, connection.getNewLoid(_statistics), 0, true);
        }

        if (LOGGING) {
          LOGGER.exiting(LOGNAME, "getNonTransactionalConnection", connection);
        }
        return connection;
    }

    /**
     * Release a Connection obtained through a call to 
     * getNonTransactionalConnection.
     * 
     * @param connection A Connection that was obtained with a call to
     * getNonTransactionalConnection
     * @see getNonTransactionalConnection
     */
    void releaseNonTransactionalConnection(Connection connection) {
      if (LOGGING) {
        LOGGER.entering(LOGNAME, "releaseNonTransactionalConnection", connection);
      }
       // Ends the transaction opened by getNonTransactionalConnection. A failing rollback
       // propagates its DatastoreException before the release call below is reached, although
       // rollbackTransaction still marks the connection inactive.
       if (connection.isActive()) {
         // rollback this dummy transaction 
         rollbackTransaction(connection, true);
       }
         
       _factory.releaseConnection(connection);
       
       if (LOGGING) {
           LOGGER.exiting(LOGNAME, "releaseNonTransactionalConnection");
       }
    }

    /**
     * Begin a new transaction on the primary connection only.
     */
    public void beginForced() {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "beginForced");
        }

        // Works on the existing _primaryConnection only, so a primary connection must already be
        // held from an earlier begin. Secondaries, _connections and recovery are left untouched,
        // and the clear flag is false here, unlike in begin.
        long loid = _primaryConnection.getNewLoid(_statistics);
        beginTransaction(_primaryConnection, loid, _checkpointCount, false);
        _status = TX_ACTIVE;

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "beginForced");
        }
    }

    /**
     * Begin a new transaction on all connected datastores.
     */
    public void begin() {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "begin");
        }

        // _connections restarts with a single slot so the primary is at index 0 and secondaries
        // are appended as they succeed.
        _connections = new Connection[1];
        _primaryConnection = _factory.allocateConnection(_connectionInfo[0]);
        _primaryConnection.setDatastoreManager(datastoreManager);
        // Keeps the connection's session name in line with the configured one. A configured null
        // only clears the local copy. A different non-null name is sent to the datastore first,
        // and modifySessionName throws on failure, so the local copy changes only after the
        // datastore accepts it.
        String sessionName = _connectionInfo[0].getSessionName();

        if (sessionName == null) {
            // drop session name if necessary
            if (_primaryConnection.getConnectionInfo().getSessionName() != null) {
                _primaryConnection.getConnectionInfo().setSessionName(null);
            }
        } else if (!sessionName.equals(_primaryConnection.getConnectionInfo().getSessionName())) {
            // set session name
            modifySessionName(_primaryConnection, sessionName);
            _primaryConnection.getConnectionInfo().setSessionName(sessionName);
        }
        if (LOGGING) {
            LOGGER.log(Level.FINE,
                "Begining transaction on primary connection [{0}]",
                _primaryConnection);
        }
        _connections[0] = _primaryConnection;
        // An already active primary skips both the begin request and recovery, and only _status is
        // set, at the else branch.
        if (!_primaryConnection.isActive()) { // will be set active in beginTransaction
            // Uses a fresh LOID from the primary as the transaction id that every secondary will
            // also carry. The returned bits report whether pending transactions need recovery over
            // channel 0, channel 1 or both.
            int recovery = beginTransaction(_primaryConnection,
                                            _primaryConnection.getNewLoid(_statistics),
                                            _checkpointCount,
                                            true);
            // _status is already TX_ACTIVE when recovery runs, so an exception from recovery
            // leaves the coordinator active with the primary's transaction begun.
            _status = TX_ACTIVE;
            if(recovery != NO_RECOVERY_NEEDED) {
                if (LOGGING) {
                    LOGGER.log(Level.FINE,
                               "Resolving pending transactions using connection [{0}]",
                               _primaryConnection);
                }
                // Recovery talks to datastores through raw RPCs that throw IOException. This wraps
                // it in a DatastoreException named after the primary.
                try {
                    resolvePendingTransactions(_primaryConnection,
                                               _primaryConnection.getConnectionInfo(),
                                               recovery);
                }
                catch (IOException e) {
                    throw PackageHelper.logException(LOGNAME, "begin",
                        new DatastoreException(e, _connectionInfo[0].getName()));
                }
            }
        } else {
          _status = TX_ACTIVE;  
        }

        // begin a transaction on each of the lazily connected datastores
        if(!_connectionInfoMap.isEmpty()) {
            // Index i of requests maps to _connectionInfo[i+1] because index 0 is the primary. For
            // example, with two secondaries the requests use infos 1 and 2.
            IRequest[] requests = new IRequest[_connectionInfoMap.size()];

            for (int i = 0; i < requests.length; i++) {
                ConnectionInfo info = _connectionInfo[i+1];
                Connection connection = _factory.allocateConnection(info);
                connection.setDatastoreManager(datastoreManager);
                sessionName = info.getSessionName();
                if (sessionName == null) {
                    // drop session name if necessary
                    if (connection.getConnectionInfo().getSessionName() != null) {
                        connection.getConnectionInfo().setSessionName(null);
                    }
                } else if (!(sessionName.equals(connection.getConnectionInfo().getSessionName()))) {
                    // set session name
                    modifySessionName(connection, sessionName);
                    connection.getConnectionInfo().setSessionName(sessionName);
                }

                if (LOGGING) {
                    LOGGER.log(Level.FINE,
                        "Begining transaction on participating connection [{0}]",
                        connection);
                }
                if (connection.isActive()) { // will be set active below
                  rollbackTransaction(connection, true);
                }
                // Only builds the request, with no round trip yet. Each request carries the
                // primary's transaction id and the primary's coordinator name, so all secondaries
                // join the primary's transaction, and the requests are sent together below.
                requests[i] =
                  connection.getTxnBeginRequest(
                    getTxName(info.getUserName(true)),
                    _connectionInfo[0].getCoordinatorName(),
                    false, _checkpointCount, 0, null,
                    _primaryConnection.getTransactionId(), _statistics
                  );
            }
            // The boolean from send is not used. Each request's error code, exception and schema
            // version are examined one by one below.
            send(requests);

            List exceptions = new ArrayList();
            // Each reply is checked in this order: a datastore error code, then a transport
            // exception, then the schema version. Only a reply that passes all three marks its
            // connection active and registers it. Failures are collected so that every secondary
            // is examined before anything is thrown.
            for (int i = 0; i < requests.length; i++) {
                // The request owner is the Connection that built the request, which ties each
                // reply back to its datastore whatever order the replies arrived in.
                Connection connection = (Connection)requests[i]
                    .getRequestOwner();
                if (requests[i].getError() != 0) {
                    exceptions.add(new DatastoreException(requests[i].getError(),
                        requests[i].getRpcClassName(), connection
                        .getConnectionInfo().getName(), connection
                        .getDatastoreInfo(), requests[i].getErrorStack()));
                } else if (requests[i].getException() != null) {
                    exceptions.add(new DatastoreException(requests[i].getException(),
                        connection.getConnectionInfo().getName()));
                } else if (!connection.getSchemaVersionHolder().validate(requests[i].getSchemaVersion())) {
                    // On a schema mismatch the connection goes back to the factory before the
                    // failure is recorded, and it is not registered.
                    _factory.releaseConnection(connection);
                    exceptions.add(new DatastoreException("SCHEMA_MODIFICATION_DETECTED", connection.getDatastoreInfo()));
                }
                else {
                    connection.setActive(_primaryConnection.getTransactionId(),
                                         _checkpointCount);
                    _connectionMap.put(connection.getDatastoreInfo(), connection);
                    _connections = (Connection [])addToArray(
                        new Connection[_connections.length + 1],
                        _connections, connection);
                }
            }
            // Secondaries that succeeded stay in _connectionMap even when others failed, so a
            // later rollback still reaches them through rollbackConnections.
            PackageHelper.throwIfNestedExceptions(LOGNAME, "begin", exceptions);
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "begin");
        }
    }

    /**
     * Commit the transaction. A 2PC commit will be performed, if necessary.
     *
     * @throws DatastoreException If the commit fails. If the commit failed
     *                            to complete on phase 1, a rollback can
     *                            can be performed. If the commit failed
     *                            on phase 2, a rollback should not be
     *                            performed.
     */
    public void commit(TransactionCallbacks callbacks) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "commit");
        }

        // Only secondaries flagged as participants take part in two-phase commit. The others
        // remain in _connectionMap and are rolled back by rollbackConnections after the commit.
        List participants = new ArrayList();

        for (Iterator iter = _connectionMap.values().iterator(); iter.hasNext();) {
            Connection connection = (Connection)iter.next();
            if (connection.isParticipant()) {
                participants.add(connection);
            }
        }
        // Single-phase path. On a DatastoreException _status returns to TX_ACTIVE and the
        // exception propagates past the cleanup below, so the primary is kept and isCommitValid
        // and isRollbackValid still allow a retry or a rollback.
        if (participants.isEmpty()) {
            if (LOGGING) {
                LOGGER.log(Level.FINE,
                    "Committing on primary connection [{0}] only",
                    _primaryConnection);
            }
            try {
                _status = TX_COMMITTING;
                // Callbacks receive null for the connection array on this path, because no
                // secondary takes part.
                if (callbacks != null) callbacks.beforeCommit(_primaryConnection, null);
                commitTransaction(_primaryConnection, true);
                if (callbacks != null) callbacks.afterCommit(_primaryConnection, null);
                _status = TX_INACTIVE;
            } catch (DatastoreException e) {
                _status = TX_ACTIVE;
                throw e;
            }
        } else {
            // The snapshot is taken before commitPhase2 removes participants from _connectionMap,
            // so both phases and every callback see the same array.
            Connection[] connections = (Connection[]) participants
                    .toArray(new Connection[participants.size()]);

            if (LOGGING) {
                LOGGER
                    .log(
                        Level.FINE,
                        "Committing transactions on primary connection [{0}] and [{1}] participant connections",
                        new Object[] { _primaryConnection,
                                new Integer(connections.length) });
            }
            // commit 2PC
            commitPhase1(connections, callbacks);
            // Runs only if commitPhase1 returned normally. commitPhase2 throws only when the
            // primary's phase 2 commit fails; failures in the participants' phase 2 or in the done
            // log are handled inside it, and control continues to the cleanup below.
            commitPhase2(connections, callbacks);
        }

        // roll back any connections still left in the transaction
        rollbackConnections();

        // The null check covers phase 2 failure paths that have already invalidated and cleared
        // the primary. _status is not set here; the single-phase branch or commitPhase2 has
        // already set it.
        if (_primaryConnection != null) {
            _primaryConnection.setInactive();
            _factory.releaseConnection(_primaryConnection);
            _primaryConnection = null;
            _connections = null;
        }
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "commit");
        }
    }

    /**
     * Rollback any changes made to the Datastore since the current
     * transaction was started.
     */
    public void rollback(TransactionCallbacks callbacks) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "rollback");
        }
        boolean phase2CommitFailure = false;
        // Entered while still TX_COMMITTING, the primary is invalidated rather than sent a
        // rollback request.
        if (_status == TX_COMMITTING) {
          phase2CommitFailure = true;
        }
        _status = TX_ROLLING_BACK;

        Connection[] connections = null;
        // The array is built before rollbackConnections clears the map, so afterRollback sees the
        // same secondaries as beforeRollback. With no callbacks, or no registered secondaries, it
        // stays null.
        if (callbacks != null) {
            if (!_connectionMap.isEmpty()) {
                    connections = (Connection[]) _connectionMap.values()
                            .toArray(new Connection[_connectionMap.size()]);
            }
            callbacks.beforeRollback(_primaryConnection, connections);
        }
        // Secondaries are rolled back before the primary, and rollbackConnections releases or
        // invalidates each of them and empties _connectionMap.
        rollbackConnections();

        // A primary whose rollback fails is invalidated instead of released. The finally block
        // runs afterRollback and resets _status, _primaryConnection and _connections whether or
        // not the rollback succeeded.
        try {
            if (phase2CommitFailure) {
              _factory.invalidateConnection(_primaryConnection);
            }
            else {
              if (LOGGING) {
                  LOGGER.log(Level.FINE,
                      "Rolling back transaction on primary connection [{0}]",
                      _primaryConnection);
              }
              rollbackTransaction(_primaryConnection, true);
              _factory.releaseConnection(_primaryConnection);
            }
        }
        catch (DatastoreException e) {
            if (LOGGING) {
                LOGGER.log(Level.SEVERE,
                    "Failed to rollback transaction on connection [{0}]",
                    _primaryConnection);
            }
            _factory.invalidateConnection(_primaryConnection);
        }
        finally {
            if (callbacks != null) callbacks.afterRollback(_primaryConnection, connections);
            _status = TX_INACTIVE;
            _primaryConnection = null;
            _connections = null;
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "rollback");
        }
    }

    /*
     * Sends all requests and waits for their replies. With an executor
     * the first request runs on the calling thread and the others on
     * the executor.
     */
    public boolean send(IRequest[] requests){
      // With an executor, request 0 runs on the calling thread while requests 1 and up run on the
      // executor, and every task is waited on before the method returns or throws. For example,
      // three requests give tasks[1] and tasks[2] on the executor and requests[0] here. Only the
      // first exception is kept, and success is the AND of the Booleans returned by each call.
      boolean success = true;
      if (LOGGING) { 
        LOGGER.entering(LOGNAME, "send", new Integer(requests.length));
      }

      if(executor != null ) {
        DatastoreException collectedExc = null;
        // tasks[0] stays null because request 0 is never wrapped; both loops start at 1 to match.
        FutureTask [] tasks = new FutureTask[requests.length];
        for(int i=1; i < requests.length; i++) {
          tasks[i] = new FutureTask(requests[i]);
        }

        for (int i = 1; i < requests.length; i++) {
            executor.execute(tasks[i]);   
        }

        // run the first request on the calling thread
        try {
          success = ((Boolean) requests[0].call()).booleanValue();
        }catch (Exception exc) {
          collectedExc = new DatastoreException("exception during call()", exc);
        }

        // Each get blocks until its task ends. Waiting for all of them, even after a failure,
        // means no request is still running when the collected exception is thrown.
        for(int i=1; i < requests.length;  i++) {
          try {
            success &= ((Boolean)tasks[i].get()).booleanValue();
          } catch(InterruptedException iexc) {
            if(collectedExc == null) {
              collectedExc = new DatastoreException("exception while getting retval", iexc);
            }
          } catch(ExecutionException exc) {
            if(collectedExc == null) {
              // The cause is unwrapped so the DatastoreException carries the request's own failure
              // rather than the executor's wrapper.
              collectedExc = new DatastoreException("exception while getting retval", exc.getCause());
            }
          }
        }

        if(collectedExc != null) {
          throw collectedExc;
        }
        
      } else {
        // Sends every request before reading any reply, so the datastores work on their requests
        // at the same time while this thread waits.
        for (int i = 0; i < requests.length; i++) {
          IRequest request = requests[i];
          if (request != null) {
            try {
              request.send();
            } catch (IOException e) {
              if (LOGGING) {
                LOGGER.log(
                    Level.FINEST,
                    "I/O exception occured during blocking send for [{0}]",
                    request.getRequestOwner());
              }
              success = false;
            }
          }
        }

        for (int i = 0; i < requests.length; i++) {
          IRequest request = requests[i];
          // A request with a recorded exception is not read back. A nonzero receive result or an
          // IOException turns success to false without stopping the loop.
          if (request.getException() == null) {
            try {
              if (request.receive() != 0) {
                success = false;
              }
            } catch (IOException e) {
              if (LOGGING) {
                LOGGER.log(
                    Level.FINEST,
                    "I/O exception occured during blocking receive for [{0}]",
                    request.getRequestOwner());
              }
              success = false;
            }
          }
        }
      }

      if(LOGGING) {
        LOGGER.exiting(LOGNAME, "send", new Boolean(success));
      }
      // True only when every request succeeded. In executor mode a collected exception is thrown
      // instead of returning.
      return success;
    }
    
    /**
     * Return true if the Coordinator coordinates any datastores besides
     * the primary one.
     *  
     * @return true if there is more than one Database configured in the 
     * ConnectionInfo otherwise false.
     */
    public boolean isDistributed() {
      // Reflects configured secondaries, not open connections, so it can be true outside any
      // transaction.
      if(_connectionInfoMap.size() > 0) {
        return true;
      } else {
        return false;
      }
    }
    
    /**
     * Returns <code>true</code> if an active transaction exists
     *
     * @return <code>true</code> if an active transaction exists
     */
    public boolean isActive() {
        // Also true while committing or rolling back, since only TX_INACTIVE counts as inactive.
        if (_status != TX_INACTIVE) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isRollbackValid() {
        // TX_COMMITTING is included so that a commit that did not finish can be rolled back.
        // TX_ROLLING_BACK is excluded, which prevents a rollback from starting inside another.
        if ((_status == TX_ACTIVE) || (_status == TX_COMMITTING)) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isCommitValid() {
        // Only TX_ACTIVE allows a commit, so a commit already under way cannot be started a second
        // time.
        if (_status == TX_ACTIVE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Return the Datastore represented by the primary connection
     *
     * @return The Datastore represented by the primary connection
     */
    public DatastoreInfo getPrimaryDatastoreInfo() {
        return _primaryDatastoreInfo;
    }

    /**
     * Return the Datastores that may be involved in the current 
     * transaction.
     *
     * @return The Datastore that may be involved in the current transaction
     */
    public DatastoreInfo[] getCoordinatedDatastoreInfo() {
        // Returns a new array without index 0, that is without the primary. For example,
        // datastoreInfo of length 3 gives a copy of entries 1 and 2. getAllDatastoreInfo instead
        // returns the internal array.
        DatastoreInfo[] ds = new DatastoreInfo[datastoreInfo.length - 1];
        System
            .arraycopy(datastoreInfo, 1, ds, 0, datastoreInfo.length - 1);
        return ds;
    }
    
    /**
     * Return all Datastores
     *
     * @return All Datastores that are currently connected or may be connectable
     * in the context of the current transaction.
     */
    public DatastoreInfo[] getAllDatastoreInfo() {
        return datastoreInfo;
    }

    /**
     * Return the ConnectionInfo object for the specified datastore.
     *
     * @param id The DatastoreInfo object which identies the datastore.
     * @return The ConnectionInfo object for the datastore.
     */
    public ConnectionInfo getConnectionInfo(DatastoreInfo id) {
        // The primary maps to _connectionInfo[0], a known secondary to its map entry, and any
        // other datastore to null.
        ConnectionInfo info = _primaryDatastoreInfo.equals(id) ? _connectionInfo[0] : (ConnectionInfo)_connectionInfoMap.get(id);
        return info;
    }

    /**
     * Return all of the ConnectionInfo objects for the coordinated datastores.
     *
     * @return An array containing the ConnectionInfo objects.
     */
    public ConnectionInfo[] getAllConnectionInfo() {
        return _connectionInfo;
    }

    /**
     * Return <code>true</code> if the datastore is connected.
     *
     * @param id The DatastoreInfo object which identies the datastore.
     * @return <code>true</code> if the datastore is connected
     */
    public boolean isConnected(DatastoreInfo id) {
        // Checks configuration only, so it is true for the primary even before begin has opened a
        // connection.
        return (_primaryDatastoreInfo.equals(id) || _connectionInfoMap.containsKey(id)) ? true : false;
    }

    public ConnectionFactory getConnectionFactory() {
        return _factory;
    }

    public long getTransactionId() {
        // Returns 0 when no primary connection is held, that is before begin and after commit or
        // rollback.
        return _primaryConnection != null ? _primaryConnection
                .getTransactionId() : 0;
    }

    /**
     * Variant used for the primary and for non-transactional connections. It sends a begin-log
     * request, checks the schema version before the datastore error, marks the connection active
     * only after both pass, and returns the recovery bits from the reply, 0 when none. On a schema
     * mismatch the connection is released to the factory before the exception is thrown.
     */
    private int beginTransaction(Connection connection, long id, 
                                 int checkpoint,boolean clearORepObj) {
      if (LOGGING) {
          LOGGER.entering(
              LOGNAME, "beginTransaction(connection, id, checkpoint)", 
               new Object[] {connection.getConnectionInfo(), PackageHelper.asString(id), new Integer(checkpoint) });
      }
      int recovery = 0;

      try {
        IRequest request =
        connection.getTxnBeginLogRequest(
          getTxName(connection.getConnectionInfo().getUserName(true)),
          connection.getConnectionInfo().getCoordinatorName(),
          false, checkpoint,0, null, 
          id, clearORepObj, _statistics);
        request.execute();
        if (!connection.getSchemaVersionHolder().validate(request.getSchemaVersion())) {
                _factory.releaseConnection(connection);
                throw new DatastoreException("SCHEMA_MODIFICATION_DETECTED", connection.getDatastoreInfo());
            }
        PackageHelper.throwIfDatastoreError(LOGNAME, "beginTransaction", request,
            connection.getConnectionInfo(), connection.getDatastoreInfo());
        connection.setActive(id, checkpoint);
        recovery = request.isRecoveryPending();
      } catch (IOException e) {
          throw PackageHelper.logException(LOGNAME, "begin", new DatastoreException(
              e,
              connection.getConnectionInfo().getName()));
      }

      if (LOGGING) {
        LOGGER.exiting(LOGNAME, "beginTransaction", new Integer(recovery));
      }
      return recovery;
   }

    /**
     * Variant used by connect to add a datastore to a transaction already under way. It takes the
     * coordinator name from the caller and sends a plain begin request, so no recovery bits are
     * returned. Its checks and failure handling match the other overload.
     */
    private void beginTransaction(Connection connection, long id,
                                  String coordinator, int checkpoint) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME,
                "beginTransaction(connection, id, coordinator, checkpoint)",
                new Object[] { connection.getConnectionInfo(),
                        PackageHelper.asString(id),
                        coordinator,
                        new Integer(checkpoint) });
        }

        try {
            IRequest request =
                connection.getTxnBeginRequest(
                    getTxName(
                        connection.getConnectionInfo().getUserName(true)),
                    coordinator, false, checkpoint, 0, null, id,
                    _statistics);
            request.execute();
            if (!connection.getSchemaVersionHolder().validate(request.getSchemaVersion())) {
                _factory.releaseConnection(connection);
                throw new DatastoreException("SCHEMA_MODIFICATION_DETECTED", connection.getDatastoreInfo());
            }
            PackageHelper.throwIfDatastoreError(
                LOGNAME,
                "beginTransaction",
                request,
                connection.getConnectionInfo(),
                connection.getDatastoreInfo());
            connection.setActive(id, checkpoint);
        } catch (IOException e) {
            throw PackageHelper.logException(LOGNAME, "begin",
                new DatastoreException(e,
                    connection.getConnectionInfo().getName()));
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "beginTransaction");
        }
    }

    /**
     * A name set through setTxName overrides the per-user default for every begin request, and a
     * null restores the default.
     */
    private String getTxName(String defaultName) {
        if(txName != null) {
          return txName;
        } 
        return defaultName;
    }

    /**
     * Commits only the primary. _status, callbacks, secondaries and the release of the connection
     * are left to the caller, pairing it with beginForced.
     */
    public void commitForced() {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "commitForced");
        }

        commitTransaction(_primaryConnection, true);

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "commitForced");
        }
    }

    /**
     * reserveLoid runs before the commit request. The connection is marked inactive only after the
     * commit succeeds, so a failed commit leaves it active for a later rollback.
     */
    private void commitTransaction(Connection connection, boolean primary) {
        if (LOGGING) {
            LOGGER.entering(Connection.class.getName(), "commitTransaction",
                connection);
        }

        try {
            connection.reserveLoid(_statistics);
            IRequest request = connection.getTxnCommitRequest(connection
                .getTransactionId(), connection.getCheckpointCount(), primary,
                _statistics);
            request.execute();
            PackageHelper.throwIfDatastoreError(LOGNAME, "commitTransaction", request,
                connection.getConnectionInfo(), connection.getDatastoreInfo());
            connection.setInactive();
        } catch (IOException e) {
            throw PackageHelper.logException(LOGNAME, "commitTransaction",
                new DatastoreException(e, connection.getConnectionInfo()
                    .getName()));
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "commitTransaction");
        }
    }

    /**
     * Unlike commitTransaction, this marks the connection inactive in finally, so the connection
     * is inactive even when the rollback request fails.
     */
    private void rollbackTransaction(Connection connection, boolean primary) {
        if (LOGGING) {
            LOGGER.entering(Connection.class.getName(),
                "rollbackTransaction", connection);
        }

        try {
            connection.reserveLoid(_statistics);
            IRequest request = connection.getTxnRollbackRequest(connection
                .getTransactionId(), primary, _statistics);
            request.execute();
            PackageHelper.throwIfDatastoreError(LOGNAME, "rollbackTransaction", request,
                connection.getConnectionInfo(), connection.getDatastoreInfo());
        } catch (IOException e) {
            throw PackageHelper.logException(LOGNAME, "rollbackTransaction",
                new DatastoreException(e, connection.getConnectionInfo()
                    .getName()));
        } finally {
            connection.setInactive();
        }

        if (LOGGING) {
            LOGGER.exiting(Connection.class.getName(), "rollbackTransaction");
        }
    }

    /**
     * Order of steps: _status becomes TX_COMMITTING, then beforeCommit, the commit log on the
     * primary naming the participants, afterCommitLog, phase 1 sent to all participants together,
     * and afterPhase1Commit. Any DatastoreException resets _status to TX_ACTIVE so isRollbackValid
     * allows a rollback. It is then rethrown nested with 1, where commitPhase2 uses 2.
     */
    private void commitPhase1(Connection[] connections,
                              TransactionCallbacks callbacks) {
        try {
            if (LOGGING) {
                LOGGER.entering(LOGNAME, "commitPhase1");
            }
            _status = TX_COMMITTING;
            if (callbacks != null) callbacks.beforeCommit(_primaryConnection, connections);                

            if (LOGGING) {
                LOGGER.log(Level.FINE,
                    "Sending commit log on primary connection [{0}]",
                    _primaryConnection);
            }

            // As in commitTransaction, a LOID is reserved on the primary before its commit-log
            // request is built.
            _primaryConnection.reserveLoid(_statistics);
            try {
                IRequest request = _primaryConnection.getTxnCommitLogRequest(
                    _primaryConnection.getTransactionId(),
                    getParticipants(), _statistics);
                int error = request.execute();
                if (error != 0) {
                    _status = TX_ACTIVE;
                    PackageHelper.throwIfDatastoreError(LOGNAME, "commitPhase1",
                        request, _connectionInfo[0], _primaryDatastoreInfo);
                }
            } catch (IOException e) {
                _status = TX_ACTIVE;
                throw PackageHelper.logException(LOGNAME, "commitPhase1",
                    new DatastoreException(e, _connectionInfo[0].getName()));
            }

            if (callbacks != null) {
                    callbacks.afterCommitLog(_primaryConnection, connections);
            }

            // send the phase 1 commits to all participants together
            IRequest[] requests = new IRequest[connections.length];
            for (int i = 0; i < connections.length; i++) {
                connections[i].reserveLoid(_statistics);
                if (LOGGING) {
                    LOGGER.log(Level.FINE, "Sending phase 1 commit on connection [{0}]",
                        connections[i]);
                }
                requests[i] = connections[i].getTxnCommit1Request(_primaryConnection
                                   .getTransactionId(), _statistics);
            }
            // send returns false when any request failed. throwIfExceptions then builds the nested
            // exception from every request that carries an error code or exception.
            if (!send(requests)) {
                _status = TX_ACTIVE;
                throwIfExceptions("commitPhase1", requests);
            }
            if (callbacks != null) {
                    callbacks.afterPhase1Commit(_primaryConnection, connections);
            }
            if (LOGGING) {
                LOGGER.log(Level.FINE, "Phase 1 commits done");
            }

            if (LOGGING) {
                LOGGER.exiting(LOGNAME, "commitPhase1");
            }
            return;
       } catch (DatastoreException e) {
           _status = TX_ACTIVE;
           throw PackageHelper.logException(LOGNAME, "commitPhase1",
               new DatastoreException(
                      new DatastoreException[] {e}, 1));
       }
    }

    /**
     * Three stages with their own failure handling: phase 2 on the primary, phase 2 on the
     * participants, then the done log on the primary. Only a failure in the first stage is thrown
     * to the caller, after every connection has been invalidated and _status set to TX_INACTIVE,
     * so no rollback is valid afterwards.
     */
    private void commitPhase2(Connection[] connections,
                              TransactionCallbacks callbacks) {
      boolean suppressDoneLogEntry;
        try {
            if (LOGGING) {
                LOGGER.entering(LOGNAME, "commitPhase2");
            }

            if (LOGGING) {
                LOGGER.log(Level.FINE,
                    "Sending phase 2 commit to primary connection [{0}]",
                    _primaryConnection);
            }

            try {
              suppressDoneLogEntry = false;
              // Records the primary's status before the request. A change from IN_SYNC to any
              // greater value during execute sets suppressDoneLogEntry, and the done log in the
              // third stage is then skipped.
              int stateBefore = _primaryConnection.getStatus(); 
              IRequest request = _primaryConnection.getTxnCommitRequest(
                        _primaryConnection.getTransactionId(), _checkpointCount,
                        true, _statistics);
              int error = request.execute();
              if(stateBefore == IRequestOwnerConstants.IN_SYNC &&
                _primaryConnection.getStatus() > IRequestOwnerConstants.IN_SYNC) {
                suppressDoneLogEntry = true;
              }
              if (error != 0) {
                  _status = TX_ACTIVE;
                  PackageHelper.throwIfDatastoreError(LOGNAME, "commitPhase2",
                      request, _connectionInfo[0], _primaryDatastoreInfo);
              }
            } catch (IOException e) {
                _status = TX_ACTIVE;
                throw PackageHelper.logException(LOGNAME, "begin",
                    new DatastoreException(e, _connectionInfo[0].getName()));
            }
       } catch (DatastoreException e) {

          if(LOGGING) {
            LOGGER.log(Level.FINE, "Phase 2 coordinator pahse2 commit error begin");
          }
          
          // Removing each participant from _connectionMap keeps a later rollbackConnections from
          // sending requests over connections that have been invalidated.
          for (int i = 0; i < connections.length; i++) {
            connections[i].setInactive();
            _connectionMap.remove(connections[i].getDatastoreInfo());
            _factory.invalidateConnection(connections[i]);
          }
          _primaryConnection.setInactive();
          _factory.invalidateConnection(_primaryConnection);
          _primaryConnection = null;
          _connections = null;
          // TX_INACTIVE makes isRollbackValid false, so a caller cannot follow this failure with a
          // rollback.
          _status = TX_INACTIVE;

          if(LOGGING) {
            LOGGER.log(Level.FINE, "Phase 2 coordinator pahse2 commit error end");
          }
          
          throw PackageHelper.logException(LOGNAME, "commitPhase2",
              new DatastoreException(
                     new DatastoreException[] {e}, 2));
      }

      try {
            // send the phase 2 commits to the participating connections
            IRequest[] requests = new IRequest[connections.length];
            for (int i = 0; i < requests.length; i++) {
                if (LOGGING) {
                    LOGGER.log(Level.FINE,
                        "Sending phase 2 commit on connection [{0}]",
                        connections[i]);
                }
                requests[i] = connections[i].getTxnCommitRequest(
                                 _primaryConnection.getTransactionId(), 
                                 _checkpointCount, false, _statistics);
            }
            // As in begin, the boolean is not used and each reply is examined below.
            send(requests);

            if (callbacks != null) {
                    // Runs before the replies are examined, so it is called even when some
                    // participants failed phase 2.
                    callbacks.afterPhase2Commit(_primaryConnection, connections);
            }

            List exceptions = new ArrayList();
            for (int i = 0; i < requests.length; i++) {
                Connection connection = (Connection)requests[i]
                    .getRequestOwner();
                // Every participant is marked inactive and removed from _connectionMap, whether
                // its phase 2 failed or not. Failed ones are invalidated and successful ones
                // released, which leaves only non-participants for commit's rollbackConnections.
                if (requests[i].getError() != 0
                        || requests[i].getException() != null) {
                    if (requests[i].getError() != 0) {
                        exceptions.add(
                            new DatastoreException(requests[i].getError(),
                                requests[i].getRpcClassName(),
                                connection.getConnectionInfo().getName(),
                                connection.getDatastoreInfo(),
                                requests[i].getErrorStack()));
                    } else if (requests[i].getException() != null) {
                        exceptions.add(
                            new DatastoreException(
                                requests[i].getException(),
                                connection.getConnectionInfo().getName()));
                    }

                    connection.setInactive();
                    _connectionMap.remove(connection.getDatastoreInfo());
                    _factory.invalidateConnection(connection);
                } else {
                    connection.setInactive();
                    _connectionMap.remove(connection.getDatastoreInfo());
                    _factory.releaseConnection(connection);
                }
            }
            if (exceptions.size() > 0) {
                // This call sits inside the try, so its exception is caught just below. There
                // _status becomes TX_INACTIVE and the method returns, skipping the done log and
                // afterCommit, and the caller sees no exception.
                PackageHelper.throwIfNestedExceptions(LOGNAME, "commitPhase2",
                    exceptions);
            }
        } catch (DatastoreException e) {
          if(LOGGING) {
            LOGGER.log(Level.FINE, "Phase 2 participants phase2 commit error begin");
          }
          _status = TX_INACTIVE;
          if(LOGGING) {
            LOGGER.log(Level.FINE, "Phase 2 participants phase2 commit error end");
          }
          return;
        }         

        try {
            // The done log is written only when phase 2 on the primary did not move its status
            // past IN_SYNC.
            if (!suppressDoneLogEntry) {
              if (LOGGING) {
                  LOGGER
                          .log(
                                  Level.INFO,
                                  "Sending commit done log to primary datastore [{0}]",
                                  _primaryConnection.getDatastoreInfo());
                          
              }
              IRequest request = _primaryConnection
                  .getTxnDoneLogRequest(_primaryConnection.getTransactionId(),
                          _checkpointCount, _statistics);
              try {
                  int error = request.execute();
                  if (error != 0) {
                      // If throwIfDatastoreError throws, the outer catch below replaces this
                      // TX_ACTIVE with TX_INACTIVE.
                      _status = TX_ACTIVE;
                      PackageHelper.throwIfDatastoreError(LOGNAME,
                              "commitPhase2", request, _connectionInfo[0],
                              _primaryDatastoreInfo);
                  }
                  if (callbacks != null) {
                          callbacks.afterCommitDoneLog(_primaryConnection, connections);
                  }
              } catch (IOException e) {
                  _status = TX_ACTIVE;
                  throw PackageHelper.logException(LOGNAME, "commitPhase2",
                      new DatastoreException(e, _connectionInfo[0].getName()));
              }
            }

            if (callbacks != null) {
                callbacks.afterCommit(_primaryConnection, connections);
            }

            _status = TX_INACTIVE;
            if (LOGGING) {
                LOGGER.log(Level.FINE, "Phase 2 commits done");
            }

            if (LOGGING) {
                LOGGER.exiting(LOGNAME, "commitPhase2");
            }
            return;
       } catch (DatastoreException e) {
          if (LOGGING) {
            LOGGER.log(Level.FINE, "Phase 2 coordinator done commit error begin");
          }

          // A failed done log invalidates and clears the primary without rethrowing. commit's null
          // check then skips the release.
          _status = TX_INACTIVE;
          _primaryConnection.setInactive();
          _factory.invalidateConnection(_primaryConnection);
          _primaryConnection = null;
          _connections = null;
          if (LOGGING) {
            LOGGER.log(Level.FINE, "Phase 2 coordinator done commit error end");
          }
       }
    }

    /**
     * Rolls back every registered secondary with one batch of requests and then empties
     * _connectionMap, even when some rollbacks fail. Failed connections are invalidated and the
     * rest released. _connections is left as it is; callers reset it.
     */
    private void rollbackConnections() {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "rollbackConnections", new Integer(
                    _connectionMap.size()));
        }

        if (!_connectionMap.isEmpty()) {
            IRequest[] requests = new IRequest[_connectionMap.size()];
            Iterator iter = _connectionMap.values().iterator();
            // i fills requests in iteration order. The array was sized from the same map, so every
            // slot is filled.
            int i = 0;
            while (iter.hasNext()) {
                Connection connection = (Connection) iter.next();
                if (LOGGING) {
                    LOGGER.log(Level.FINE,
                            "Rolling back transaction on connection [{0}]",
                            connection);
                }
                try {
                  // A failed LOID reservation is only logged, so the rollback request is still
                  // built and sent for that connection.
                  connection.reserveLoid(_statistics);
                } catch(Exception e) {
                  if (LOGGING) {
                      LOGGER.log(Level.SEVERE,
                          "Error [{0}] whilst allocating loids during rollback", 
                           e.getMessage());
                  }
                }
                requests[i++] = connection.getTxnRollbackRequest(connection.getTransactionId(), 
                                                false, _statistics);
            }
            send(requests);

            for (i = 0; i < requests.length; i++) {
                Connection connection = (Connection) requests[i].getRequestOwner();
                connection.setInactive();
                if (requests[i].getError() != 0
                        || requests[i].getException() != null) {
                    if (LOGGING) {
                        LOGGER
                                .log(
                                        Level.SEVERE,
                                        "Failed to rollback transaction on connection [{0}}",
                                        connection);
                    }
                    _factory.invalidateConnection(connection);
                } else {
                    _factory.releaseConnection(connection);
                }
            }
            _connectionMap.clear();
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "rollbackConnections");
        }
    }

    /**
     * Returns connection names rather than DatastoreInfo, and an empty array when no registered
     * secondary is a participant.
     */
    private String[] getParticipants() {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "getParticipants");
        }

        List participants = new ArrayList();
        for (Iterator iter = _connectionMap.values().iterator(); iter.hasNext();) {
            Connection connection = (Connection)iter.next();
            if (connection.isParticipant()) {
                participants.add(connection.getConnectionInfo().getName());
            }
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "getParticipants");
        }
        return (String[])participants
            .toArray(new String[participants.size()]);
    }

    //-----------------------------------------------------------------------------
    // BEGIN SUPPORT FOR RECOVERY of CORRUPTED IN-DOUBT DISTRIBUTED TRANSACTIONS                
    /**
     * Entry point for resolving pending transactions on all local and
     * remote services reachable from the local service.
     *
     */
    private void resolvePendingTransactions(Connection primary,
                                            ConnectionInfo info, int partners) throws IOException {
        // Each set bit selects one socket channel on the same primary. RECOVER_FIRST maps to
        // channel 0 and RECOVER_SECOND to channel 1, and with both set channel 0 is handled first.
        if((partners & RECOVER_FIRST) > 0) {
          resolvePendingTxn(primary, info, 0);
        }

        if((partners & RECOVER_SECOND) > 0) {
          resolvePendingTxn(primary, info, 1);
        }
    }

    /**
     * Works over one socket channel of the primary. It counts pending transactions and resolves
     * each one on every listed participant and then on the primary, and then probes every
     * coordinator the primary reports, recursing when one of them has recovery pending. It signals
     * that recovery is done at the end. A datastore error at any step throws and skips the steps
     * after it, including that signal.
     */
    private void resolvePendingTxn(Connection primary,
                                   ConnectionInfo info,
                                   int socketChannelIdx) throws IOException {

        if (LOGGING) {
            LOGGER.entering(LOGNAME, "resolvePendingTransactions");
        }

        if (LOGGING) {
            LOGGER.log(Level.FINEST, "Resolving pending transactions for [{0}]",
                    info);
        }

        // find how many pending transactions we have
        RPC_TR_COUNT count = new RPC_TR_COUNT(primary.getSocketChannel(socketChannelIdx), _statistics);
        count.execute();
        PackageHelper.throwIfDatastoreError(LOGNAME, "resolvePendingTransactions", count, info,
                null);

        // for each pending transaction
        if (count.getCount() > 0) {
            if (LOGGING) {
                LOGGER.log(Level.FINEST, "[{0}] transactions pending",
                        new Integer(count.getCount()));
            }

            // get transaction info
            RPC_TR_INFO rpc = new RPC_TR_INFO(primary.getSocketChannel(socketChannelIdx),
                                     count.getCount(), _statistics);
            rpc.execute();
            PackageHelper.throwIfDatastoreError(LOGNAME, "resolvePendingTransactions", rpc, info,
                primary.getDatastoreInfo());

            // for each pending transaction
            RPC_TR_INFO.TransactionInfo[] txns = rpc.getInfo();
            for (int i = 0; i < txns.length; i++) {
                if (LOGGING) {
                    LOGGER.log(Level.FINEST, "Resolving transaction [{0}]",
                            PackageHelper.asString(txns[i].transaction));
                }

                // find how many participants this transaction has
                RPC_TR_PARTCNT partcnt = new RPC_TR_PARTCNT(primary.getSocketChannel(socketChannelIdx),
                        txns[i].transaction, txns[i].checkpoint, _statistics);
                partcnt.execute();
                PackageHelper.throwIfDatastoreError(LOGNAME, "resolvePendingTransactions", partcnt,
                        info, primary.getDatastoreInfo());

                // for each participant
                // if this transaction has participating connections

                if (partcnt.getCount() > 0) {
                    if (LOGGING) {
                        LOGGER
                                .log(
                                        Level.FINEST,
                                        "Transaction [{0}] has [{1}] participants",
                                        new Object[] {
                                                PackageHelper
                                                        .asString(txns[i].transaction),
                                                new Integer(partcnt.getCount()) });
                    }

                    RPC_TR_GETINFO getinfo = new RPC_TR_GETINFO(
                            primary.getSocketChannel(socketChannelIdx),
                            txns[i].transaction, txns[i].checkpoint,
                            partcnt.getCount(), _statistics);
                    getinfo.execute();
                    PackageHelper.throwIfDatastoreError(LOGNAME,
                            "resolvePendingTransactions", getinfo, info, primary
                                    .getDatastoreInfo());

                    // obtain a connection
                    String[] participants = getinfo.getParticipants();
                    for (int j = 0; j < participants.length; j++) {
                        if (LOGGING) {
                            LOGGER.log(Level.FINEST,
                                    "Resolving participant [{0}]",
                                    participants[j]);
                        }

                        // The participant name is joined with the primary database's port, so a
                        // name such as hostB with port 5000 becomes hostB:5000. The primary's user
                        // name and password are reused.
                        Database database = DatabaseURLParser.parseURL(
                                participants[j] + ":"  + info.getDatabase(true).getPort());
                                      
                        Connection connection = new Connection(new ConnectionInfo(database,
                                info.getUserName(true), info.getPassword(true),
                                2), _factory,
                                new SchemaVersionHolder());
                        // The connection is built directly rather than taken from the factory, and
                        // it is closed in finally even if resolveTransaction throws.
                        connection.open(0, 0);
                        try {
                            resolveTransaction(
                                connection, 
                                txns[i].transaction, 
                                txns[i].flags);
                        } finally {
                            connection.close();
                        }
                    }
                }

                // resolve the transaction on the primary connection
                if (LOGGING) {
                    LOGGER.log(Level.FINEST, "Resolving primary connection [{0}]",
                            primary);
                }
                // The primary is resolved after all its participants, and it alone may receive the
                // done log that follows.
                resolveTransaction(
                        primary,
                        txns[i].transaction, 
                        txns[i].flags);
                // committed transactions get a commit done log
                if ((txns[i].flags & 4) != 0) {
                      if (LOGGING) {
                          LOGGER.log(Level.FINEST,
                              "Sending commit done log to primary connection [{0}]",
                              primary);                
                      }
                      IRequest request = primary.getTxnDoneLogRequest(
                              txns[i].transaction,
                              txns[i].checkpoint,
                              _statistics);
                      request.execute();
                      PackageHelper.throwIfDatastoreError(LOGNAME, "resolvePendingTransactions", request,
                          info, primary.getDatastoreInfo());
                }
            }
      }

      // find the coordinators that may hold pending transactions
      RPC_TR_GETCOORD getcoord = new RPC_TR_GETCOORD(primary.getSocketChannel(socketChannelIdx), _statistics);
      getcoord.execute();
      PackageHelper.throwIfDatastoreError(LOGNAME, "resolvePendingTransactions", getcoord, info,
          primary.getDatastoreInfo());

      // A null list of coordinators skips the probe loop, and recovery goes straight to the done
      // signal.
      if (getcoord.getCoordinators() != null) {
          String[] coordinators = getcoord.getCoordinators();
          if (LOGGING) {
              LOGGER.log(Level.FINEST,
                  "Resolving transactions in [{0}] coordinators",
                  new Integer(coordinators.length));
          }

          // for each coordinator
          for (int i = 0; i < coordinators.length; i++) {
              if (LOGGING) {
                  LOGGER.log(Level.FINEST, "Opening connection to [{0}]", coordinators[i]);
              }
                      
              Database database = DatabaseURLParser.parseURL
                  (coordinators[i] + ":" + info.getDatabase(true).getPort());
              Connection connection = new Connection(new ConnectionInfo(database,
                      info.getUserName(true), info.getPassword(true),
                      2), _factory, new SchemaVersionHolder());
              connection.open(0, 0);
              try {
                  // is there a pending transaction ?
                  long transaction = connection.getNewLoid(_statistics);
                  if (LOGGING) {
                      LOGGER.fine("Beginning transaction");
                  }
                  IRequest request = connection.getTxnBeginLogRequest(
                          getTxName(info.getUserName(true)),
                          info.getCoordinatorName(), false, 0, 0, null,
                          transaction, true, _statistics);
                  request.execute();
                  PackageHelper.throwIfDatastoreError(LOGNAME, "resolvePendingTransactions", request,
                   info, primary.getDatastoreInfo());
                  int recovery = request.isRecoveryPending();
                  if (recovery != 0) {
                      if (LOGGING) {
                          LOGGER
                                  .log(
                                          Level.FINEST,
                                          "Resolving pending transactions in coordinator [{0}]",
                                          coordinators[i]);
                      }
                      resolvePendingTransactions(connection, info, recovery);
                  }
                  if (LOGGING) {
                      LOGGER.finest("Rolling back transaction");
                  }
                  request = connection.getTxnRollbackRequest(transaction,
                          true, _statistics);
                  request.execute();
                  PackageHelper.throwIfDatastoreError(LOGNAME, "resolvePendingTransactions", request,
                      info, primary.getDatastoreInfo());
              } finally {
                  connection.close();
              }
          }
      }

      // signal that recovery is done
      RPC_TR_DONE_RECOVERY doneRecovery = new RPC_TR_DONE_RECOVERY(
              primary.getSocketChannel(socketChannelIdx), _statistics);
      doneRecovery.execute();
      PackageHelper.throwIfDatastoreError(LOGNAME,
              "resolvePendingTransactions", doneRecovery, info, primary
                      .getDatastoreInfo());

      if (LOGGING) {
          LOGGER.exiting(LOGNAME, "resolvePendingTransactions");
      }
    }

    /**
     * Resolve a single transaction.
     *
     * @param connection A <code>Connection</code> value
     * @param transaction A <code>long</code> value
     * @param flags An <code>int</code> value
     */
    private void resolveTransaction(
            Connection connection,
            long transaction,
            int flags) throws IOException {
        if (LOGGING) {
            LOGGER.entering(
                    LOGNAME,
                    "resolveTransaction",
                    new Object[] {
                            connection.getConnectionInfo(),
                            PackageHelper.asString(transaction),
                            new Integer(flags) });
        }

        if (LOGGING) {
            LOGGER.log(
                    Level.FINEST,
                    "Resolving transaction [{0}] for [{1}]",
                    new Object[] {
                            PackageHelper.asString(transaction),
                            connection.getConnectionInfo() });
        }

        IRequest request = null;
        // Bit 8 suppresses any request. Otherwise bit 4 selects a commit and is checked first,
        // then bit 1 or bit 2 selects a rollback, and any other value only logs. For example,
        // flags 5 commits, flags 2 rolls back, and flags 9 does nothing.
        if (0 == (flags & 8)) {
          
            if ((flags & 4) != 0) {
                if (LOGGING) {
                    LOGGER.finest("Commiting pending transaction");
                }
                request = connection.getTxnCommitRequest(
                        transaction,
                        0,
                        false,
                        _statistics);
            } else if ((flags & 1) != 0) {
                if (LOGGING) {
                    LOGGER.finest("Rolling back pending transaction");
                }
                request = connection.getTxnRollbackRequest(transaction, false, 
                                                _statistics);
            } else if ((flags & 2) != 0) {
                if (LOGGING) {
                    LOGGER.finest("Rolling back pending transaction");
                }
                request = connection.getTxnRollbackRequest(transaction, false,
                                                _statistics);                
            } else {
                if (LOGGING) {
                    LOGGER.log(Level.SEVERE, "Can't recover transaction [{0}]",
                            PackageHelper.asString(transaction));
                }
            }
        }
        if (request != null) {
            // SM_TR_NOTFOUND is only logged as a warning; every other result goes to
            // throwIfDatastoreError.
            int error = request.execute();
            // a transaction that is no longer pending is only logged
            if (error != DatastoreErrorCodes.SM_TR_NOTFOUND) {
                PackageHelper.throwIfDatastoreError(LOGNAME,
                        "resolveTransaction", request, connection
                                .getConnectionInfo(), connection
                                .getDatastoreInfo());
            } else {
                if (LOGGING) {
                    LOGGER
                            .log(
                                    Level.WARNING,
                                    "Pending transaction not found [{0}]",
                                    PackageHelper.asString(transaction));
                }
            }
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "resolveTransaction");
        }
    }

    // END SUPPORT FOR RECOVERY of CORRUPTED IN-DOUBT DISTRIBUTED TRANSACTIONS    
    //-----------------------------------------------------------------------------

    private void throwIfExceptions(String method, IRequest[] requests) {
        // For each request an error code takes precedence over a transport exception. Requests
        // with neither add nothing, and the collected list is handed to throwIfNestedExceptions.
        List exceptions = new ArrayList();
        for (int i = 0; i < requests.length; i++) {
            Connection connection = (Connection)requests[i].getRequestOwner();
            if (requests[i].getError() != 0) {
                exceptions.add(
                    new DatastoreException(requests[i].getError(),
                        requests[i].getRpcClassName(),
                        connection.getConnectionInfo().getName(),
                        connection.getDatastoreInfo(),
                        requests[i].getErrorStack()));
            } else if (requests[i].getException() != null) {
                exceptions.add(
                    new DatastoreException(requests[i].getException(),
                        connection.getConnectionInfo().getName()));
            }
        }
        PackageHelper.throwIfNestedExceptions(LOGNAME, method, exceptions);
    }

    /**
     * dest must have at least src.length + 1 slots. For example, src [a, b] with obj c fills dest
     * as [a, b, c].
     */
    private Object[] addToArray(Object[] dest, Object[] src, Object obj) {
        System.arraycopy(src, 0, dest, 0, src.length);
        dest[src.length] = obj;
        return dest;
    }

    /**
     * Matches by reference and drops every occurrence. With dest one slot shorter than src, obj
     * must occur exactly once; if it is absent, the copy overruns dest and throws
     * ArrayIndexOutOfBoundsException. For example, src [a, b, c] with obj b gives [a, c].
     */
    private Object[] removeFromArray(Object[] dest, Object[] src, Object obj) {
        int j = 0;
        for (int i = 0; i < src.length; i++) {
            if (obj != src[i]) {
                dest[j++] = src[i];
            }
        }
        return dest;
    }

    public void setTxName(String name) {
        txName = name;
    }

    /**
     * Only the configured ConnectionInfo objects change. Each begin then compares them with its
     * connection's session name and sends the change to the datastore through modifySessionName.
     */
    public void setSessionName(String name) {
        // modify connection info for existing connections
        for (int i = 0; i < _connectionInfo.length; i++) {
            _connectionInfo[i].setSessionName(name);
        }
    }


    /**
     * Sends the request with null as its second argument. A datastore error is raised by
     * throwIfDatastoreError, and an IOException is wrapped in a DatastoreException named after the
     * connection.
     */
    private void modifySessionName(Connection connection, String sessionName) {
        try {
            IRequest request =
                connection.getSessionNameRequest(sessionName, null);
            request.execute();
            PackageHelper.throwIfDatastoreError(
                LOGNAME,
                "set session name",
                request,
                connection.getConnectionInfo(),
                connection.getDatastoreInfo());
        } catch (IOException e) {
            throw PackageHelper.logException(LOGNAME, "set session name",
                new DatastoreException(e,
                    connection.getConnectionInfo().getName()));
        }
    }

  /**
   * Return the number of Datastores that may be involved in 
   * transactions managed by this coordinator
   */
  public int getNumConnections() {
    // Counts configured datastores including the primary, not open connections, so it is at least
    // 1.
    return _connectionInfo.length;
  }
}
