/*
 * Implements the datastore manager facade, routing schema, object, lock, index, query and cursor
 * calls through a Coordinator to one primary datastore or several coordinated datastores. Each
 * public operation checks the closed flag and transaction state, then either works on one
 * Connection or fans the same request out to many and merges the replies. Outside a transaction,
 * reads and queries borrow non-transactional connections and hand them back afterwards; inside
 * one, they use the coordinator's connections, and writes call setParticipant so the commit covers
 * that datastore. A manager is built either directly from a ConnectionInfo, owning its repository
 * models and connection factory, or by a DatastoreManagerFactory, sharing the factory's
 * repository, statistics and connections. Transaction listeners hear about commit and rollback,
 * and datastore listeners get a flush event before group writes.
 */
package com.bralevo.odbms;

import com.bralevo.odbms.common.Level;
import com.bralevo.odbms.common.Logger;
import com.bralevo.odbms.info.DBActivityInfo;
import com.bralevo.odbms.info.DBConnectInfo;
import com.bralevo.odbms.info.DBLockInfo;
import com.bralevo.odbms.info.DBTransactionInfo;
import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaClass;
import com.bralevo.odbms.model.DatastoreSchemaModel;
import com.bralevo.odbms.model.SchemaEditor;
import com.bralevo.odbms.model.SchemaRepository;
import com.bralevo.odbms.model.UserSchemaClass;
import com.bralevo.odbms.net.CompiledQuery;
import com.bralevo.odbms.net.IRequest;
import com.bralevo.odbms.net.IRequestOwnerConstants;
import com.bralevo.odbms.net.IndexDescription;
import com.bralevo.odbms.net.LoidUtil;
import com.bralevo.odbms.net.NetObject;
import com.bralevo.odbms.net.NetStatistics;
import com.bralevo.odbms.net.RPC_OBJ_DELETE;
import com.bralevo.odbms.net.RPC_OBJ_GLOCK;
import com.bralevo.odbms.net.RPC_OBJ_GREAD;
import com.bralevo.odbms.net.RPC_OBJ_GWRITE;
import com.bralevo.odbms.net.RPC_OBJ_RD;
import com.bralevo.odbms.net.RPC_QRY_EXECUTE;
import com.bralevo.odbms.query.DatastoreQuery;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;

/**
 * This is the default implementation of DatastoreManager.
 */
public class DatastoreManagerImp implements DatastoreManager {
    /**
     * One event instance, reused each time; groupWriteObjects sends it to every DatastoreListener
     * before it issues write requests. Deletes and timestamp checks do not send it.
     */
    private final DatastoreEvent FLUSH_EVENT = new DatastoreEvent(this, 1);

    /**
     * State codes understood by notifyTransactionListeners: 1 calls beforeCompletion, 2 calls
     * afterCompletion(1) after a commit, and 3 calls afterCompletion(2) after a rollback.
     */
    private static final int BEFORE_COMPLETION_EVENT = 1;
    private static final int SUCCESSFUL_COMPLETION_EVENT = 2;
    private static final int FAILED_COMPLETION_EVENT = 3;

    /**
     * Read once when the class loads. Every entering, exiting and info call in this class is
     * guarded by it, but the SEVERE log in close and the logging done through
     * PackageHelper.logException are not.
     */
    private static final boolean LOGGING = PackageHelper.isLogging();
    private static final Logger LOGGER = PackageHelper.getLogger();
    private static final String LOGNAME = DatastoreManager.class.getName();

    /**
     * Stays null unless statistics were enabled when the primary connection was configured, or the
     * factory supplied an instance. Every request builder receives it.
     */
    final NetStatistics _statistics;

    /**
     * Both sets are HashSets, so registering the same listener twice keeps one entry. Transaction
     * listeners are notified from a copy; plain listeners are iterated directly.
     */
    final Set _transactionListeners = new HashSet();
    final Set _listeners = new HashSet();

    /**
     * Null when the manager was built directly. connect, disconnect and getConnectionStatistics
     * then work, and close releases models and the connection factory. Non-null for factory-built
     * managers, which reject those calls and leave shared resources alone on close.
     */
    final DatastoreManagerFactory _dmf;
    final Coordinator _coordinator;
    final SchemaRepository _repository;
    final SchemaEditor _editor;
    /**
     * Set only by close. Lifecycle, schema and commit/rollback entry points check it, while object
     * reads, writes, locks and queries check only the coordinator's transaction state.
     */
    boolean _isClosed;

    /**
     * Initial buffer sizes handed to every group read and group write request. They default to
     * 16384 and can be changed at any time through the setters, which do no range check.
     */
    int _groupReadBufferSize = 16384;
    int _groupWriteBufferSize = 16384;

    /**
     * Constructor called if DatastoreManager is created directly by the user code.
     *
     * @param info       Info for the connection to create.
     * @param properties Static properties for this connection.
     * @param repository SchemaRepository to use for schema information.
     */
    public DatastoreManagerImp(final ConnectionInfo info, final ConnectionProperties properties, final SchemaRepository repository) {
        // Configures the primary datastore first because the statistics name, the repository model
        // and the coordinator all depend on the resulting DatastoreInfo and factory.
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "DatastoreManager", new Object[]{info, properties});
        }

        _dmf = null;

        final DefaultConnectionFactory factory = new DefaultConnectionFactory();
        final DatastoreInfo primaryInfo = factory.configure(info, properties);

        // Statistics are enabled by the mere presence of the system property, whatever its value.
        // They are keyed by the primary datastore's normalized URL.
        if (System.getProperty("bralevo.statistics") != null) {
            _statistics = new NetStatistics(primaryInfo.getDatabase().getNormalizedURL());
        } else {
            _statistics = null;
        }

        // A null repository yields a private SchemaRepository. close releases the models this
        // manager allocated in either case.
        _repository = (repository != null) ? repository : new SchemaRepository();

        // The model must exist before getSchemaEditor and the Coordinator are created. close later
        // releases it through _repository.get(primary info).
        _repository.allocateModel(primaryInfo);

        _editor = _repository.getSchemaEditor(this);
        // The coordinator receives the original ConnectionInfo plus the factory that configured
        // it. Later connects reuse this factory through getConnectionFactory.
        _coordinator = new Coordinator(this, info, factory, _statistics);

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "DatastoreManager");
        }
    }

    /**
     * Constructor called by DatastoreManagerFactory to create a pooled
     * DatastoreManager.
     *
     * @param dmf Parent factory.
     */
    DatastoreManagerImp(DatastoreManagerFactory dmf) {
        // Pooled construction skips configure entirely. The coordinator is given every
        // ConnectionInfo the factory holds, copied into an array, and the factory's own connection
        // factory.
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "DatastoreManager");
        }

        // Member variables are initialized from the factory.
        _dmf = dmf;
        _coordinator = new Coordinator(this, (ConnectionInfo[]) _dmf._connections.toArray(new ConnectionInfo[_dmf._connections.size()]), _dmf._connectionFactory, _dmf._statistics);
        // Repository and statistics are the factory's shared instances. Because _dmf is non-null,
        // close will not release them.
        _repository = _dmf._repository;
        _editor = _repository.getSchemaEditor(this);
        _statistics = _dmf._statistics;

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "DatastoreManager");
        }
    }

    /**
     * Only forwards the name to the coordinator, with no closed or transaction check.
     */
    public void setTxName(final String name) {
        _coordinator.setTxName(name);
    }

    /**
     * Close this DatastoreManagerImp. This may be safely called multiple times.
     */
    public void close() {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "close");
        }

        // A second call finds _isClosed true and does nothing but the entry and exit logging.
        if (!_isClosed) {
            if (LOGGING) {
                LOGGER.info("Closing DatastoreManager");
            }

            // An active transaction is rolled back first, through the public path so that rollback
            // listeners fire. A DatastoreException here is logged with its message and swallowed,
            // so closing still completes.
            if (_coordinator.isActive()) {
                try {
                    rollbackTransaction();
                } catch (final DatastoreException e) {
                    LOGGER.log(Level.SEVERE, "Can't rollback transaction on close", e.getMessage());
                }
            }

            // Only directly built managers release anything. They free the primary model and then
            // one model per coordinated datastore, mirroring the allocateModel calls in the
            // constructor and connect.
            if (_dmf == null) {
                _repository.releaseModel(_repository.get(_coordinator.getPrimaryDatastoreInfo()));

                final DatastoreInfo[] infos = _coordinator.getCoordinatedDatastoreInfo();

                for (int i = 0; i < infos.length; i++) {
                    _repository.releaseModel(_repository.get(infos[i]));
                }

                // The connection factory is closed after the models are released, and only for
                // directly built managers. Factory-built managers leave it to their factory.
                _coordinator.getConnectionFactory().close();
            }

            _isClosed = true;
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "close");
        }
    }

    /**
     * Connect to an additional datastore.
     *
     * @param cinfo      Info for the datastore to connect to.
     * @param properties Static properties for this connection.
     * @return Info for the new connection.
     * @see DatastoreInfo
     */
    public DatastoreInfo connect(final ConnectionInfo cinfo, final ConnectionProperties properties) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "connect", cinfo);
        }

        // Rejected after close, and also for factory-built managers, whose connection set is fixed
        // by the factory.
        if (_isClosed) {
            throw PackageHelper.logException(LOGNAME, "connect", new DatastoreException("ALREADY_CLOSED"));
        }

        if (_dmf != null) {
            throw PackageHelper.logException(LOGNAME, "connect", new DatastoreException("CREATED_BY_FACTORY"));
        }

        if (LOGGING) {
            LOGGER.log(Level.INFO, "Connecting to [{0}]", cinfo);
        }

        // Three steps in order: configure produces the DatastoreInfo, the coordinator opens the
        // connection, and then a schema model is allocated for it. Callers use the returned info
        // to address this datastore in later calls.
        final DatastoreInfo dinfo = _coordinator.getConnectionFactory().configure(cinfo, properties);
        _coordinator.connect(cinfo);
        _repository.allocateModel(dinfo);

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "connect", dinfo);
        }

        return dinfo;
    }

    /**
     * Disconnect from a datastore.
     *
     * @param info Info for the datastore to disconnect.
     */
    public void disconnect(final DatastoreInfo info) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "disconnect", info);
        }

        if (_isClosed) {
            throw PackageHelper.logException(LOGNAME, "disconnect", new DatastoreException("ALREADY_CLOSED"));
        }

        if (_dmf != null) {
            throw PackageHelper.logException(LOGNAME, "disconnect", new DatastoreException("CREATED_BY_FACTORY"));
        }

        // Disconnecting is refused while a transaction is open, so a participant cannot vanish in
        // the middle of a transaction.
        if (_coordinator.isActive()) {
            throw PackageHelper.logException(LOGNAME, "disconnect", new DatastoreException("TRANSACTION_ACTIVE"));
        }

        if (LOGGING) {
            LOGGER.log(Level.INFO, "Disconnecting from datastore [{0}]", info);
        }

        // The coordinator returns the ConnectionInfo it dropped, or null when the datastore was
        // not one of its connections. Null is reported as DATASTORE_NOT_CONNECTED with the info's
        // text.
        final ConnectionInfo cinfo = _coordinator.disconnect(info);

        if (cinfo == null) {
            throw PackageHelper.logException(LOGNAME, "disconnect", new DatastoreException("DATASTORE_NOT_CONNECTED", new Object[]{info.toString()}));
        }

        if (_dmf != null) {
            _dmf._connectionFactory.close(cinfo, false);
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "disconnect");
        }
    }

    /**
     * Adds a transaction listener. Listeners are notified before a commit and
     * after a transaction has been committed or rolled back.
     *
     * @param listener The listener to add
     * @see TransactionListener
     */
    public void addTransactionListener(final TransactionListener listener) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "addTransactionListener");
        }

        // Listeners registered here are notified by commitTransaction(TransactionCallbacks) and
        // rollbackTransaction(TransactionCallbacks), but not by commitTransaction(true).
        _transactionListeners.add(listener);

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "addTransactionListener", new Integer(_transactionListeners.size()));
        }
    }

    /**
     * Removes a transaction listener. Has no effect if the listener was not
     * added.
     */
    public void removeTransactionListener(final TransactionListener listener) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "removeTransactionListener");
        }

        _transactionListeners.remove(listener);

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "removeTransactionListener", new Integer(_transactionListeners.size()));
        }
    }

    public void addListener(final DatastoreListener listener) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "addListener");
        }

        _listeners.add(listener);

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "addListener", new Integer(_listeners.size()));
        }
    }

    public void removeListener(final DatastoreListener listener) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "removeListener");
        }

        _listeners.remove(listener);

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "removeListener", new Integer(_listeners.size()));
        }
    }

    /**
     * @return Statistics collected by the internal connection pool(s).
     */
    public ConnectionStatistics[] getConnectionStatistics() {
        // Allowed only on directly built managers, which own their connection factory. Pooled
        // statistics belong to the factory.
        if (_isClosed) {
            throw PackageHelper.logException(LOGNAME, "getConnectionStatistics", new DatastoreException("ALREADY_CLOSED"));
        }

        if (_dmf != null) {
            throw PackageHelper.logException(LOGNAME, "getConnectionStatistics", new DatastoreException("CREATED_BY_FACTORY"));
        }

        return _coordinator.getConnectionFactory().getConnectionStatistics();
    }

    /**
     * Starts a transaction.
     *
     * @return The transaction Id.
     * @throws com.bralevo.odbms.DatastoreException
     *          if a transaction is already active.
     */
    public long beginTransaction() {
        return beginTransaction(false);
    }

    /**
     * With force false, an already active transaction raises TRANSACTION_ACTIVE. With force true,
     * that check is skipped and the coordinator's beginForced is used instead.
     */
    public long beginTransaction(final boolean force) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "beginTransaction");
        }

        if (_isClosed) {
            throw PackageHelper.logException(LOGNAME, "beginTransaction", new DatastoreException("ALREADY_CLOSED"));
        }

        if (!force && _coordinator.isActive()) {
            throw PackageHelper.logException(LOGNAME, "beginTransaction", new DatastoreException("TRANSACTION_ACTIVE"));
        }

        if (LOGGING) {
            LOGGER.info("Beginning transaction");
        }

        if (force) {
            _coordinator.beginForced();
        } else {
            _coordinator.begin();
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "beginTransaction");
        }

        // The id is read from the coordinator after begin, so it identifies the transaction just
        // started.
        return _coordinator.getTransactionId();
    }

    /**
     * Commit currently active transaction.
     *
     * @throws com.bralevo.odbms.DatastoreException
     *          if no transaction is in progress.
     */
    public void commitTransaction() {
        // The cast selects the package-private overload, which checks validity and notifies
        // transaction listeners around the commit.
        commitTransaction((TransactionCallbacks) null);
    }

    /**
     * Commit currently active transaction.
     *
     * @throws com.bralevo.odbms.DatastoreException
     *          if no transaction is in progress.
     */
    public void commitTransaction(boolean force) {
        // The forced path goes straight to commitForced, skipping the closed check, the
        // isCommitValid check and all listener notifications.
        if (force) _coordinator.commitForced();
        else commitTransaction((TransactionCallbacks) null);
    }

    /**
     * Undo all changes to the datastore on which operations have been executed
     * since the beginTransaction call.
     *
     * @throws com.bralevo.odbms.DatastoreException
     *          if no transaction is in progress.
     */
    public void rollbackTransaction() {
        // The cast selects the package-private overload, which also sends the failed-completion
        // notification.
        rollbackTransaction((TransactionCallbacks) null);
    }

    /**
     * Get a new LOID from the given datastore, or from the primary datastore
     * if no datastore is given.
     *
     * @return The id.
     * @throws com.bralevo.odbms.DatastoreException
     *          if no transaction is in progress.
     */
    public long getNewLoid(final DatastoreInfo info) {
        // LOIDs are handed out only inside a transaction, and only while the manager is open.
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "getNewLoid(dbid)", info);
        }

        if (_isClosed) {
            throw PackageHelper.logException(LOGNAME, "getNewLoid", new DatastoreException("ALREADY_CLOSED"));
        }

        if (!_coordinator.isActive()) {
            throw PackageHelper.logException(LOGNAME, "getNewLoid", new DatastoreException("TRANSACTION_INACTIVE"));
        }

        if (LOGGING) {
            LOGGER.log(Level.INFO, "Getting new LOID from datastore [{0}]", info);
        }

        // A null info means the primary connection. Otherwise the coordinator supplies the
        // connection for the given datastore.
        Connection connection = (info != null)
                ? _coordinator.getConnection(info) : _coordinator.getPrimaryConnection();
        final long loid = connection.getNewLoid(_statistics);

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "getNewLoid(dbid)", PackageHelper.asString(loid));
        }

        return loid;
    }

    /**
     * Insert a new class object into the datastore.
     *
     * @param name The target class name.
     * @param loid The LOID to use for the new class object.
     * @param info The target datastore.
     */
    public void insertClassObject(final String name, final long loid, final DatastoreInfo info) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "insertClassObject", new Object[]{name, info});
        }

        if (_isClosed) {
            throw PackageHelper.logException(LOGNAME, "insertClassObject", new DatastoreException("ALREADY_CLOSED"));
        }

        if (!_coordinator.isActive()) {
            throw PackageHelper.logException(LOGNAME, "insertClassObject", new DatastoreException("TRANSACTION_INACTIVE"));
        }

        if (LOGGING) {
            LOGGER.log(Level.INFO, "Inserting new class object [{0}] in datastore [{1}]", new Object[]{name, info});
        }

        // setParticipant runs before the insert request so the commit includes this datastore even
        // when this is the only change made on it.
        final Connection connection = _coordinator.getConnection(info);

        try {
            connection.setParticipant();
            final IRequest request = connection.getSchemaInsertClassRequest(name, loid, _statistics);
            request.execute();
            // A non-zero datastore error is turned into a DatastoreException carrying connection
            // and datastore info. An IOException is wrapped with the connection info's text
            // instead.
            PackageHelper.throwIfDatastoreError(LOGNAME, "insertClassObject", request, connection.getConnectionInfo(), connection.getDatastoreInfo());
        } catch (final IOException e) {
            throw PackageHelper.logException(LOGNAME, "insertClassObject", new DatastoreException(e, connection.getConnectionInfo().toString()));
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "insertClassObject", PackageHelper.asString(loid));
        }
    }

    /**
     * Add a description for a class to the datastore using a new LOID.
     *
     * @param name The class name.
     * @param info The target datastore.
     * @return The LOID of the new class object.
     */
    public long createClassObject(final String name, final DatastoreInfo info) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "createClassObject", new Object[]{name, info});
        }

        if (_isClosed) {
            throw PackageHelper.logException(LOGNAME, "createClassObject", new DatastoreException("ALREADY_CLOSED"));
        }

        if (!_coordinator.isActive()) {
            throw PackageHelper.logException(LOGNAME, "createClassObject", new DatastoreException("TRANSACTION_INACTIVE"));
        }

        if (LOGGING) {
            LOGGER.log(Level.INFO, "Creating new class object [{0}] in datastore [{1}]", new Object[]{name, info});
        }

        // Stays 0 until the new LOID is fetched. If the insert then fails, an exception is thrown
        // and the fetched LOID is never returned.
        long loid = 0;

        final Connection connection = _coordinator.getConnection(info);

        try {
            // The LOID comes from the same connection that receives the insert, so class object
            // and LOID belong to one datastore.
            loid = connection.getNewLoid(_statistics);
            connection.setParticipant();
            final IRequest request = connection.getSchemaInsertClassRequest(name, loid, _statistics);
            request.execute();
            PackageHelper.throwIfDatastoreError(LOGNAME, "createClassObject", request, connection.getConnectionInfo(), connection.getDatastoreInfo());
        } catch (final IOException e) {
            throw PackageHelper.logException(LOGNAME, "createClassObject", new DatastoreException(e, connection.getConnectionInfo().toString()));
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "createClassObject", PackageHelper.asString(loid));
        }

        return loid;
    }

    /**
     * Look up a class in the datastore and return its LOID.
     *
     * @param name The class name.
     * @param info The target datastore.
     * @return LOID or 0 if class not found.
     */
    public long locateClassObject(final String name, final DatastoreInfo info) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "locateClassObject", new Object[]{name, info});
        }

        if (_isClosed) {
            throw PackageHelper.logException(LOGNAME, "locateClassObject", new DatastoreException("ALREADY_CLOSED"));
        }

        // Lookup works with or without a transaction. Without one, a borrowed non-transactional
        // connection is used, and the finally block returns it.
        Connection connection = null;
        boolean isNonTransactionalConnection = false;

        if (!_coordinator.isActive()) {
            connection = getNonTransactionalConnection(info);
            isNonTransactionalConnection = true;
        } else {
            connection = _coordinator.getConnection(info);
        }

        if (LOGGING) {
            LOGGER.log(Level.INFO, "Locating class object [{0}] in datastore [{1}]", new Object[]{name, info});
        }

        long loid = 0;

        try {
            final IRequest request = connection.getSchemaGetClassRequest(name, _statistics);
            final int error = request.execute();

            // Error 0 returns the LOID from the request. SM_E_KEY_NOT_FOUND leaves loid at 0,
            // which is the "not found" answer. Any other code is thrown through
            // throwIfDatastoreError.
            if (error == 0) {
                loid = request.getLOID();
            } else if (error != DatastoreErrorCodes.SM_E_KEY_NOT_FOUND) {
                PackageHelper.throwIfDatastoreError(LOGNAME, "locateClassObject", request, connection.getConnectionInfo(), connection.getDatastoreInfo());
            }
        } catch (final IOException e) {
            throw PackageHelper.logException(LOGNAME, "locateClassObject", new DatastoreException(e, connection.getConnectionInfo().toString()));
        } finally {
            // Runs on success, on a datastore error and on an IOException, so a borrowed
            // connection is always handed back. Coordinator connections are left alone.
            if (isNonTransactionalConnection) {
                _coordinator.releaseNonTransactionalConnection(connection);
            }
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "locateClassObject", PackageHelper.asString(loid));
        }

        return loid;
    }

    /**
     * Delete a class object from the datastore.
     *
     * @param name The class name
     * @param loid The LOID of class object to delete
     * @param info The target datastore.
     */
    public void deleteClassObject(final String name, final long loid, final DatastoreInfo info) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "deleteClassObject", new Object[]{name, new Long(loid), info});
        }

        if (_isClosed) {
            throw PackageHelper.logException(LOGNAME, "deleteClassObject", new DatastoreException("ALREADY_CLOSED"));
        }

        if (!_coordinator.isActive()) {
            throw PackageHelper.logException(LOGNAME, "deleteClassObject", new DatastoreException("TRANSACTION_INACTIVE"));
        }

        if (LOGGING) {
            LOGGER.log(Level.INFO, "Deleting class object [{0}] in datastore [{1}]", new Object[]{name, info});
        }

        // As with inserts, the connection is made a participant before the delete request is sent.
        final Connection connection = _coordinator.getConnection(info);

        try {
            connection.setParticipant();
            final IRequest request = connection.getSchemaDelClassRequest(name, loid, _statistics);
            request.execute();
            PackageHelper.throwIfDatastoreError(LOGNAME, "deleteClassObject", request, connection.getConnectionInfo(), connection.getDatastoreInfo());
        } catch (final IOException e) {
            throw PackageHelper.logException(LOGNAME, "deleteClassObject", new DatastoreException(e, connection.getConnectionInfo().toString()));
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "deleteClassObject");
        }
    }

    /**
     * Get the LOIDs of the class objects in the datastore. Useful for
     * building schema models.
     *
     * @param info   The target datastore.
     * @param system true if system classes should be included.
     * @return Array of LOIDs of all class objects.
     */
    public long[] locateAllClasses(final DatastoreInfo info, final boolean system) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "locateAllClasses", info);
        }

        if (_isClosed) {
            throw PackageHelper.logException(LOGNAME, "locateAllClasses", new DatastoreException("ALREADY_CLOSED"));
        }

        // execute a query that lists all the classes
        final DatastoreQuery query = new DatastoreQuery("class");

        // The query is limited to the one target datastore and to objects of class "class" itself,
        // not of its subclasses.
        query.setDatastores(info);
        query.setSubClasses(false);

        // Calls the private single-datastore executeQuery directly, bypassing the public routing
        // and its transaction check, with no instance or class lock.
        final Object[] objs = executeQuery(info, query, DataStoreLockMode.NOLOCK, DataStoreLockMode.NOLOCK, 0);

        // filter out system classes if supposed to
        int numSystemClasses = 0;

        // A class LOID counts as a system class when its DBID is 0 and its value is below 1024.
        // Such entries are nulled out and counted so that the next step can size the array.
        if (!system) {
            for (int i = 0; i < objs.length; i++) {
                final DatastoreLoid loid = (DatastoreLoid) objs[i];

                // For example, of objs with values 5, 900 and 2000, all with DBID 0, the first two
                // are nulled, numSystemClasses becomes 2, and the output array has length 1.
                if ((LoidUtil.getDBID(loid.value()) == 0) && (loid.value() < 1024L)) {
                    numSystemClasses++;
                    objs[i] = null;
                }
            }
        }

        // move array content containing the LOIDs of all classes into a long[]
        final long[] loids = new long[objs.length - numSystemClasses];
        // j is the next free slot in loids. The nulls left by filtering are skipped, so the
        // surviving LOIDs keep their query order.
        int j = 0;

        for (int i = 0; i < objs.length; i++) {
            if (objs[i] != null) {
                loids[j++] = ((DatastoreLoid) objs[i]).value();
            }
        }

        return loids;
    }

    /**
     * Get LOIDs corresponding to all class objects in the datastore. Useful
     * for building schema models. This differs from {@link #locateAllClasses(DatastoreInfo, boolean)}
     * by the return type, which holds DatastoreLoid instances.
     *
     * @param info               The target datastore information.
     * @param loadSystemClasses  <code>true</code> if system classes should be included.
     * @return A {@link List} containing the LOIDs of all class objects.
     */
    public List locateAllDSOSForClasses(DatastoreInfo info, boolean loadSystemClasses) {
        if (_isClosed) {
            throw PackageHelper.logException(LOGNAME, "locateAllDSOS", new DatastoreException("ALREADY_CLOSED"));
        }
        // execute a query that lists all the classes
        final DatastoreQuery query = new DatastoreQuery("class");
        query.setDatastores(info);
        query.setSubClasses(false);
        // Runs the same NOLOCK class query as locateAllClasses, but keeps the DatastoreLoid
        // objects instead of unwrapping them to long values.
        final Object[] objs = executeQuery(info, query, DataStoreLockMode.NOLOCK, DataStoreLockMode.NOLOCK, 0);
        // consider filtering here and not in the caller?
        final List list = new ArrayList(objs.length);
        for (int i = 0; i < objs.length; i++) {
            final DatastoreLoid loid = (DatastoreLoid) objs[i];
            // Keeps an entry unless it has DBID 0 and a value below 1024, which is the exact
            // inverse of the system-class test in locateAllClasses. The first operand keeps
            // everything when loadSystemClasses is true.
            if (loadSystemClasses || (LoidUtil.getDBID(loid.value()) != 0) || ((LoidUtil.getDBID(loid.value()) == 0)
                    && (loid.value() >= 1024L))) {
                list.add(loid);
            }
        }
        return list;
    }

    /**
     * Create DatastoreObjects corresponding to all attributes in the datastore.
     *
     * @param model SchemaModel to make the attributes for.
     */
    public void preFetchAttributes(DatastoreSchemaModel model) {
        // Queries every attribute object of the model's datastore without locks, through the
        // public executeQuery, so distributed routing applies.
        final DatastoreQuery query = new DatastoreQuery("attribute").setDatastores(model.getDatastoreInfo());
        final Object[] result = executeQuery(query, DataStoreLockMode.NOLOCK, DataStoreLockMode.NOLOCK, 0);

        // make sure we have at least one attribute before caching
        if (result.length != 0) {
            // When nothing is found, nothing is cached, and the model receives no cacheDSOS call
            // at all.
            final DatastoreObject[] dsos = this.getLoidsAsDSO(result);
            // The wrapped objects are group-read with option bit 1. That bit lets the RLOCK read
            // proceed without an active transaction, because the transaction check is skipped when
            // the bit is set.
            this.groupReadObjects(dsos, DataStoreLockMode.RLOCK, (short) 1);
            model.cacheDSOS(dsos);
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "getReferencingClasses");
        }
    }

    /**
     * Create IndexDescription corresponding to all indexes in the datastore
     */
    public void preFetchIndexes(DatastoreSchemaModel model) {
        // A null class LOID is sent as 0 by getIndexes. The whole array that comes back is cached,
        // keyed per entry by the LOID of the class it indexes.
        IndexDescription[] indexInfo;
        try {
            indexInfo = getIndexes(null, model.getDatastoreInfo());
        } catch (DatastoreException e) {
            // A datastore that reports DATASTORE_DOES_NOT_SUPPORT_GETINDEXINFO leaves the model
            // without cached indexes and no error. Any other failure is logged and rethrown.
            if (e.getErrorCode().equals("DATASTORE_DOES_NOT_SUPPORT_GETINDEXINFO")) {
                return;
            } else {
                throw PackageHelper.logException(LOGNAME, "prefetchIndexes", e);
            }
        }

        for (int i = 0; i < indexInfo.length; i++) {
            model.cacheIndex(indexInfo[i].getIndexedClassLoid(), indexInfo[i]);
        }
    }

    //--------------------------------------------------------------------------
    //  The ObjectManager wrapper methods.
    //--------------------------------------------------------------------------

    /**
     * Create an index on a locally stored class.
     *
     * @param index creates given index
     * @param info  the target database information
     * @return the LOID of the new index
     */
    public long createClassIndex(final IndexDescription index, final DatastoreInfo info) {
        // Returns 0 only if an exception escapes before the LOID is assigned, and in that case the
        // method throws anyway.
        long indexLoid = 0;
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "createClassIndex");
        }

        if (_isClosed) {
            throw PackageHelper.logException(LOGNAME, "createClassIndex", new DatastoreException("ALREADY_CLOSED"));
        }

        if (!_coordinator.isActive()) {
            throw PackageHelper.logException(LOGNAME, "createClassIndex", new DatastoreException("TRANSACTION_INACTIVE"));
        }

        final Connection connection = _coordinator.getConnection(info);
        try {
            // The new LOID is stored in the IndexDescription before the create request is built,
            // so the request and the caller's description carry the same LOID.
            indexLoid = connection.getNewLoid(_statistics);
            index.setIndexLoid(indexLoid);

            if (LOGGING) {
                LOGGER.log(Level.INFO, "creating a new index [{0}] in datastore [{1}]", new Object[]{index, info});
            }
            connection.setParticipant();

            final IRequest request = connection.getCreateIndexRequest(index, _statistics);

            request.execute();
            PackageHelper.throwIfDatastoreError(LOGNAME, "createClassIndex", request, connection.getConnectionInfo(), connection.getDatastoreInfo());
        } catch (final IOException e) {
            throw PackageHelper.logException(LOGNAME, "createClassIndex", new DatastoreException(e, connection.getConnectionInfo().toString()));
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "createClassIndex");
        }
        return indexLoid;
    }

    /**
     * Removes a previously created index
     *
     * @param index removes given index on a locally stored class
     * @param info  the target database information
     */
    public void removeClassIndex(final IndexDescription index, final DatastoreInfo info) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "removeClassIndex", new Object[]{index, info});
        }

        if (_isClosed) {
            throw PackageHelper.logException(LOGNAME, "removeClassIndex", new DatastoreException("ALREADY_CLOSED"));
        }

        if (!_coordinator.isActive()) {
            throw PackageHelper.logException(LOGNAME, "removeClassIndex", new DatastoreException("TRANSACTION_INACTIVE"));
        }

        if (LOGGING) {
            LOGGER.log(Level.INFO, "Removing and index [{0}] in datastore [{1}]", new Object[]{index, info});
        }

        final Connection connection = _coordinator.getConnection(info);

        try {
            // The connection becomes a participant before removal, so the index drop is committed
            // with the transaction.
            connection.setParticipant();
            final IRequest request = connection.getRemoveIndexRequest(index, _statistics);
            request.execute();
            PackageHelper.throwIfDatastoreError(LOGNAME, "removeClassIndex", request, connection.getConnectionInfo(), connection.getDatastoreInfo());
        } catch (final IOException e) {
            throw PackageHelper.logException(LOGNAME, "removeClassIndex", new DatastoreException(e, connection.getConnectionInfo().toString()));
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "removeClassIndex");
        }
    }

    /**
     * Read an object from the datastore. Returns true if the object was found.
     *
     * @param obj  The object to read.
     * @param lock Lock type.
     * @return True if the object was found in the datastore.
     */
    public boolean readObject(final DatastoreObject obj, final DataStoreLockMode lock, final short options) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "readObject", obj);
        }

        // Without a transaction, a read is allowed only with NOLOCK, or when option bit 1 is set.
        // For example, RLOCK with options 0 outside a transaction raises TRANSACTION_INACTIVE,
        // while RLOCK with options 1 is allowed.
        if (!_coordinator.isActive() && (lock != DataStoreLockMode.NOLOCK) && ((options & 1) == 0)) {
            throw PackageHelper.logException(LOGNAME, "readObject", new DatastoreException("TRANSACTION_INACTIVE"));
        }

        if (LOGGING) {
            LOGGER.info("Reading object");
        }

        boolean found = false;

        // With one datastore, the primary is always read. When distributed, the datastore recorded
        // on the object is tried first, and the read is broadcast to every connection if there is
        // no hint or the hinted datastore did not find it.
        if (!_coordinator.isDistributed()) {
            found = readObject(_coordinator.getPrimaryDatastoreInfo(), obj, lock, options);
        } else {
            final DatastoreInfo info = obj.getDatastoreInfo();

            if (info != null) {
                found = readObject(info, obj, lock, options);
            }

            if (!found) {
                found = distributedReadObject(obj, lock, options);
            }
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "readObject", new Boolean(found));
        }

        return found;
    }

    /**
     * Lock an object in the datastore it belongs to.
     *
     * @param obj  The object to lock.
     * @param lock Lock type.
     */
    public void lockObject(final DatastoreObject obj, final DataStoreLockMode lock, final short options) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "lockObject", obj);
        }

        if (!_coordinator.isActive()) {
            throw PackageHelper.logException(LOGNAME, "lockObject", new DatastoreException("TRANSACTION_INACTIVE"));
        }

        if (LOGGING) {
            LOGGER.info("Locking object");
        }

        // Locking needs the object's own datastore. An object with no DatastoreInfo fails with
        // DATASTORE_UNKNOWN instead of being broadcast.
        final DatastoreInfo info = obj.getDatastoreInfo();

        if (info != null) {
            lockObject(info, obj, lock, options);

            if (LOGGING) {
                LOGGER.exiting(LOGNAME, "lockObject");
            }
        } else {
            throw PackageHelper.logException(LOGNAME, "lockObjects", new DatastoreException("DATASTORE_UNKNOWN", new Object[]{obj}));
        }
    }

    /**
     * Delete an object from the datastore. Returns whether the object was deleted successfully.
     */
    public boolean deleteObject(final DatastoreObject obj) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "deleteObject");
        }

        if (!_coordinator.isActive()) {
            throw PackageHelper.logException(LOGNAME, "deleteObject", new DatastoreException("TRANSACTION_INACTIVE"));
        }

        if (LOGGING) {
            LOGGER.info("Deleting object");
        }

        boolean found = false;

        // Same routing as readObject: primary only when not distributed, otherwise the hinted
        // datastore first and every connection as the fallback.
        if (!_coordinator.isDistributed()) {
            found = deleteObject(_coordinator.getPrimaryDatastoreInfo(), obj);
        } else {
            final DatastoreInfo info = obj.getDatastoreInfo();

            if (info != null) {
                found = deleteObject(info, obj);
            }

            if (!found) {
                found = distributedDeleteObject(obj);
            }
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "deleteObject", new Boolean(found));
        }

        return found;
    }

    /**
     * Execute a query on the datastore and return the matching objects.
     *
     * @return An array of DatastoreLoids of the matching objects, or the rows of a projection.
     */
    public Object[] executeQuery(DatastoreQuery query, final DataStoreLockMode lock, final DataStoreLockMode classLock, final int options) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "executeQuery(query, lock, classLockMode, options)", new Object[]{query, lock, classLock, new Integer(options)});
        }

        if (!_coordinator.isActive() && (lock != DataStoreLockMode.NOLOCK) && ((options & 1) == 0)) {
            throw PackageHelper.logException(LOGNAME, "executeQuery", new DatastoreException("TRANSACTION_INACTIVE"));
        }

        if (LOGGING) {
            LOGGER.log(Level.INFO, "Executing query [{0}]", query);
        }

        Object[] result = (Object[]) null;

        // Captured before the non-distributed branch overwrites the query's datastore list with
        // the primary. An empty array means the query named no datastores.
        final DatastoreInfo[] datastores = query.getDatastores();

        // If we have only one connection (operates like no participant enlisted)
        if (!_coordinator.isDistributed()) {
            // nextDatastore hands out the primary just set. Single-datastore queries, cursor or
            // not, take this path.
            query.setDatastores(_coordinator.getPrimaryDatastoreInfo());
            result = executeQuery(query.nextDatastore(), query, lock, classLock, options);
        } else if (datastores.length == 1) {
            // Single participant in a transaction
            result = executeQuery(datastores[0], query, lock, classLock, options);
        } else {
            // loop if cursor query was successfully split-open on multiple databases
            if (query.isCursorQuery()) {
                // An empty datastore list widens the cursor to every coordinated datastore. Lock,
                // class lock and options are saved on the query so that nextCursorQueryBatch can
                // reuse them on later datastores.
                if (datastores.length == 0) query.setDatastores(_coordinator.getAllDatastoreInfo());
                query.setLock(lock);
                query.setClassLock(classLock);
                query.setOptions(options);
                DatastoreInfo info = query.nextDatastore();

                result = executeQuery(info, query, lock, classLock, options);
                // The number of rows fetched so far is recorded on the query. nextCursorQueryBatch
                // later uses getNumFetchedOtherDatabases to turn a global position into one within
                // the current datastore.
                query.increaseNumFetched(result.length);

                // A short batch means the current datastore is exhausted. Its cursor is closed and
                // the next datastore fills the remainder. With batch size 100 and 40 rows from the
                // first datastore, the second is asked for 60.
                while (result.length < query.getBatchSize()) {
                    closeCursorQuery(query);

                    info = query.nextDatastore();
                    if (info == null) { // cursor end, all databases finished
                        break;
                    }
                    int oldBatchSize = query.getBatchSize();
                    try {
                        // The batch size is temporarily shrunk to the rows still missing, so the
                        // merged result never exceeds the caller's batch size.
                        query.setBatchSize(oldBatchSize - result.length);
                        Object[] nextPart = executeQuery(info, query, lock, classLock, options);
                        query.increaseNumFetched(nextPart.length);
                        if (nextPart.length > 0) {
                            Object[] newResult = new Object[result.length + nextPart.length];
                            System.arraycopy(result, 0, newResult, 0, result.length);
                            System.arraycopy(nextPart, 0, newResult, result.length, nextPart.length);
                            result = newResult;
                        }
                    } finally {
                        // Restoring in finally keeps the caller's batch size intact even when a
                        // datastore fails, so later batches request the full amount again.
                        query.setBatchSize(oldBatchSize);
                    }
                }
            } else {
                // Non-cursor queries over several datastores are sent to all of them at once and
                // the rows are concatenated.
                result = distributedExecuteQuery(query, lock, classLock, options);
            }
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "executeQuery", new Integer(result.length));
        }

        return result;
    }

    public GroupOperationResult groupReadObjects(final DatastoreObject[] objs, final DataStoreLockMode lock, final short options) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "groupReadObjects");
        }

        // Same transaction rule as readObject: outside a transaction, only NOLOCK reads or reads
        // with option bit 1 are accepted.
        if (!_coordinator.isActive() && (lock != DataStoreLockMode.NOLOCK) && ((options & 1) == 0)) {
            throw PackageHelper.logException(LOGNAME, "groupReadObjects", new DatastoreException("TRANSACTION_INACTIVE"));
        }

        if (LOGGING) {
            LOGGER.info("Group reading objects");
        }

        GroupOperationResult result = null;

        // Distributed managers use the hint-driven selective read, which can retry. Otherwise
        // every object is read from the primary in one request.
        if (_coordinator.isDistributed()) {
            result = distributedSelectiveGroupReadObjects(objs, lock, options);
        } else {
            result = groupReadObjects(_coordinator.getPrimaryDatastoreInfo(), objs, lock, options);
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "groupReadObjects");
        }

        return result;
    }

    public GroupOperationResult groupWriteObjects(final DatastoreObject[] objs, final short options) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "groupWriteObjects");
        }

        if (!_coordinator.isActive()) {
            throw PackageHelper.logException(LOGNAME, "groupWriteObjects", new DatastoreException("TRANSACTION_INACTIVE"));
        }

        GroupOperationResult result = null;

        // Listeners are told before any datastore work starts. This happens even if the write
        // later fails, and even for an empty array.
        notifyListeners(FLUSH_EVENT);

        if (!_coordinator.isDistributed()) {
            // Operation 1 is the code this method passes, under a write lock. Deletes pass 2 and
            // timestamp checks pass 3 to the same private method.
            result = groupWriteObjects(_coordinator.getPrimaryDatastoreInfo(), objs, (short) 1, DataStoreLockMode.WLOCK, options);
        } else {
            // Objects are grouped by their datastore. When they all share one datastore, the whole
            // original array goes to that datastore in a single request instead of a fan-out.
            final DatastoreGroupedSet group = new DatastoreGroupedSet();
            group.add(objs);

            if (group.size() == 1) {
                final DatastoreGroupedSet.Entry entry = group.iterator().nextEntry();
                result = groupWriteObjects(entry.getDatastoreInfo(), objs, (short) 1, DataStoreLockMode.WLOCK, options);
            } else {
                result = distributedGroupWriteObjects(group, (short) 1, DataStoreLockMode.WLOCK, options);
            }
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "groupWriteObjects");
        }

        return result;
    }

    public GroupOperationResult groupDeleteObjects(final DatastoreObject[] objs, final short options) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "groupDeleteObjects");
        }

        if (!_coordinator.isActive()) {
            throw PackageHelper.logException(LOGNAME, "groupWriteObjects", new DatastoreException("TRANSACTION_INACTIVE"));
        }

        if (LOGGING) {
            LOGGER.info("Group deleting objects");
        }

        GroupOperationResult result = null;

        if (!_coordinator.isDistributed()) {
            // Deletes reuse the group write machinery with operation 2 and a write lock, but no
            // flush event is sent.
            result = groupWriteObjects(_coordinator.getPrimaryDatastoreInfo(), objs, (short) 2, DataStoreLockMode.WLOCK, options);
        } else {
            final DatastoreGroupedSet group = new DatastoreGroupedSet();
            group.add(objs);

            if (group.size() == 1) {
                final DatastoreGroupedSet.Entry entry = group.iterator().nextEntry();
                result = groupWriteObjects(entry.getDatastoreInfo(), objs, (short) 2, DataStoreLockMode.WLOCK, options);
            } else {
                result = distributedGroupWriteObjects(group, (short) 2, DataStoreLockMode.WLOCK, options);
            }
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "groupDeleteObjects");
        }

        return result;
    }

    public GroupOperationResult groupCheckTimestamps(final DatastoreObject[] objs, final DataStoreLockMode lock) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "groupCheckTimestamps");
        }

        if (!_coordinator.isActive()) {
            throw PackageHelper.logException(LOGNAME, "groupCheckTimestamps", new DatastoreException("TRANSACTION_INACTIVE"));
        }

        if (LOGGING) {
            LOGGER.info("Checking timestamps");
        }

        GroupOperationResult result = null;

        if (!_coordinator.isDistributed()) {
            // Timestamp checks use operation 3 with the caller's lock mode. Options are forced to
            // 0, so no option bits reach the request.
            result = groupWriteObjects(_coordinator.getPrimaryDatastoreInfo(), objs, (short) 3, lock, ((short) 0));
        } else {
            final DatastoreGroupedSet group = new DatastoreGroupedSet();
            group.add(objs);

            if (group.size() == 1) {
                DatastoreGroupedSet.Entry entry = group.iterator().nextEntry();
                result = groupWriteObjects(entry.getDatastoreInfo(), objs, (short) 3, lock, ((short) 0));
            } else {
                result = distributedGroupWriteObjects(group, (short) 3, lock, ((short) 0));
            }
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "groupCheckTimestamps");
        }

        return result;
    }

    public void groupLockObjects(final DatastoreObject[] objs, final DataStoreLockMode lock, final short options) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "groupLockObjects");
        }

        if (!_coordinator.isActive()) {
            throw PackageHelper.logException(LOGNAME, "groupLockObjects", new DatastoreException("TRANSACTION_INACTIVE"));
        }

        if (LOGGING) {
            LOGGER.info("Group locking objects");
        }

        if (!_coordinator.isDistributed()) {
            // The single-datastore and single-group paths lock with one request. More than one
            // group fans out, and an empty group does nothing.
            groupLockObjects(_coordinator.getPrimaryDatastoreInfo(), objs, lock, options);
        } else {
            final DatastoreGroupedSet group = new DatastoreGroupedSet();
            group.add(objs);

            if (group.size() == 1) {
                final DatastoreGroupedSet.Entry entry = group.iterator().nextEntry();
                groupLockObjects(entry.getDatastoreInfo(), objs, lock, options);
            } else if (group.size() > 1) {
                distributedGroupLockObjects(group, lock, options);
            }
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "groupLockObjects");
        }
    }

    /**
     * @return The SchemaEditor given at creation time.
     */
    public SchemaEditor getSchemaEditor() {
        return _editor;
    }

    /**
     * @return The DatastoreInfo for the first datastore connected to.
     */
    public DatastoreInfo getPrimaryDatastoreInfo() {
        return _coordinator.getPrimaryDatastoreInfo();
    }

    /**
     * @return The list of DatastoreInfo s for all coordinated datastores.
     */
    public DatastoreInfo[] getCoordinatedDatastoreInfo() {
        return _coordinator.getCoordinatedDatastoreInfo();
    }

    /**
     * @return True if this DatastoreManager is closed and can not be used.
     */
    public boolean isClosed() {
        if (LOGGING) {
            LOGGER.log(Level.FINER, "isClosed[{0}]", new Boolean(_isClosed));
        }

        return _isClosed;
    }

    public boolean isTransactionActive() {
        return _coordinator.isActive();
    }

    /**
     * @return The normalized URL of the primary datastore.
     */
    public String getName() {
        // The primary datastore's normalized URL is also what toString returns.
        if (LOGGING) {
            LOGGER.log(Level.FINER, "getName[{0}]", _coordinator.getPrimaryDatastoreInfo().getDatabase().getNormalizedURL());
        }

        return _coordinator.getPrimaryDatastoreInfo().getDatabase().getNormalizedURL();
    }

    /**
     * @return Current buffer size used by all group read operations.
     */
    public int getGroupReadBufferSize() {
        if (LOGGING) {
            LOGGER.log(Level.FINER, "getGroupReadBufferSize[{0}]", new Integer(_groupReadBufferSize));
        }

        return _groupReadBufferSize;
    }

    /**
     * @return Current buffer size used by all group write operations.
     */
    public int getGroupWriteBufferSize() {
        if (LOGGING) {
            LOGGER.log(Level.FINER, "getGroupWriteBufferSize[{0}]", new Integer(_groupWriteBufferSize));
        }

        return _groupWriteBufferSize;
    }

    /**
     * Sets the initial buffer size used by group read operations.
     */
    public void setGroupReadBufferSize(int size) {
        if (LOGGING) {
            LOGGER.log(Level.FINER, "setGroupReadBufferSize([{0}])", new Integer(size));
        }

        // Applied from the next group read onwards. Requests already built keep the size they were
        // given.
        _groupReadBufferSize = size;
    }

    /**
     * Sets the initial buffer size used by group write operations.
     */
    public void setGroupWriteBufferSize(int size) {
        if (LOGGING) {
            LOGGER.log(Level.FINER, "setGroupWriteBufferSize([{0}])", new Integer(size));
        }

        _groupWriteBufferSize = size;
    }

    /**
     * @return The normalized URL of the primary database.
     */
    @Override
    public String toString() {
        return getName();
    }

    //--------------------------------------------------------------------------
    //  Package methods.
    //--------------------------------------------------------------------------

    void commitTransaction(final TransactionCallbacks callbacks) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "commitTransaction");
        }

        if (_isClosed) {
            throw PackageHelper.logException(LOGNAME, "commitTransaction", new DatastoreException("ALREADY_CLOSED"));
        }

        // isCommitValid, not isActive, decides whether a commit is allowed. Its exact rule lives
        // in the coordinator.
        if (!_coordinator.isCommitValid()) {
            throw PackageHelper.logException(LOGNAME, "commitTransaction", new DatastoreException("TRANSACTION_INACTIVE"));
        }

        if (LOGGING) {
            LOGGER.info("Committing transaction");
        }

        // Listeners are notified before the commit, then the coordinator commits. The success
        // notification is sent only if commit returns normally, because an exception skips it.
        notifyTransactionListeners(BEFORE_COMPLETION_EVENT);

        _coordinator.commit(callbacks);

        notifyTransactionListeners(SUCCESSFUL_COMPLETION_EVENT);

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "commitTransaction");
        }
    }

    void rollbackTransaction(final TransactionCallbacks callbacks) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "rollbackTransaction");
        }

        if (_isClosed) {
            throw PackageHelper.logException(LOGNAME, "rollbackTransaction", new DatastoreException("ALREADY_CLOSED"));
        }

        // Validity comes from isRollbackValid. When it passes, the rollback runs first and
        // listeners then receive the failed-completion notification.
        if (!_coordinator.isRollbackValid()) {
            throw PackageHelper.logException(LOGNAME, "rollbackTransaction", new DatastoreException("TRANSACTION_INACTIVE"));
        }

        if (LOGGING) {
            LOGGER.info("Rolling back transaction");
        }

        _coordinator.rollback(callbacks);

        notifyTransactionListeners(FAILED_COMPLETION_EVENT);

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "rollbackTransaction");
        }
    }

    //--------------------------------------------------------------------------
    //  The read methods.
    //--------------------------------------------------------------------------

    private boolean readObject(final DatastoreInfo info, final DatastoreObject obj, final DataStoreLockMode lock, final short options) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "readObject", new Object[]{info, obj});
        }

        boolean found = false;
        Connection connection = null;
        boolean isNonTransactionalConnection = false;

        // The caller-supplied info selects the datastore. Outside a transaction the connection is
        // borrowed and is always released in the finally block.
        if (!_coordinator.isActive()) {
            connection = getNonTransactionalConnection(info);
            isNonTransactionalConnection = true;
        } else {
            connection = _coordinator.getConnection(info);
        }

        if (LOGGING) {
            LOGGER.log(Level.INFO, "Reading object [{0}] from datastore [{1}]", new Object[]{obj, connection.getDatastoreInfo()});
        }
        // Caller option bits map onto the request with their positions swapped: bit 1 becomes 2,
        // and bit 2 becomes 1. For example, options 1 gives rpcOptions 2, and options 3 gives 3.
        short rpcOptions = 0;

        if ((options & 1) != 0) {
            rpcOptions |= 2;
        }

        if ((options & 2) != 0) {
            rpcOptions |= 1;
        }

        try {
            final IRequest request =
                    connection.getObjectReadRequest(obj, lock.LOCK, rpcOptions, _statistics);
            int error = request.execute();

            // SM_E_NO_SUCH_OBJECT and SCH_OBJ_NOT_FOUND simply mean not found and return false.
            // Any other error is thrown. On success the object is bound to this manager and to the
            // given info.
            if ((error != DatastoreErrorCodes.SM_E_NO_SUCH_OBJECT) && (error != DatastoreErrorCodes.SCH_OBJ_NOT_FOUND)) {
                PackageHelper.throwIfDatastoreError(LOGNAME, "readObject", request, connection.getConnectionInfo(), connection.getDatastoreInfo());
                obj.connectAndInitTimestampFromBytes(this, info);
                found = true;
            }
        } catch (final IOException e) {
            throw PackageHelper.logException(LOGNAME, "readObject", new DatastoreException(e, connection.getConnectionInfo().getName()));
        } finally {
            if (isNonTransactionalConnection) {
                _coordinator.releaseNonTransactionalConnection(connection);
            }
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "readObject", new Boolean(found));
        }

        return found;
    }

    /**
     * Broadcasts the read to every connection, so that an object with no usable hint can still be
     * found on whichever datastore holds it.
     */
    private boolean distributedReadObject(final DatastoreObject obj, final DataStoreLockMode lock, final short options) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "distributedReadObject", obj);
        }

        Connection[] connections = (Connection[]) null;
        boolean isNontransactionalConnection = false;

        // Outside a transaction, one connection is borrowed per ConnectionInfo. Each one is
        // released inside the reply loop, using the request owner to identify it.
        if (!_coordinator.isActive()) {
            final ConnectionInfo[] info = _coordinator.getAllConnectionInfo();
            connections = new Connection[info.length];

            for (int i = 0; i < info.length; i++) {
                connections[i] = _coordinator.getNonTransactionalConnection(info[i]);
            }

            isNontransactionalConnection = true;
        } else {
            connections = _coordinator.getAllConnections();
        }

        short rpcOptions = 0;

        if ((options & 1) != 0) {
            rpcOptions |= 2;
        }

        if ((options & 2) != 0) {
            rpcOptions |= 1;
        }

        final IRequest[] requests = new IRequest[connections.length];

        for (int i = 0; i < requests.length; i++) {
            requests[i] = connections[i].getObjectReadRequest(obj, lock.LOCK, rpcOptions, _statistics);
        }

        // All requests go out through the coordinator together, and the replies are examined
        // afterwards in request order.
        _coordinator.send(requests);

        final List exceptions = new ArrayList();
        boolean found = false;

        // Each reply either is a not-found (ignored), a datastore error or an I/O failure
        // (collected), or a hit. The errors are thrown together only after every reply has been
        // processed.
        for (int i = 0; i < requests.length; i++) {
            final Connection connection = (Connection) requests[i].getRequestOwner();
            requests[i].getNetObject();
            final int error = requests[i].getError();

            if (error != 0) {
                if ((error != DatastoreErrorCodes.SM_E_NO_SUCH_OBJECT) && (error != DatastoreErrorCodes.SCH_OBJ_NOT_FOUND)) {
                    if (LOGGING) {
                        LOGGER.log(Level.FINER, "Datastore error [{0}] during read", new Integer(error));
                    }

                    exceptions.add(new DatastoreException(error, RPC_OBJ_RD.class.getName(), connection.getConnectionInfo().getName(), connection.getDatastoreInfo(),
                                    requests[i].getErrorStack()));
                }
            } else if (requests[i].getException() != null) {
                if (LOGGING) {
                    LOGGER.log(Level.FINER, "I/O error [{0}] during read", requests[i].getException().getMessage());
                }

                exceptions.add(new DatastoreException(requests[i].getException(), connection.getConnectionInfo().getName()));
            } else {
                // Every successful reply rebinds the object, so when several datastores answer,
                // the last one in request order is the one recorded.
                obj.connectAndInitTimestampFromBytes(this, connection.getDatastoreInfo());

                found = true;
            }

            if (isNontransactionalConnection) {
                _coordinator.releaseNonTransactionalConnection(connection);
            }
        }

        PackageHelper.throwIfNestedExceptions(LOGNAME, "distributedReadObject", exceptions);

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "distributedReadObject", new Boolean(found));
        }

        return found;
    }

    //--------------------------------------------------------------------------
    //  The lock methods.
    //--------------------------------------------------------------------------

    private void lockObject(final DatastoreInfo info, final DatastoreObject obj, final DataStoreLockMode lock, final short options) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "lockObject", new Object[]{info, obj, lock, new Short(options)});
        }

        final Connection connection = _coordinator.getConnection(info);

        if (LOGGING) {
            LOGGER.log(Level.INFO, "Locking object in datastore [{0}]", info);
        }
        // Same swapped option-bit mapping as the read path: caller bit 1 becomes request bit 2,
        // and bit 2 becomes bit 1.
        short rpcOptions = 0;

        if ((options & 1) != 0) {
            rpcOptions |= 2;
        }

        if ((options & 2) != 0) {
            rpcOptions |= 1;
        }

        try {
            final IRequest request =
                    connection.getObjectLockRequest(obj, lock.LOCK, rpcOptions, _statistics);
            request.execute();
            PackageHelper.throwIfDatastoreError(LOGNAME, "lockObject", request, connection.getConnectionInfo(), connection.getDatastoreInfo());
        } catch (final IOException e) {
            throw PackageHelper.logException(LOGNAME, "lockObject", new DatastoreException(e, connection.getConnectionInfo().getName()));
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "lockObject");
        }
    }

    //--------------------------------------------------------------------------
    //  The delete methods.
    //--------------------------------------------------------------------------

    private boolean deleteObject(final DatastoreInfo info, final DatastoreObject obj) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "deleteObject", new Object[]{info, obj});
        }

        boolean found = false;
        final Connection connection = _coordinator.getConnection(info);

        if (LOGGING) {
            LOGGER.log(Level.INFO, "Deleting object [{0}] from datastore [{1}]", new Object[]{obj, info});
        }

        try {
            final IRequest request =
                    connection.getObjectDeleteRequest(obj, _statistics);
            final int error = request.execute();

            // Not-found codes are SM_E_NO_SUCH_OBJECT and SM_E_KEY_NOT_FOUND here, which differ
            // from the read path. Only a real deletion marks the connection as a participant and
            // returns true.
            if ((error != DatastoreErrorCodes.SM_E_NO_SUCH_OBJECT) && (error != DatastoreErrorCodes.SM_E_KEY_NOT_FOUND)) {
                PackageHelper.throwIfDatastoreError(LOGNAME, "deleteObject", request, connection.getConnectionInfo(), connection.getDatastoreInfo());

                found = true;

                connection.setParticipant();
            }
        } catch (final IOException e) {
            throw PackageHelper.logException(LOGNAME, "deleteObject", new DatastoreException(e, connection.getConnectionInfo().getName()));
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "deleteObject", new Boolean(found));
        }

        return found;
    }

    private boolean distributedDeleteObject(final DatastoreObject obj) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "distributedDeleteObject", obj);
        }

        // Uses the coordinator's transactional connections only. The public deleteObject has
        // already required an active transaction.
        final Connection[] connections = _coordinator.getAllConnections();
        final IRequest[] requests = new IRequest[connections.length];

        for (int i = 0; i < requests.length; i++) {
            requests[i] = connections[i].getObjectDeleteRequest(obj, _statistics);
        }

        _coordinator.send(requests);

        final List exceptions = new ArrayList();
        boolean found = false;

        for (int i = 0; i < requests.length; i++) {
            final Connection connection = (Connection) requests[i].getRequestOwner();
            int error = requests[i].getError();

            if (error != 0) {
                if ((error != DatastoreErrorCodes.SM_E_NO_SUCH_OBJECT) && (error != DatastoreErrorCodes.SM_E_KEY_NOT_FOUND)) {
                    if (LOGGING) {
                        LOGGER.log(Level.FINER, "Datastore error [{0}] during delete", new Integer(error));
                    }

                    exceptions.add(new DatastoreException(error, RPC_OBJ_DELETE.class.getName(), connection.getConnectionInfo().getName(), connection.getDatastoreInfo(),
                                    requests[i].getErrorStack()));
                }
            } else if (requests[i].getException() != null) {
                if (LOGGING) {
                    LOGGER.log(Level.FINER, "I/O error [{0}] during delete", requests[i].getException().getMessage());
                }

                exceptions.add(new DatastoreException(requests[i].getException(), connection.getConnectionInfo().getName()));
            } else {
                // Each datastore that actually deleted the object becomes a participant, so the
                // commit covers every one of them.
                found = true;
                connection.setParticipant();
            }
        }

        PackageHelper.throwIfNestedExceptions(LOGNAME, "distributedDeleteObject", exceptions);

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "distributedDeleteObject", new Boolean(found));
        }

        return found;
    }

    //--------------------------------------------------------------------------
    //  The query methods.
    //--------------------------------------------------------------------------

    private Object[] executeQuery(final DatastoreInfo info, final DatastoreQuery query, final DataStoreLockMode lock, final DataStoreLockMode classLock, final int options) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "executeQuery", info);
        }

        Connection connection = null;
        boolean isNontransactionalConnection = false;

        if (!_coordinator.isActive()) {
            connection = getNonTransactionalConnection(info);
            isNontransactionalConnection = true;
        } else {
            connection = _coordinator.getConnection(info);
        }

        short rpcOptions = 0;
        Object[] result = (Object[]) null;
        final SchemaEditor editor = getSchemaEditor();

        try {
            // Compile the query. This will deliver a byte array to send to
            // the server.
            final CompiledQuery compiledQuery = query.compile(editor, info);
            // The encoding flag is stored on the query so that later cursor fetches for this query
            // use the same encoding as the compiled form.
            query.setUTF8(compiledQuery.isUTF8());

            if (LOGGING) {
                LOGGER.log(Level.FINER, "Executing query on datastore [{0}]", new Object[]{connection.getDatastoreInfo()});
            }

            // Prepare and send the request.
            final IRequest request =
                    connection.getQueryExecuteRequest(compiledQuery, lock.LOCK, classLock.LOCK, rpcOptions, _statistics, compiledQuery.isUTF8());
            request.execute();
            // For cursor queries, the query records whether it ran after the primary failed, and
            // which instance lock it holds. Both are set before the error check, so they are
            // recorded even when the request failed.
            if (query.isCursorQuery()) {
                if (connection.getStatus() == IRequestOwnerConstants.PRIMARY_FAILED) query.setExecutedOnSecondary();
                query.setInstanceLock(lock.LOCK);
            }

            // Results are copied onto the query only after a successful reply. The result id is
            // what later cursor fetches and closeCursorQuery rely on.
            PackageHelper.throwIfDatastoreError(LOGNAME, "executeQuery", request, connection.getConnectionInfo(), connection.getDatastoreInfo());

            // Get the results.
            query.setResultId(request.getResultId());
            query.setProperties(request.getProperties());
            query.setRepFactors(request.getRepFactors());
            query.setTypeIds(request.getTypeIds());
            query.setNumColumns(request.getNumOfColumns());
            final int[] columnDescriptions = request.getColumnDescriptions();
            final int[] repFactors = request.getRepFactors();
            final long[] loids = request.getResultObjects();
            final Object[] projectionResults = request.getProjectionResults();

            // If it isn't a projection just convert the long[] to DatastoreLoids.
            if ((columnDescriptions == null) || ((columnDescriptions.length == 1) && (columnDescriptions[0] == 10) && (repFactors[0] == 1))) {
                // The non-projection case: column descriptions are null, or there is exactly one
                // column described as 10 with replication factor 1. Only the latter names a class
                // to resolve for the projection classes.
                DatastoreSchemaClass cls = null;

                if (columnDescriptions != null) {
                    cls = editor.findClass(query.getColumnClass(0), info);
                }

                query.setProjectionClasses(new UserSchemaClass[]{(cls != null) ? cls.getUserSchemaClass() : null});

                if (LOGGING) {
                    LOGGER.log(Level.INFO, "Query on datastore [{0}] returned [{1}] objects", new Object[]{connection.getDatastoreInfo(), new Integer(loids.length)});
                }

                result = new Object[loids.length];

                // Cursor results keep every LOID, duplicates included, so that positions match the
                // server's cursor.
                if (query.isCursorQuery()) {
                    for (int i = 0; i < loids.length; i++) {
                        result[i] = new DatastoreLoid(loids[i], info);
                    }

                } else {
                    // Make sure we don't have duplicates in the result array.
                    int numDistinct = 0;
                    // Non-cursor results drop duplicates by DatastoreLoid equality, keeping the
                    // first occurrence. For example, LOIDs 5, 7, 5 yield 5 and 7.
                    Set loidSet = new HashSet(loids.length);

                    for (int i = 0; i < loids.length; i++) {
                        DatastoreLoid obj = new DatastoreLoid(loids[i], info);

                        if (loidSet.add(obj)) {
                            result[numDistinct] = obj;
                            numDistinct++;
                        }
                    }

                    loidSet = null;

                    // Only when something was dropped is the result copied into a right-sized
                    // array. In the 5, 7, 5 example, the 3-slot array becomes 2 slots.
                    if (loids.length - numDistinct > 0) {
                        // relase extra entries in result
                        Object[] _result = new Object[numDistinct];
                        System.arraycopy(result, 0, _result, 0, numDistinct);
                        result = _result;
                    }
                }
            } else {
                // Resolve the column classes if it's a projection.
                UserSchemaClass[] columnClasses = new UserSchemaClass[columnDescriptions.length];

                // For a projection, one class is resolved per column described as 10. Other
                // columns keep a null class entry.
                for (int column = 0; column < columnDescriptions.length; column++) {
                    if (columnDescriptions[column] == 10) {
                        final DatastoreSchemaClass dsc = editor.findClass(query.getColumnClass(column), info);
                        columnClasses[column] = (dsc != null) ? dsc.getUserSchemaClass() : (UserSchemaClass) null;
                    }
                }

                query.setProjectionClasses(columnClasses);
                // Projection rows are returned in the same array, after their Long values in
                // columns described as 10 are replaced in place by DatastoreLoid objects.
                result = projectionResults;

                // Make LOID instances from LOID Longs.
                if (LOGGING) {
                    LOGGER.log(Level.INFO, "Query on datastore [{0}] returned [{1}] columns", new Object[]{connection.getDatastoreInfo(), new Integer(projectionResults.length)});
                }

                for (int row = 0; row < projectionResults.length; row++) {
                    for (int column = 0; column < columnDescriptions.length; column++) {
                        if (columnDescriptions[column] == 10) {
                            if (repFactors[column] != 1) {
                                Object[] cell = (Object[]) null;

                                // With a single replicated column, the row itself is the cell
                                // array. With several columns, each row is an array of columns and
                                // the cell is one of its elements.
                                if (columnDescriptions.length == 1) {
                                    cell = (Object[]) projectionResults[row];
                                } else {
                                    cell = (Object[]) ((Object[]) projectionResults[row])[column];
                                }

                                for (int element = 0; element < cell.length; element++) {
                                    cell[element] = makeLoid(info, ((Long) cell[element]).longValue());
                                }
                            } else {
                                ((Object[]) projectionResults[row])[column] = makeLoid(info, ((Long) ((Object[]) projectionResults[row])[column]).longValue());
                            }
                        }
                    }
                }
            }
        } catch (final IOException e) {
            throw PackageHelper.logException(LOGNAME, "executeQuery", new DatastoreException(e, connection.getConnectionInfo().getName()));
        } finally {
            if (isNontransactionalConnection) {
                _coordinator.releaseNonTransactionalConnection(connection);
            }
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "executeQuery", new Integer(result.length));
        }

        return result;
    }

    /**
     * Binds a raw LOID to the datastore that returned it, so that later reads and locks can go
     * back to that datastore.
     */
    private DatastoreLoid makeLoid(final DatastoreInfo info, final long loid) {
        final DatastoreLoid obj = new DatastoreLoid(loid, info);

        return obj;
    }

    private Object[] distributedExecuteQuery(final DatastoreQuery query, final DataStoreLockMode lock, final DataStoreLockMode classLock, final int options) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "distributedExecuteQuery");
        }

        Connection[] connections = (Connection[]) null;
        boolean isNontransactionalConnection = false;

        // Connections come from the query's datastore list, or from every connection when the list
        // is empty. Outside a transaction they are borrowed and released together after the merge.
        if (!_coordinator.isActive()) {
            final DatastoreInfo[] datastores = query.getDatastores();

            if (datastores.length == 0) {
                final ConnectionInfo[] info = _coordinator.getAllConnectionInfo();
                connections = new Connection[info.length];

                for (int i = 0; i < info.length; i++) {
                    connections[i] = _coordinator.getNonTransactionalConnection(info[i]);
                }
            } else {
                connections = new Connection[datastores.length];

                for (int i = 0; i < datastores.length; i++) {
                    connections[i] = _coordinator.getNonTransactionalConnection(_coordinator.getConnectionInfo(datastores[i]));
                }
            }

            isNontransactionalConnection = true;
        } else {
            final DatastoreInfo[] datastores = query.getDatastores();

            if (datastores.length != 0) {
                connections = new Connection[datastores.length];

                for (int i = 0; i < datastores.length; i++) {
                    connections[i] = _coordinator.getConnection(datastores[i]);
                }
            } else {
                connections = _coordinator.getAllConnections();
            }
        }

        final List result = new ArrayList();
        final List exceptions = new ArrayList();
        short rpcOptions = 0;
        final IRequest[] requests = new IRequest[connections.length];

        // The query is compiled once per target datastore, since compile takes that datastore's
        // info. Every request uses rpcOptions 0.
        for (int requestIdx = 0; requestIdx < requests.length; requestIdx++) {
            CompiledQuery compiledQuery = query.compile(getSchemaEditor(), connections[requestIdx].getDatastoreInfo());

            if (LOGGING) {
                LOGGER.log(Level.FINER, "Executing query on datastore [{0}]", new Object[]{connections[requestIdx].getDatastoreInfo()});
            }

            requests[requestIdx] =
                    connections[requestIdx].getQueryExecuteRequest(compiledQuery, lock.LOCK, classLock.LOCK, rpcOptions, _statistics, compiledQuery.isUTF8());
        }

        _coordinator.send(requests);

        // ignore for the time being the resultId in case of distributes queries
        query.setResultId(null);
        // Result metadata is taken from the first reply only. The result id is cleared, so the
        // merged result cannot be continued as a single server cursor.
        query.setProperties(requests[0].getProperties());
        query.setRepFactors(requests[0].getRepFactors());
        query.setTypeIds(requests[0].getTypeIds());
        query.setNumColumns(requests[0].getNumOfColumns());
        final int[] columnDescriptions = requests[0].getColumnDescriptions();
        final int[] repFactors = requests[0].getRepFactors();
        // The same non-projection test as the single-datastore path, applied to the first reply's
        // column descriptions for every reply.
        final boolean isProjection = (columnDescriptions != null)
                && ((columnDescriptions.length != 1) || (columnDescriptions[0] != 10) || (repFactors[0] != 1));

        for (int requestIdx = 0; requestIdx < requests.length; requestIdx++) {
            final Connection connection = (Connection) requests[requestIdx].getRequestOwner();
            final int error = requests[requestIdx].getError();

            if (error != 0) {
                if (LOGGING) {
                    LOGGER.log(Level.FINER, "Datastore error [{0}] during execute query", new Integer(error));
                }

                exceptions.add(new DatastoreException(error, RPC_QRY_EXECUTE.class.getName(), connection.getConnectionInfo().getName(), connection.getDatastoreInfo(),
                                requests[requestIdx].getErrorStack()));
            } else if (requests[requestIdx].getException() != null) {
                if (LOGGING) {
                    LOGGER.log(Level.FINER, "I/O error [{0}] during execute query", requests[requestIdx].getException().getMessage());
                }

                exceptions.add(new DatastoreException(requests[requestIdx].getException(), connection.getConnectionInfo().getName()));
            } else {
                // Projection rows from each datastore get LOIDs bound to that reply's datastore
                // and are appended in request order.
                if (isProjection) {
                    final Object[] projectionResults = requests[requestIdx].getProjectionResults();

                    // Make LOID instances from LOID Longs.
                    for (int row = 0; row < projectionResults.length; row++) {
                        for (int column = 0; column < columnDescriptions.length; column++) {
                            if (columnDescriptions[column] == 10) {
                                if (repFactors[column] != 1) {
                                    Object[] cell = (Object[]) null;

                                    if (columnDescriptions.length == 1) {
                                        cell = (Object[]) projectionResults[row];
                                    } else {
                                        cell = (Object[]) ((Object[]) projectionResults[row])[column];
                                    }

                                    for (int element = 0; element < cell.length; element++) {
                                        cell[element] = makeLoid(connection.getDatastoreInfo(), ((Long) cell[element]).longValue());
                                    }
                                } else {
                                    ((Object[]) projectionResults[row])[column] = makeLoid(connection.getDatastoreInfo(), ((Long) ((Object[]) projectionResults[row])[column]).longValue());
                                }
                            }
                        }
                    }

                    result.addAll(Arrays.asList(projectionResults));
                } else {
                    final long[] loids = requests[requestIdx].getResultObjects();
                    // Cursor queries keep duplicates. Otherwise, duplicates are removed within
                    // each datastore's reply only, so the same LOID from two datastores still
                    // appears twice if the two DatastoreLoids are not equal.
                    if (query.isCursorQuery()) {
                        if (LOGGING) {
                            LOGGER.log(Level.INFO, "Query on datastore [{0}] returned [{1}] objects", new Object[]{connection.getDatastoreInfo(), new Integer(loids.length)});
                        }
                        for (int i = 0; i < loids.length; i++) {
                            DatastoreLoid obj = new DatastoreLoid(loids[i], connection.getDatastoreInfo());
                            result.add(obj);
                        }
                    } else {
                        // Make sure we don't have duplicates in the result array.
                        final Set loidSet = new HashSet(loids.length);
                        final List partialResult = new ArrayList();
                        for (int i = 0; i < loids.length; i++) {
                            final DatastoreLoid obj = new DatastoreLoid(loids[i], connection.getDatastoreInfo());

                            if (loidSet.add(obj)) {
                                partialResult.add(obj);
                            }
                        }
                        result.addAll(partialResult);
                    }
                }
            }
        }

        // Resolve the column classes.
        final SchemaEditor editor = getSchemaEditor();
        DatastoreSchemaClass cls = null;

        if (isProjection) {
            UserSchemaClass[] columnClasses = new UserSchemaClass[columnDescriptions.length];

            for (int column = 0; column < columnDescriptions.length; column++) {
                if (columnDescriptions[column] == 10) {
                    // Column classes are resolved against the first connection's datastore, so all
                    // datastores are assumed to share those classes.
                    cls = editor.findClass(query.getColumnClass(column), connections[0].getDatastoreInfo());
                    columnClasses[column] = (cls != null) ? cls.getUserSchemaClass() : (UserSchemaClass) null;
                }
            }

            query.setProjectionClasses(columnClasses);
        } else {
            if (columnDescriptions != null) {
                cls = editor.findClass(query.getColumnClass(0), connections[0].getDatastoreInfo());
            }

            query.setProjectionClasses(new UserSchemaClass[]{(cls != null) ? cls.getUserSchemaClass() : (UserSchemaClass) null});
        }

        // Borrowed connections are released before collected errors are thrown, so a failing
        // datastore does not keep them out of the pool.
        if (isNontransactionalConnection) {
            for (int i = 0; i < connections.length; i++) {
                _coordinator.releaseNonTransactionalConnection(connections[i]);
            }
        }

        PackageHelper.throwIfNestedExceptions(LOGNAME, "distributedExecuteQuery", exceptions);

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "distributedExecuteQuery");
        }

        // The merged list becomes a plain Object array: DatastoreLoids for ordinary queries, or
        // row arrays for projections.
        return result.toArray();
    }

    //--------------------------------------------------------------------------
    //  The group read methods.
    //--------------------------------------------------------------------------

    private GroupOperationResult groupReadObjects(final DatastoreInfo info, final DatastoreObject[] objs, final DataStoreLockMode lock,
                                                  final short options) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "groupReadObjects", info);
        }

        Connection connection = null;
        boolean isNontransactionalConnection = false;

        if (!_coordinator.isActive()) {
            connection = getNonTransactionalConnection(info);
            isNontransactionalConnection = true;
        } else {
            connection = _coordinator.getConnection(info);
        }

        if (LOGGING) {
            LOGGER.log(Level.INFO, "Group reading objects from datastore [{0}]", connection.getDatastoreInfo());
        }

        // Objects are cleared before the read so that isReadable afterwards reflects only this
        // read, not a value left from an earlier one.
        try {
            // clear the previously read contents of all instances that
            // will be refreshed
            clearObjectsForReading(objs);

            final IRequest request = connection.getGroupReadRequest(objs, lock.LOCK, options, _groupReadBufferSize, _statistics);
            request.execute();
            // Only request-level errors are thrown. Individual missing objects are not errors;
            // they show up as unreadable objects in the loop below.
            PackageHelper.throwIfDatastoreError(LOGNAME, "groupReadObjects", request, connection.getConnectionInfo(), connection.getDatastoreInfo());
            // Objects not found are detected below via isReadable().
        } catch (final IOException e) {
            throw PackageHelper.logException(LOGNAME, "readObject", new DatastoreException(e, connection.getConnectionInfo().toString()));
        } finally {
            if (isNontransactionalConnection) {
                _coordinator.releaseNonTransactionalConnection(connection);
            }
        }

        // Initialize the states of the the read objects.
        int objectsFound = 0;

        // Readable objects are bound to this manager and to the given datastore, and are counted.
        for (int i = 0; i < objs.length; i++) {
            if (objs[i].isReadable()) {
                objs[i].connectAndInitTimestampFromBytes(this, info);
                objectsFound++;
            } else if (LOGGING) {
                LOGGER.log(Level.FINEST, "Object [{0}] not found", objs[i]);
            }
        }

        GroupOperationResult result = null;

        // check if all objects were found
        if (objectsFound < objs.length) {
            // For example, four objects with three readable produce a not-found array of length 1
            // holding the missing object's LOID. The result is null when all were found.
            final long[] loids = new long[objs.length - objectsFound];
            int j = 0;

            for (int i = 0; i < objs.length; i++) {
                if (!objs[i].isReadable()) {
                    loids[j++] = objs[i].getLOID();
                }
            }

            result = new GroupOperationResult(null, loids);
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "groupReadObjects");
        }

        return result;
    }

    private GroupOperationResult distributedSelectiveGroupReadObjects(DatastoreObject[] objs, final DataStoreLockMode lock,
                                                                      final short options) {
        int i, idx;

        // clear the previously read contents of all instances that
        // will be refreshed
        clearObjectsForReading(objs);

        // Rows 0 to numCons-1 collect objects hinted to each connection index. The extra row
        // numCons collects objects without a hint. Every row starts with full capacity.
        final int numCons = _coordinator.getNumConnections();
        final int[] counts = new int[numCons + 1];
        final DatastoreObject[][] dsos = new DatastoreObject[numCons + 1][];

        for (i = 0; i < numCons + 1; i++) {
            dsos[i] = new DatastoreObject[objs.length];
        }

        for (i = 0; i < objs.length; ++i) {
            if (objs[i].getDatastoreInfo() == null) {
                idx = numCons;
            } else {
                idx = objs[i].getDatastoreInfo().getConnectionIndex();
            }
            dsos[idx][counts[idx]++] = objs[i];
        }

        // For example, with 2 connections and 5 objects, where 2 are hinted to connection 0, 1 to
        // connection 1 and 2 have no hint, counts becomes 2, 1, 2 and numNotHinted is 2.
        int numNotHinted = counts[numCons];

        // When nothing is hinted, every connection is asked for every object. The last row still
        // holds the full array that the not-found count is based on.
        if (numNotHinted == objs.length) {
            // No object is hinted - read all objects from every connection
            for (i = 0; i <= numCons; ++i) {
                dsos[i] = objs;
            }
            return distributedGroupReadObjects(dsos, lock, options);
        }

        // Each connection gets its hinted objects followed by all unhinted ones. In the example,
        // connection 0 gets 4 objects and connection 1 gets 3, and the last row becomes the full
        // list of 5.
        for (i = 0; i < numCons; ++i) {
            DatastoreObject[] arr = new DatastoreObject[counts[i] + numNotHinted];
            System.arraycopy(dsos[i], 0, arr, 0, counts[i]);
            System.arraycopy(dsos[numCons], 0, arr, counts[i], numNotHinted);
            dsos[i] = arr;
        }
        dsos[numCons] = objs;

        GroupOperationResult result = distributedGroupReadObjects(dsos, lock, options);

        // A non-null result means some objects were not read. Objects that had a hint lose it and
        // are retried against every connection. Objects that never had a hint are counted as
        // failures at once.
        if (result != null) {
            // Means some objects were not hinted or hinted to a different database
            // We need to call again for those objects that have hints that could not be resolved
            // so we move them in the tryAgain array
            // Error will remain then only for objects that lack the correct hint.
            ArrayList tryAgainList = new ArrayList();
            ArrayList failedList = new ArrayList();

            for (i = 0; i < objs.length; ++i) {
                if (!objs[i].isReadable()) {
                    if (objs[i].getDatastoreInfo() != null) {
                        objs[i].setDatastoreInfo(null);
                        tryAgainList.add(objs[i]);
                    } else {
                        failedList.add(objs[i]);
                    }
                }
            }

            // If no hinted object failed, the first pass's result is returned unchanged. Otherwise
            // it is replaced by the retry's misses plus the unhinted failures.
            if (tryAgainList.size() > 0) {
                objs = (DatastoreObject[]) tryAgainList.toArray(new DatastoreObject[tryAgainList.size()]);
                for (i = 0; i <= numCons; i++) {
                    dsos[i] = objs;
                }

                GroupOperationResult retryResult = distributedGroupReadObjects(dsos, lock, options);
                // The failed unhinted LOIDs come first, followed by whatever the retry still
                // missed. A null retry result adds nothing.
                long[] loids = new long[(retryResult == null ? 0 : retryResult.objectsNotFound.length) + failedList.size()];

                for (i = 0; i < failedList.size(); ++i) {
                    loids[i] = ((DatastoreObject) failedList.get(i)).getLOID();
                }

                if (retryResult != null) {
                    System.arraycopy(retryResult.objectsNotFound, 0, loids, failedList.size(), retryResult.objectsNotFound.length);
                }

                result = new GroupOperationResult(null, loids);
            }
        }

        return result;
    }

    /**
     * objs holds one row per connection, plus a final row with every object involved. That final
     * row is used only to list the LOIDs that remain unreadable.
     */
    private GroupOperationResult distributedGroupReadObjects(final DatastoreObject[][] objs, final DataStoreLockMode lock, final short options) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "distributedGroupReadObjects");
        }

        Connection[] connections = (Connection[]) null;
        boolean isNontransactionalConnection = false;

        if (!_coordinator.isActive()) {
            final ConnectionInfo[] info = _coordinator.getAllConnectionInfo();

            connections = new Connection[info.length];

            for (int i = 0; i < info.length; i++) {
                connections[i] = _coordinator.getNonTransactionalConnection(info[i]);
            }

            isNontransactionalConnection = true;
        } else {
            connections = _coordinator.getAllConnections();
        }

        // Request i reads row i on connection i, so the rows must be ordered to match the
        // coordinator's connection order.
        final IRequest[] requests = new IRequest[connections.length];

        for (int i = 0; i < requests.length; i++) {
            if (LOGGING) {
                LOGGER.log(Level.INFO, "Group reading objects from datastore [{0}]", connections[i].getDatastoreInfo());
            }

            // get the group read request
            requests[i] = connections[i].getGroupReadRequest(objs[i], lock.LOCK, options, _groupReadBufferSize, _statistics);
        }

        // send the request, check on the non-IO error and then initialize the local object instances
        _coordinator.send(requests);

        final List exceptions = new ArrayList();
        int numObjsFound = 0;

        for (int requestIdx = 0; requestIdx < requests.length; requestIdx++) {
            final Connection connection = (Connection) requests[requestIdx].getRequestOwner();
            final int error = requests[requestIdx].getError();

            if (error != 0) {
                if (LOGGING) {
                    LOGGER.log(Level.FINER, "Datastore error [{0}] during group read", new Integer(error));
                }
                exceptions.add(new DatastoreException(error, RPC_OBJ_GREAD.class.getName(), connection.getConnectionInfo().getName(), connection.getDatastoreInfo(),
                                requests[requestIdx].getErrorStack()));
            } else {
                if (requests[requestIdx].getException() == null) {
                    // Objects not listed as missing in a successful reply are bound to that
                    // reply's datastore and counted.
                    final Set objectsNotFound = requests[requestIdx].getObjectsNotFound();

                    for (int i = 0; i < objs[requestIdx].length; i++) {
                        if (!objectsNotFound.contains(objs[requestIdx][i])) {
                            objs[requestIdx][i].connectAndInitTimestampFromBytes(this, connection.getDatastoreInfo());

                            numObjsFound++;
                        }
                    }
                } else {
                    if (LOGGING) {
                        LOGGER.log(Level.FINER, "I/O error [{0}] during group read", requests[requestIdx].getException().getMessage());
                    }
                    exceptions.add(new DatastoreException(requests[requestIdx].getException(), connection.getConnectionInfo().getName()));
                }
            }

            // Each borrowed connection is released as soon as its reply is handled, whether the
            // reply succeeded or failed.
            if (isNontransactionalConnection) {
                _coordinator.releaseNonTransactionalConnection(connection);
            }
        }

        PackageHelper.throwIfNestedExceptions(LOGNAME, "distributedGroupReadObjects", exceptions);

        GroupOperationResult result = null;
        // The final row sits at index numCons. If fewer objects were counted as found than it
        // holds, its unreadable entries become the not-found list.
        final int numCons = _coordinator.getNumConnections();

        // check if all objects were found
        if (numObjsFound < objs[numCons].length) {
            final long[] loids = new long[objs[numCons].length - numObjsFound];

            for (int i = 0, j = 0; i < objs[numCons].length; i++) {
                if (!objs[numCons][i].isReadable()) {
                    loids[j++] = objs[numCons][i].getLOID();
                }
            }

            result = new GroupOperationResult(null, loids);
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "distributedGroupReadObjects");
        }

        return result;
    }

    //--------------------------------------------------------------------------
    //  The group update methods.
    //--------------------------------------------------------------------------

    private GroupOperationResult groupWriteObjects(final DatastoreInfo info, final DatastoreObject[] objs, final short operation,
                                                   final DataStoreLockMode lock, final short options) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "groupWriteObjects", info);
        }

        final Connection connection = _coordinator.getConnection(info);
        // The connection becomes a participant before the request, so a write, delete or timestamp
        // check is always included in the commit.
        connection.setParticipant();

        if (LOGGING) {
            LOGGER.log(Level.INFO, "Group writing objects to datastore [{0}]", connection.getDatastoreInfo());
        }
        short rpcOptions = 0;

        // Only caller option bit 4 is passed on, as request bit 1. For example, options 5 gives
        // rpcOptions 1.
        if ((options & 4) != 0) {
            rpcOptions |= 1;
        }

        GroupOperationResult result = null;

        try {
            final IRequest request = connection.getGroupWriteRequest(objs, operation, lock.LOCK, rpcOptions, _groupWriteBufferSize, _statistics);
            request.execute();
            PackageHelper.throwIfDatastoreError(LOGNAME, "groupWriteObjects", request, connection.getConnectionInfo(), connection.getDatastoreInfo());

            // A result is built only when the server reports failed objects or objects not found.
            // A fully successful call returns null.
            if ((request.getFailedObjects() != null) || (request.getObjectsNotFoundLoids() != null)) {
                result = new GroupOperationResult(request.getFailedObjects(), request.getObjectsNotFoundLoids());
            }
        } catch (final IOException e) {
            throw PackageHelper.logException(LOGNAME, "groupWriteObjects", new DatastoreException(e, connection.getConnectionInfo().getName()));
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "groupWriteObjects");
        }

        return result;
    }

    private GroupOperationResult distributedGroupWriteObjects(final DatastoreGroupedSet group, final short operation, final DataStoreLockMode lock,
                                                              final short options) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "distributedGroupWriteObjects");
        }
        short rpcOptions = 0;

        if ((options & 4) != 0) {
            rpcOptions |= 1;
        }

        final IRequest[] requests = new IRequest[group.size()];
        DatastoreGroupedSet.Iterator iter = group.iterator();
        int i = 0;

        // One request per datastore group. Every datastore is made a participant before any
        // request is sent.
        while (iter.hasNext()) {
            DatastoreGroupedSet.Entry entry = iter.nextEntry();
            final Connection connection = _coordinator.getConnection(entry.getDatastoreInfo());

            if (LOGGING) {
                LOGGER.log(Level.INFO, "Group writing [{0}] objects to datastore [{1}]",
                        new Object[]{new Integer(entry.getObjects().length), connection.getDatastoreInfo()});
            }
            // Set this connection as participant so that we commit on it.
            connection.setParticipant();

            // get the update request
            requests[i] = connection.getGroupWriteRequest(entry.getObjects(), operation, lock.LOCK, rpcOptions, _groupWriteBufferSize, _statistics);

            i++;
        }

        // send the request and handle the errors
        _coordinator.send(requests);

        final List exceptions2 = new ArrayList();
        final List failedObjects = new ArrayList();
        final List objectsNotFound = new ArrayList();
        int failedObjectsCount = 0;
        int objectsNotFoundCount = 0;

        // Datastore and I/O errors are collected across all replies. Failed and not-found LOID
        // arrays are gathered per reply for merging.
        for (int i1 = 0; i1 < requests.length; i1++) {
            final Connection connection = (Connection) requests[i1].getRequestOwner();
            final int error = requests[i1].getError();

            if (error != 0) {
                if (LOGGING) {
                    LOGGER.log(Level.FINER, "Datastore error [{0}] during group write", new Integer(error));
                }

                exceptions2.add(new DatastoreException(error, RPC_OBJ_GWRITE.class.getName(), connection.getConnectionInfo().getName(), connection.getDatastoreInfo(),
                                requests[i1].getErrorStack()));
            } else if (requests[i1].getException() != null) {
                if (LOGGING) {
                    LOGGER.log(Level.FINER, "I/O error [{0}] during group write", requests[i1].getException().getMessage());
                }

                exceptions2.add(new DatastoreException(requests[i1].getException(), connection.getConnectionInfo().getName()));
            } else {
                // we record failed objects and objects not found in server's bufffer
                if (requests[i1].getFailedObjects() != null) {
                    final long[] loids = requests[i1].getFailedObjects();
                    failedObjects.add(loids);
                    failedObjectsCount += loids.length;
                }

                if (requests[i1].getObjectsNotFoundLoids() != null) {
                    final long[] loids = requests[i1].getObjectsNotFoundLoids();
                    objectsNotFound.add(loids);
                    objectsNotFoundCount += loids.length;
                }
            }
        }

        PackageHelper.throwIfNestedExceptions(LOGNAME, "distributedGroupWriteObjects", exceptions2);

        GroupOperationResult result = null;

        // The failed and not-found arrays are each merged in reply order. For example, failed
        // lists of 2 and 1 entries from two datastores give one array of 3. A list with no entries
        // stays null.
        if ((failedObjectsCount != 0) || (objectsNotFoundCount != 0)) {
            long[] failedLoids = (long[]) null;
            if (failedObjectsCount > 0) {
                if (LOGGING) {
                    LOGGER.log(Level.FINEST, "There are [{0}] failed objects", new Integer(failedObjectsCount));
                }

                failedLoids = new long[failedObjectsCount];
                Iterator arrays = failedObjects.iterator();
                int idx = 0;

                while (arrays.hasNext()) {
                    final long[] loids = (long[]) arrays.next();
                    System.arraycopy(loids, 0, failedLoids, idx, loids.length);
                    idx += loids.length;
                }
            }

            long[] loidsNotFound = (long[]) null;
            if (objectsNotFoundCount > 0) {
                if (LOGGING) {
                    LOGGER.log(Level.FINEST, "There are [{0}] objects not found", new Integer(objectsNotFoundCount));
                }

                loidsNotFound = new long[objectsNotFoundCount];
                Iterator arrays = objectsNotFound.iterator();
                int idx = 0;

                while (arrays.hasNext()) {
                    final long[] loids = (long[]) arrays.next();
                    System.arraycopy(loids, 0, loidsNotFound, idx, loids.length);
                    idx += loids.length;
                }
            }

            result = new GroupOperationResult(failedLoids, loidsNotFound);
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "distributedGroupWriteObjects");
        }

        return result;
    }

    //--------------------------------------------------------------------------
    //  The group lock methods.
    //--------------------------------------------------------------------------

    private void groupLockObjects(final DatastoreInfo info, final DatastoreObject[] objs, final DataStoreLockMode lock, final short options) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "groupLockObjects", info);
        }

        final Connection connection = _coordinator.getConnection(info);

        if (LOGGING) {
            LOGGER.log(Level.INFO, "Group locking objects in datastore [{0}]", connection.getDatastoreInfo());
        }

        try {
            // Caller options go to the lock request unchanged, without the bit remapping used by
            // single-object locks.
            final IRequest request = connection.getGroupLockRequest(objs, lock.LOCK, options, _statistics);
            request.execute();
            PackageHelper.throwIfDatastoreError(LOGNAME, "groupLockObjects", request, connection.getConnectionInfo(), connection.getDatastoreInfo());
        } catch (final IOException e) {
            throw PackageHelper.logException(LOGNAME, "groupLockObjects", new DatastoreException(e, connection.getConnectionInfo().getName()));
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "groupLockObjects");
        }
    }

    private void distributedGroupLockObjects(final DatastoreGroupedSet group, final DataStoreLockMode lock, final short options) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "distributedGroupLockObjects");
        }

        // Requests are built in the group iterator's order, and replies are matched back to their
        // objects through each request owner's datastore.
        final IRequest[] requests = new IRequest[group.size()];
        DatastoreGroupedSet.Iterator iter = group.iterator();
        int i = 0;

        while (iter.hasNext()) {
            DatastoreGroupedSet.Entry entry = iter.nextEntry();
            final Connection connection = _coordinator.getConnection(entry.getDatastoreInfo());

            if (LOGGING) {
                LOGGER.log(Level.INFO, "Group locking objects in datastore [{0}]", connection.getDatastoreInfo());
            }

            // get the request
            requests[i] = connection.getGroupLockRequest(entry.getObjects(), lock.LOCK, options, _statistics);

            i++;
        }

        // send the requests and handle the errors
        _coordinator.send(requests);

        final List exceptions2 = new ArrayList();

        for (int requestIdx = 0; requestIdx < requests.length; requestIdx++) {
            final Connection connection = (Connection) requests[requestIdx].getRequestOwner();
            final int error = requests[requestIdx].getError();

            if (error != 0) {
                if (LOGGING) {
                    LOGGER.log(Level.FINER, "Datastore error [{0}] during group lock", new Integer(error));
                }

                exceptions2.add(new DatastoreException(error, RPC_OBJ_GLOCK.class.getName(), connection.getConnectionInfo().getName(), connection.getDatastoreInfo(),
                                requests[requestIdx].getErrorStack()));
            } else if (requests[requestIdx].getException() == null) {
                // get the objects in the datastore that belong to this request
                final DatastoreObject[] objs = group.get(connection.getDatastoreInfo());

                // get also the NetObjects that were sent from the server side
                final NetObject[] rawObjects = requests[requestIdx].getNetObjects();

                // Locks granted by the server are copied onto the local objects by position, so
                // the reply's NetObjects must match the group's object order and count.
                for (int objIdx = 0; objIdx < objs.length; objIdx++) {
                    objs[objIdx].setLock(rawObjects[objIdx].getLock());
                }
            } else {
                if (LOGGING) {
                    LOGGER.log(Level.FINER, "I/O error [{0}] during group write", requests[requestIdx].getException().getMessage());
                }

                exceptions2.add(new DatastoreException(requests[requestIdx].getException(), connection.getConnectionInfo().getName()));
            }
        }

        PackageHelper.throwIfNestedExceptions(LOGNAME, "distributedGroupLockObjects", exceptions2);

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "distributedGroupLockObjects");
        }
    }

    private void notifyListeners(final DatastoreEvent event) {
        // Listeners are called synchronously on the caller's thread, in HashSet order. An
        // exception from a listener propagates and stops the rest.
        if (_listeners.size() > 0) {
            final Iterator iter = _listeners.iterator();

            while (iter.hasNext()) {
                ((DatastoreListener) iter.next()).actionPerformed(event);
            }
        }
    }

    private void notifyTransactionListeners(final int state) {
        if (_transactionListeners.size() > 0) {
            // A copy is iterated, so listeners can add or remove transaction listeners from inside
            // a callback.
            final Set listeners = new HashSet(_transactionListeners);
            final Iterator iter = listeners.iterator();

            while (iter.hasNext()) {
                // Each case advances the iterator once, so each listener receives exactly one call
                // for the given state.
                switch (state) {
                    case BEFORE_COMPLETION_EVENT: {
                        ((TransactionListener) iter.next()).beforeCompletion();
                        break;
                    }

                    case SUCCESSFUL_COMPLETION_EVENT: {
                        ((TransactionListener) iter.next()).afterCompletion(1);
                        break;
                    }

                    case FAILED_COMPLETION_EVENT: {
                        ((TransactionListener) iter.next()).afterCompletion(2);
                        break;
                    }
                }
            }
        }
    }

    public void setSessionName(String sessionName) {
        // A request goes to the server only during a transaction and only when the name differs
        // from the primary connection's current one. Otherwise, including an unchanged name during
        // a transaction, the coordinator stores the name itself.
        if (_coordinator.isActive() && !_coordinator.getConnectionInfo(_coordinator.getPrimaryDatastoreInfo()).getSessionName().equals(sessionName)) {
            Connection connection = _coordinator.getConnection(_coordinator.getPrimaryDatastoreInfo());
            try {
                IRequest request = connection.getSessionNameRequest(sessionName, _statistics);
                request.execute();
                PackageHelper.throwIfDatastoreError(LOGNAME, "set session name", request, connection.getConnectionInfo(), connection.getDatastoreInfo());
                // The new name is recorded locally only after the server accepted it, so a failed
                // request leaves the old name in place.
                connection.getConnectionInfo().setSessionName(sessionName);
            } catch (IOException e) {
                throw PackageHelper.logException(LOGNAME, "set session name", new DatastoreException(e, connection.getConnectionInfo().getName()));
            }
            if (LOGGING) {
                LOGGER.exiting(LOGNAME, "set session name");
            }
        } else
            _coordinator.setSessionName(sessionName);
    }

    public String getSessionName() {
        return _coordinator.getPrimaryConnection().getConnectionInfo().getSessionName();
    }

    /**
     * Wrap the given DatastoreLoids in DatastoreObjects.
     *
     * @param loids The DatastoreLoids to wrap.
     */
    public DatastoreObject[] getLoidsAsDSO(final Object[] loids) {
        // Each element must be a DatastoreLoid; any other type causes a ClassCastException. Order
        // and length match the input.
        final DatastoreObject[] dsos = new DatastoreObject[loids.length];

        for (int i = 0; i < loids.length; i++) {
            dsos[i] = new DatastoreObject((DatastoreLoid) loids[i]);
        }

        return dsos;
    }

    /**
     * Wrap the given DatastoreLoids in DatastoreObjects.
     *
     * @param loids The DatastoreLoids to wrap.
     */
    public DatastoreObject[] getLoidsAsDSO(final List loids) {
        final DatastoreObject[] dsos = new DatastoreObject[loids.size()];

        for (int i = 0; i < loids.size(); i++) {
            dsos[i] = new DatastoreObject((DatastoreLoid) loids.get(i));
        }

        return dsos;
    }

    public boolean isCompoundIndexRPCSupported(DatastoreInfo database) {
        Connection connection = null;
        boolean isNonTransactionalConnection = false;

        // Works with or without a transaction. A borrowed connection is released after the flag is
        // read.
        if (!_coordinator.isActive()) {
            connection = getNonTransactionalConnection(database);
            isNonTransactionalConnection = true;
        } else {
            connection = _coordinator.getConnection(database);
        }

        boolean supportsCompoundIndexes = connection.isCompoundIndexRPCSupported();
        if (isNonTransactionalConnection) {
            _coordinator.releaseNonTransactionalConnection(connection);
        }
        return supportsCompoundIndexes;
    }

    public int getDatabaseLayoutVersion(DatastoreInfo database) {
        Connection connection = null;
        boolean isNonTransactionalConnection = false;

        if (!_coordinator.isActive()) {
            connection = getNonTransactionalConnection(database);
            isNonTransactionalConnection = true;
        } else {
            connection = _coordinator.getConnection(database);
        }

        int version = connection.getDatabaseLayoutVersion();
        if (isNonTransactionalConnection) {
            _coordinator.releaseNonTransactionalConnection(connection);
        }
        return version;
    }

    private Connection getNonTransactionalConnection(DatastoreInfo info) {
        // Maps a DatastoreInfo to its ConnectionInfo and borrows a connection for it. A datastore
        // the coordinator does not know raises DATASTORE_NOT_CONNECTED.
        ConnectionInfo cinfo = _coordinator.getConnectionInfo(info);
        if (cinfo == null) {
            throw PackageHelper.logException(LOGNAME, "locateClassObject", new DatastoreException("DATASTORE_NOT_CONNECTED", new Object[]{info}));
        }
        return _coordinator.getNonTransactionalConnection(cinfo);
    }

    public IndexDescription[] getIndexes(final DatastoreLoid clsLoid, final DatastoreInfo database) {
        IndexDescription[] indexDescription = new IndexDescription[0];
        Connection connection = null;
        boolean isNonTransactionalConnection = false;

        if (!_coordinator.isActive()) {
            connection = getNonTransactionalConnection(database);
            isNonTransactionalConnection = true;
        } else {
            connection = _coordinator.getConnection(database);
        }
        // A null class LOID is sent as 0.
        long loid = (clsLoid != null) ? clsLoid.value() : 0;

        try {
            final IRequest request = connection.getIndexDescriptionRequest(loid, _statistics);
            // Connections reporting isFTS send the request through the coordinator; others execute
            // it directly. Either way the indexes are read before the error check.
            if (connection.isFTS()) {
                // fault tolerant connections send through the coordinator
                _coordinator.send(new IRequest[]{request});
            } else {
                request.execute();
            }
            indexDescription = request.getIndexes();
            PackageHelper.throwIfDatastoreError(LOGNAME, "get index description", request, connection.getConnectionInfo(), connection.getDatastoreInfo());
        } catch (final IOException e) {
            throw PackageHelper.logException(LOGNAME, "get index description", new DatastoreException(e, connection.getConnectionInfo().getName()));
        } finally {
            if (isNonTransactionalConnection) {
                _coordinator.releaseNonTransactionalConnection(connection);
            }
        }
        return indexDescription;
    }

    public DBActivityInfo getActivityInfo(DBLockInfo[] lockInfo, DBTransactionInfo[] transactionInfo, DBConnectInfo[] connectInfo, DatastoreInfo database) {
        DBActivityInfo activityinfo = null;
        // Returns null when no transaction is active, since the request needs a coordinator
        // connection.
        if (_coordinator.isActive()) {
            Connection connection = _coordinator.getConnection(database);

            try {
                IRequest request = connection.getActivityInfoRequest(lockInfo, transactionInfo, connectInfo, null, _statistics);
                request.execute();
                activityinfo = request.getActivityInfo();
                PackageHelper.throwIfDatastoreError(LOGNAME, "get activity info", request, connection.getConnectionInfo(), connection.getDatastoreInfo());
            } catch (IOException e) {
                throw PackageHelper.logException(LOGNAME, "get activity info", new DatastoreException(e, connection.getConnectionInfo().getName()));
            }
        }

        return activityinfo;
    }

    public void setDbParameter(String paramName, String paramValue, boolean effectiveImmediately, DatastoreInfo database) {
        // Requires an active transaction and throws otherwise. Errors are reported under the "get
        // activity info" name.
        if (_coordinator.isActive()) {
            Connection connection = _coordinator.getConnection(database);

            try {
                IRequest request = connection.getSetDbParameterRequest(paramName, paramValue, effectiveImmediately, _statistics);
                request.execute();
                PackageHelper.throwIfDatastoreError(LOGNAME, "get activity info", request, connection.getConnectionInfo(), connection.getDatastoreInfo());
            } catch (IOException e) {
                throw PackageHelper.logException(LOGNAME, "set DB parameter", new DatastoreException(e, connection.getConnectionInfo().getName()));
            }
        } else {
            throw PackageHelper.logException(LOGNAME, "set DB parameter", new DatastoreException("internal error: txn must be active"));
        }

    }

    public Object[] nextCursorQueryBatch(DatastoreQuery query, int startPosition) {
        // The caller's position is turned into one relative to the current datastore. For example,
        // start 150 with 120 rows counted for other datastores fetches from 30.
        Object[] result = getNextCursorQueryBatch(query, startPosition - query.getNumFetchedOtherDatabases());
        query.increaseNumFetched(result.length);
        // Same short-batch logic as the public executeQuery: each exhausted datastore's cursor is
        // closed and the next datastore runs the saved query for the rows still missing.
        while (result.length < query.getBatchSize()) {
            closeCursorQuery(query);
            DatastoreInfo info = query.nextDatastore();
            if (info == null) { // cursor end, all databases finished
                break;
            }
            int oldBatchSize = query.getBatchSize();
            try {
                query.setBatchSize(oldBatchSize - result.length);
                Object[] nextPart = executeQuery(info, query, query.getLock(), query.getClassLock(), query.getOptions());
                query.increaseNumFetched(nextPart.length);
                if (nextPart.length > 0) {
                    Object[] newResult = new Object[result.length + nextPart.length];
                    System.arraycopy(result, 0, newResult, 0, result.length);
                    System.arraycopy(nextPart, 0, newResult, result.length, nextPart.length);
                    result = newResult;
                }
            } finally {
                query.setBatchSize(oldBatchSize);
            }
        }
        return result;
    }

    private Object[] getNextCursorQueryBatch(DatastoreQuery query, final int startPosition) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "nextCursorQueryBatch(query)", new Object[]{query});
        }

        if (!_coordinator.isActive()) {
            throw PackageHelper.logException(LOGNAME, "nextCursorQueryBatch", new DatastoreException("TRANSACTION_INACTIVE"));
        }

        if (LOGGING) {
            LOGGER.log(Level.INFO, "nextCursorQueryBatch for query [{0}]", query);
        }

        // Once every datastore is used up, there is no current datastore, and an empty batch is
        // returned without contacting any server.
        final DatastoreInfo info = query.currentDatastore();
        if (info == null) return new Object[0]; // no more datastores

        Connection connection = _coordinator.getConnection(info);

        Object[] result = (Object[]) null;

        try {
            final IRequest request = connection.getCursorQueryFetchRequest(query, startPosition, _statistics, query.isUTF8());
            request.execute();
            PackageHelper.throwIfDatastoreError(LOGNAME, "nextCursorQueryBatch", request, connection.getConnectionInfo(), connection.getDatastoreInfo());

            // Get the results.
            final int[] columnDescriptions = request.getTypeIds();
            // Column types come from getTypeIds here, and an empty array also counts as a
            // non-projection. Otherwise the test matches executeQuery's single-column check.
            final int[] repFactors = request.getRepFactors();

            // Projection results get their LOID Longs converted; plain results keep duplicates below.
            if ((columnDescriptions != null) && (columnDescriptions.length != 0)
                    && (!((columnDescriptions.length == 1) && (columnDescriptions[0] == 10) && (repFactors[0] == 1)))
               ) {
                final Object[] projectionResults = request.getProjectionResults();

                // Make LOID instances from LOID Longs.
                if (LOGGING) {
                    LOGGER.log(Level.INFO, "Query on datastore [{0}] returned [{1}] columns", new Object[]{connection.getDatastoreInfo(), new Integer(projectionResults.length)});
                }

                for (int row = 0; row < projectionResults.length; row++) {
                    for (int column = 0; column < columnDescriptions.length; column++) {
                        if (columnDescriptions[column] == 10) {
                            if (repFactors[column] != 1) {
                                Object[] cell = (Object[]) null;

                                if (columnDescriptions.length == 1) {
                                    cell = (Object[]) projectionResults[row];
                                } else {
                                    cell = (Object[]) ((Object[]) projectionResults[row])[column];
                                }

                                for (int element = 0; element < cell.length; element++) {
                                    cell[element] = makeLoid(info, ((Long) cell[element]).longValue());
                                }
                            } else {
                                ((Object[]) projectionResults[row])[column] = makeLoid(info, ((Long) ((Object[]) projectionResults[row])[column]).longValue());
                            }
                        }
                    }
                }
                result = projectionResults;
            } else {
                // Plain batches are LOIDs bound to the current datastore, in server order.
                final long[] loids = request.getResultObjects();
                result = new Object[loids.length];

                // Cursor batches keep duplicate LOIDs so that positions line up with the server.
                if (LOGGING) {
                    LOGGER.log(Level.INFO, "Query on datastore [{0}] returned [{1}] objects", new Object[]{connection.getDatastoreInfo(), new Integer(loids.length)});
                }
                for (int i = 0; i < loids.length; i++) {
                    result[i] = new DatastoreLoid(loids[i], info);
                }
            }
        } catch (final IOException e) {
            throw PackageHelper.logException(LOGNAME, "nextCursorQueryBatch",
                    new DatastoreException(e, connection.getConnectionInfo().getName()));
        } finally {
            // The method has already required an active transaction, so this release is reached
            // only if the transaction ends while the fetch is running.
            if (!_coordinator.isActive()) {
                _coordinator.releaseNonTransactionalConnection(connection);
            }
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "nextCursorQueryBatch", new Integer(result.length));
        }

        return result;
    }

    public void closeCursorQuery(DatastoreQuery query) {
        // A query without a result id has no open cursor, so nothing is sent and no transaction is
        // required.
        if (!query.hasResultId()) return;

        if (LOGGING) {
            LOGGER.entering(LOGNAME, "close CursorQuery(query)", new Object[]{query});
        }

        if (!_coordinator.isActive()) {
            throw PackageHelper.logException(LOGNAME, "closeCursorQuery", new DatastoreException("TRANSACTION_INACTIVE"));
        }

        if (LOGGING) {
            LOGGER.log(Level.INFO, "close cursor query [{0}]", query);
        }

        // When the query has no current datastore, there is no cursor left to close, so the method
        // returns quietly.
        DatastoreInfo currentDatastore = query.currentDatastore();
        if (currentDatastore == null) return;
        Connection connection = _coordinator.getConnection(currentDatastore);

        try {
            IRequest request = connection.getCloseCursorQuery(query, _statistics);
            request.execute();
            PackageHelper.throwIfDatastoreError(LOGNAME, "closeCursorQuery", request, connection.getConnectionInfo(), connection.getDatastoreInfo());
        } catch (IOException e) {
            throw PackageHelper.logException(LOGNAME, "closeCursorQuery", new DatastoreException(e, connection.getConnectionInfo().getName()));
        } finally {
            if (!_coordinator.isActive()) {
                _coordinator.releaseNonTransactionalConnection(connection);
            }
        }
    }

    /**
     * Get the {@link ExecutorService} of the parent factory.
     *
     * @return Returns a {@link ExecutorService}, or null if not created by a factory
     */
    public ExecutorService getExecutor() {
        // Null for directly built managers, which have no factory executor.
        return (_dmf == null) ? null : _dmf.executor;
    }

    private static void clearObjectsForReading(final DatastoreObject[] dsos) {
        for (int i = 0; i < dsos.length; i++) {
            // Resets each object before a group read, so objects the server did not return end up
            // unreadable.
            dsos[i].clear();
        }
    }

    public int getFTSState(Database url) {
        // A null url means the primary datastore. A factory-built manager asks its factory. A
        // directly built manager scans its own datastores for an equal Database, the last match
        // winning, and throws if none matches.
        DatastoreInfo info;
        if (url == null)
            info = _coordinator.getPrimaryDatastoreInfo();
        else if (_dmf != null)
            info = _dmf.getDatastoreInfoForDatabase(url);
        else {
            // A manager built directly has no factory; its coordinator holds all its datastores.
            info = null;
            DatastoreInfo[] infos = _coordinator.getAllDatastoreInfo();
            for (int i = 0; i < infos.length; i++)
                if (url.equals(infos[i].getDatabase()))
                    info = infos[i];
            if (info == null)
                throw PackageHelper.logException(LOGNAME, "getFTSState", new DatastoreException("can't find opened database for url: " + url));
        }
        // The status comes from the coordinator's transactional connection, so it is available
        // only inside a transaction.
        if (_coordinator.isActive()) {
            Connection connection = _coordinator.getConnection(info);
            return connection.getStatus();
        }
        throw PackageHelper.logException(LOGNAME, "getFTSState", new DatastoreException("TRANSACTION_INACTIVE"));
    }

    public ConnectionInfo getDefaultConnectionInfo() {
        if (_coordinator.isActive())
            return _coordinator.getConnectionInfo(_coordinator.getPrimaryDatastoreInfo());
        throw PackageHelper.logException(LOGNAME, "getDefaultConnectionInfo", new DatastoreException("TRANSACTION_INACTIVE"));
    }

    /**
     * The index refers to the coordinator's getAllConnectionInfo array; an index outside it throws
     * ArrayIndexOutOfBoundsException. A transaction must be active.
     */
    public ConnectionInfo getConnectionInfo(int idx) {
        if (_coordinator.isActive())
            return _coordinator.getAllConnectionInfo()[idx];
        throw PackageHelper.logException(LOGNAME, "getDefaultConnectionInfo", new DatastoreException("TRANSACTION_INACTIVE"));
    }

    public void utTest(DatastoreInfo info, int who, int location, int count, int options) {
        // A null info targets the primary datastore. The arguments are passed to the request
        // unchanged.
        if (info == null) {
            info = _coordinator.getPrimaryDatastoreInfo();
        }

        if (LOGGING) {
            LOGGER.entering(LOGNAME, "utTest", info);
        }

        final Connection connection = _coordinator.getConnection(info);

        try {
            final IRequest request = connection.getUtTestRequest(who, location, count, options, _statistics);
            request.execute();
            PackageHelper.throwIfDatastoreError(LOGNAME, "utTest", request, connection.getConnectionInfo(), connection.getDatastoreInfo());
        } catch (final IOException e) {
            throw PackageHelper.logException(LOGNAME, "utTest", new DatastoreException(e, connection.getConnectionInfo().getName()));
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "utTest");
        }
    }

    public void updateSchemaVersionNumbers()
    {
        // For each connection: allocate one from the factory, set schema versions 0 and 1 to 0 on
        // its holder, open and close a second Connection that shares that holder, then release the
        // allocated one.
        ConnectionInfo[] cons = _coordinator.getAllConnectionInfo();
        Connection con;
        Connection con2;
        for (int i = 0; i < cons.length; i++)
        {
            con = _coordinator.getConnectionFactory().allocateConnection(cons[i]);
            con.getSchemaVersionHolder().setSchemaVersion(0, 0, false);
            con.getSchemaVersionHolder().setSchemaVersion(1, 0, false);
            // The second connection shares the first one's factory and schema version holder, so
            // it opens with the versions reset just above.
            con2 = new Connection(cons[i], con.getConnectionFactory(), con.getSchemaVersionHolder());
            con2.open(0, 0);
            con2.close();
            _coordinator.getConnectionFactory().releaseConnection(con);
        }
    }

    public DatastoreManagerFactory getFactory() {
        // Null for directly built managers, matching the _dmf checks used throughout.
        return _dmf;
    }

}
