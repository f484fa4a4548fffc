package com.bralevo.odbms;

import com.bralevo.odbms.info.DBActivityInfo;
import com.bralevo.odbms.info.DBConnectInfo;
import com.bralevo.odbms.info.DBLockInfo;
import com.bralevo.odbms.info.DBTransactionInfo;
import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaModel;
import com.bralevo.odbms.model.SchemaEditor;
import com.bralevo.odbms.net.IndexDescription;
import com.bralevo.odbms.query.DatastoreQuery;

import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Represents a single datastore.
 */
public interface DatastoreManager {

    /**
     * Sets the transaction name.
     */
    void setTxName(String name);

    /**
     * Close this manager and release any resources associated with.
     */
    public void close();

    /**
     * Opens a session using the given connection info and returns the info that identifies that
     * datastore in later calls.
     */
    public DatastoreInfo connect(ConnectionInfo cinfo, ConnectionProperties properties);

    /**
     * Terminates an associated database session.
     */
    public void disconnect(DatastoreInfo di);

    /**
     * Adds the specified transaction listener to receive transaction events.
     */
    public void addTransactionListener(TransactionListener tl);

    /**
     * Removes the specified transaction listener so that it no longer receives
     * transaction events.
     */
    public void removeTransactionListener(TransactionListener tl);

    /**
     * Adds the specified datastore listener.
     */
    public void addListener(DatastoreListener tl);

    /**
     * Removes the specified datastore listener.
     */
    public void removeListener(DatastoreListener tl);

    /**
     * Returns statistics for each pooled connection.
     */
    public ConnectionStatistics[] getConnectionStatistics();

    /**
     * Start a transaction.
     */
    public long beginTransaction();

    /**
     * Starts a transaction that can be flagged read-only.
     */
    public long beginTransaction(boolean readOnly);

    /**
     * Commit the current transaction.
     */
    public void commitTransaction();

    /**
     * Commits with the same read-only flag the transaction was begun with.
     */
    public void commitTransaction(boolean readOnly);

    /**
     * Abort the current transaction.
     */
    public void rollbackTransaction();

    /**
     * Get a new loid value for an object.
     */
    public long getNewLoid(DatastoreInfo di);

    /**
     * Insert an object into a class with class name <code>className</code>.
     */
    public void insertClassObject(String className, long loidField, DatastoreInfo di);

    /**
     * Create a class object.
     */
    public long createClassObject(String className, DatastoreInfo di);

    /**
     * Locate a class object.
     */
    public long locateClassObject(String className, DatastoreInfo di);

    /**
     * Delete a class object.
     */
    public void deleteClassObject(String className, long classOid, DatastoreInfo di);

    /**
     * Locate all class objects.
     */
    public long[] locateAllClasses(DatastoreInfo di, boolean localOnly);

    /**
     * Return all the persistent aware classes for a given manager.
     */
    public List locateAllDSOSForClasses(DatastoreInfo di, boolean localOnly);

    /**
     * Do a bulk load of attributes into all model classes.
     */
    public void preFetchAttributes(DatastoreSchemaModel model);

    /**
     * Bulk-loads index descriptions into all model classes, as preFetchAttributes does for
     * attributes.
     */
    public void preFetchIndexes(DatastoreSchemaModel model);

    /**
     * Create a new class index.
     */
    public long createClassIndex(IndexDescription index, DatastoreInfo di);

    /**
     * Drop an existing class index.
     */
    public void removeClassIndex(IndexDescription index, DatastoreInfo di);

    /**
     * Read the given database object from the database. Returns whether
     * the object was found.
     */
    public boolean readObject(DatastoreObject dos, DataStoreLockMode lockMode,
                         short timestamp);

    /**
     * Lock a database object.
     */
    public void lockObject(DatastoreObject dos, DataStoreLockMode mode,
                      short timestamp);

    /**
     * Delete a database object. Returns whether it was deleted.
     */
    public boolean deleteObject(DatastoreObject dos);

    /**
     * Execute a query against the loaded datastore model.
     */
    public Object[] executeQuery(DatastoreQuery query,
                                 DataStoreLockMode mode,
                                 DataStoreLockMode propagationMode,
                                 int maxRows);

    /**
     * Load a number of objects from the database.
     */
    public GroupOperationResult groupReadObjects(DatastoreObject[] dsos, DataStoreLockMode mode, short tsstart);

    /**
     * Check the timestamps of a number of objects.
     */
    public GroupOperationResult groupCheckTimestamps(DatastoreObject[] dsos, DataStoreLockMode mode);

    /**
     * Locks a number of objects in one group operation.
     */
    public void groupLockObjects(DatastoreObject[] dsos, DataStoreLockMode mode, short tsstart);

    /**
     * Store a number of objects.
     */
    public GroupOperationResult groupWriteObjects(DatastoreObject[] dsos, short tsstart);

    /**
     * Deletes a number of objects in one group operation.
     */
    public GroupOperationResult groupDeleteObjects(DatastoreObject[] dsos, short tsstart);

    /**
     * Get the primary datastore schema editor.
     */
    public SchemaEditor getSchemaEditor();

    /**
     * Get the info of the primary datastore.
     */
    public DatastoreInfo getPrimaryDatastoreInfo();

    /**
     * Get the info of the coordinated datastores.
     */
    public DatastoreInfo[] getCoordinatedDatastoreInfo();

    /**
     * Get the closed state of this manager.
     */
    public boolean isClosed();

    /**
     * Get the transaction active state of this manager.
     */
    public boolean isTransactionActive();

    /**
     * Get the name of this manager.
     */
    public String getName();

    /**
     * Returns the size of the group read buffer in number of objects.
     */
    public int getGroupReadBufferSize();

    /**
     * Returns the size of the group write buffer in number of objects.
     */
    public int getGroupWriteBufferSize();

    /**
     * Sets the size of the group read buffer in number of objects.
     */
    public void setGroupReadBufferSize(int size);

    /**
     * Sets the size of the group write buffer in number of objects.
     */
    public void setGroupWriteBufferSize(int size);

    /**
     * Set the session name.
     */
    public void setSessionName(String sessionName);

    /**
     * Get the session name.
     */
    public String getSessionName();

    /**
     * Builds datastore objects for the given object ids.
     */
    public DatastoreObject[] getLoidsAsDSO(Object[] oids);

    public DatastoreObject[] getLoidsAsDSO(List oids);

    public DBActivityInfo getActivityInfo(DBLockInfo[] locks,
                                          DBTransactionInfo[] txs,
                                          DBConnectInfo[] conn,
                                          DatastoreInfo di);

    public void setDbParameter(String parameter,
                               String value,
                               boolean isSystem,
                               DatastoreInfo di);


    /**
     * Returns the indexes defined on the given class.
     */
    public IndexDescription[] getIndexes(DatastoreLoid datastoreClass, DatastoreInfo di);

    /**
     * Releases the server-side cursor of a query; nextCursorQueryBatch fetches at most maxRows
     * further results from that cursor.
     */
    public void closeCursorQuery(DatastoreQuery query);

    public Object[] nextCursorQueryBatch(DatastoreQuery query,
                                         int maxRows);

    /**
     * Executor for background work; may be null when the factory was built without a thread pool.
     */
    public ExecutorService getExecutor();

    /**
     * Refreshes the cached schema version numbers.
     */
    void updateSchemaVersionNumbers();
}
