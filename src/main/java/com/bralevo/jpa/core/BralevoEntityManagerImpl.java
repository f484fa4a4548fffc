/*
 * Implements a JPA entity manager, and its resource-local transaction, on top of a
 * DatastoreManager session; primary keys are nonzero Long LOIDs and managed entities are kept in a
 * weak-reference cache keyed by LOID. Persist, remove, refresh, merge and detach validate their
 * argument and hand the walk over related entities to CascadeOperation, which calls back into
 * persistOneEntity, refreshOneEntity and removeOneEntity here. Changes stay in the cache until
 * doFlush runs, triggered by flush, commit or a reached flush threshold. It writes inserted and
 * dirty objects, then deletes removed ones, as group datastore operations with timestamp checks,
 * and turns failures into optimistic-lock or persistence exceptions. The instance is also its own
 * EntityTransaction, and commit and rollback reset the cache and finish a close that was requested
 * while a transaction was active.
 */
package com.bralevo.jpa.core;

import com.bralevo.jpa.Database;
import com.bralevo.jpa.BralevoEntityManager;
import com.bralevo.jpa.core.metadata.ClassMetaData;
import com.bralevo.jpa.core.metadata.MetaData;
import com.bralevo.odbms.DataStoreLockMode;
import com.bralevo.odbms.DatastoreErrorCodes;
import com.bralevo.odbms.DatastoreException;
import com.bralevo.odbms.DatastoreInfo;
import com.bralevo.odbms.DatastoreLoid;
import com.bralevo.odbms.DatastoreManager;
import com.bralevo.odbms.GroupOperationResult;
import com.bralevo.odbms.Options;
import com.bralevo.odbms.model.DatastoreObject;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.FlushModeType;
import javax.persistence.LockModeType;
import javax.persistence.LockTimeoutException;
import javax.persistence.OptimisticLockException;
import javax.persistence.PersistenceException;
import javax.persistence.Query;
import javax.persistence.RollbackException;
import javax.persistence.TransactionRequiredException;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.metamodel.Metamodel;

/**
 * the EntityManager implementation.
 */
public class BralevoEntityManagerImpl implements BralevoEntityManager, EntityTransaction {

    static final String SQL_NOT_SUPPORTED = "Native SQL queries are not supported by VOD.";
    /**
     * Shared message for every operation rejected by checkClosed, including the call that carries
     * out a requested close.
     */
    static final String ALREADY_CLOSED = "EntityManager is already closed.";

    final BralevoEntityManagerFactoryImpl factory;
    /**
     * Datastore session used for every read, group write, group delete and transaction boundary;
     * doClose closes it once no transaction is active.
     */
    final DatastoreManager dm;
    /**
     * Identity map from LOID to managed entity; it also supplies the inserted, dirty, removed and
     * to-be-verified lists that the flush steps process, and it is reset in different ways after
     * flush, commit, rollback and clear.
     */
    final LoidToObjectMap cache;
    final MetaData metaData;
    /**
     * A Hashtable, so a null key or value makes putAll in the constructor or put in setProperty
     * throw NullPointerException.
     */
    private final Map<String, Object> properties = new Hashtable<String, Object>();
    /**
     * Set by setRollbackOnly or by a flush that fails with IllegalStateException; the next commit
     * then rolls back instead of writing, and commit and rollback reset it in their finally
     * blocks.
     */
    private boolean rollbackOnly;
    private FlushModeType flushMode;
    /**
     * Set by setClose, possibly from another thread, hence volatile; the actual close happens at
     * the next checkClosed call or at the end of the current transaction.
     */
    volatile boolean closeRequested = false;
    /**
     * Set by doClose; once true, every method that calls checkClosed throws IllegalStateException.
     */
    private boolean closed = false;
    /**
     * Number of modified objects at which persist and remove trigger an automatic flush; zero or a
     * negative value disables it.
     */
    private int flushThreshold;
    /**
     * Target for persist(Object) and for new objects reached by the cascade in doFlush; starts as
     * the first configured database.
     */
    private DatastoreInfo defaultDatabase;
    /**
     * Databases used for queries by default; starts as all configured databases, in configuration
     * order.
     */
    private DatastoreInfo[] defaultQueryDatabases;

    BralevoEntityManagerImpl(BralevoEntityManagerFactoryImpl factory, DatastoreManager dm) {
        this(factory, dm, null);
    }

    BralevoEntityManagerImpl(BralevoEntityManagerFactoryImpl factory, DatastoreManager dm, Map<String, Object> properties) {
        this.factory = factory;
        this.dm = dm;
        cache = new WeakRefCache();
        metaData = factory.metaData;

        // The entries of the caller's map are copied, so later changes to that map do not affect
        // this manager.
        if (properties != null) {
            this.properties.putAll(properties);
        }
        flushMode = FlushModeType.AUTO;
        flushThreshold = factory.config.getFlushThreshold();
        // Index 0 requires at least one configured database; an empty configuration makes this
        // throw ArrayIndexOutOfBoundsException.
        defaultDatabase = getDatastoreInfoForDatabase(factory.config.getDatabases()[0]);
        defaultQueryDatabases = getDatastoreInfoForDatabases(factory.config.getDatabases());
    }

    public DatastoreInfo getDatastoreInfoForDatabase(Database database) {
        return factory.getDatastoreManagerFactory().getDatastoreInfoForDatabase(database);
    }

    /**
     * Resolves each database to its datastore info in the same order; an empty array gives an
     * empty result.
     */
    public DatastoreInfo[] getDatastoreInfoForDatabases(Database[] databases) {
        DatastoreInfo[] dis = new DatastoreInfo[databases.length];
        for (int i = 0; i < databases.length; i++) {
            dis[i] = getDatastoreInfoForDatabase(databases[i]);
        }
        return dis;
    }

    /**
     * A pending close request is carried out here before the exception is thrown. If no
     * transaction is active, the datastore session is therefore released now rather than at the
     * next commit or rollback.
     */
    private void checkClosed() {
        if (closed) {
            throw new IllegalStateException(ALREADY_CLOSED);
        }
		if (closeRequested) {
			doClose();
			throw new IllegalStateException(ALREADY_CLOSED);
		}
    }

    /**
     * if object is persistent make sure it belongs to 'this' persistence context
     */
    void checkContext(PersistenceCapable pc) {
        // Only a live, non-detached state manager that belongs to a different entity manager is
        // rejected; unmanaged objects, detached objects and objects managed by this manager all
        // pass.
        StateManager sm = pc._vjpaGetStateManager();
        if (sm != null && !sm.isDetached()) {
            StateManagerImpl smi = (StateManagerImpl) sm;
            if (smi.getEntityManager() != null && smi.getEntityManager() != this) {
                throw new IllegalArgumentException("passed object is managed by another entity manager");
            }
        }
    }

    /**
     * Marks the manager closed at once, but closes the datastore session and deregisters from the
     * factory only when no transaction is active. Otherwise commit or rollback call doClose again
     * in their finally blocks, which finishes the job. Example: close() during an open transaction
     * leaves dm open until commit() or rollback() returns.
     */
    private void doClose() {
        closed = true;
        closeRequested = false;
        if (!isActive()) {
            dm.close();
			factory.closeEntityManager(this);
        }
    }

    /**
     * Only records the request; isOpen reports false from now on, and the close itself happens at
     * the next checkClosed call or at the end of the transaction.
     */
    public void setClose() {
        closeRequested = true;
    }

    public void close() {
        checkClosed();
        doClose();
    }

    public void clear() {
        checkClosed();
        cache.clearAfterClear();
    }

    /**
     * True only for an entity whose state manager belongs to this manager and is neither detached
     * nor removed; a new object without a state manager gives false.
     */
    public boolean contains(Object obj) {
        checkClosed();
        ensureIsEntity(obj);
        PersistenceCapable pc = (PersistenceCapable) obj;
        StateManager sm = pc._vjpaGetStateManager();
        if (sm == null || sm.isDetached() || sm.isRemoved()) {
            return false;
        }
        if (((StateManagerImpl) sm).getEntityManager() == this) {
            return true;
        }
        return false;
    }
    /**
     * Same test as contains, but without the closed check and the entity validation, so a
     * non-entity argument fails with ClassCastException and null fails with NullPointerException.
     */
    public boolean containsNoCheck(Object obj) {

        PersistenceCapable pc = (PersistenceCapable) obj;
        StateManager sm = pc._vjpaGetStateManager();
        if (sm == null || sm.isDetached() || sm.isRemoved()) {
            return false;
        }
        if (((StateManagerImpl) sm).getEntityManager() == this) {
            return true;
        }
        return false;
    }

    /**
     * The definition caches parsed query state. When the state is present, the query is built
     * straight from it; otherwise the query is built from the query string and its state is stored
     * in the definition for later calls. The definition's lock mode, when set, is applied on both
     * paths.
     */
    public Query createNamedQuery(String queryName) {
        checkClosed();
        QueryDefinition queryDefinition = factory.config.getNamedQuery(queryName);
        if (queryDefinition == null) {
            throw new IllegalArgumentException("Named query '" + queryName + "' not found.");
        }
        CachedQueryState queryCachedState = queryDefinition.getCachedQueryState();
        if (queryCachedState != null) {
            return ensureLockMode(queryDefinition, new BralevoQueryImpl<Object>(
                    new BralevoQueryContextImpl(this), queryCachedState));
        } else {
            BralevoQueryImpl<Object> bralevoQuery =
                    new BralevoQueryImpl<Object>(
                            new BralevoQueryContextImpl(this),
                            queryDefinition.queryString);
            ensureLockMode(queryDefinition, bralevoQuery);

            CachedQueryState cachedState = bralevoQuery.getCachedState();
            queryDefinition.setCachedQueryState(cachedState);
            return bralevoQuery;
        }
    }

    private BralevoQueryImpl<Object> ensureLockMode(QueryDefinition queryDefinition, BralevoQueryImpl<Object> bralevoQuery) {
        if (queryDefinition.lockMode != null) {
            bralevoQuery.setLockMode(queryDefinition.lockMode);
        }
        return bralevoQuery;
    }

    public <T> TypedQuery<T> createNamedQuery(String queryName, Class<T> resultClass) {
        checkClosed();
        // Unchecked cast; resultClass is never compared with the query's result type.
        return (BralevoQueryImpl<T>) createNamedQuery(queryName);
    }

    /**
     * All three native-query variants fail only after the closed check, so a closed manager
     * reports IllegalStateException rather than NotSupportedException.
     */
    public Query createNativeQuery(String sqlString) {
        checkClosed();
        throw new NotSupportedException(SQL_NOT_SUPPORTED);
    }

    public Query createNativeQuery(String sqlString, Class resultClass) {
        checkClosed();
        throw new NotSupportedException(SQL_NOT_SUPPORTED);
    }

    public Query createNativeQuery(String sqlString, String resultSetMapping) {
        checkClosed();
        throw new NotSupportedException(SQL_NOT_SUPPORTED);
    }

    public Query createQuery(String jpqlQuery) {
        checkClosed();
        return new BralevoQueryImpl<Object>(new BralevoQueryContextImpl(this), jpqlQuery);
    }

    public <T> TypedQuery<T> createQuery(CriteriaQuery<T> criteriaQuery) {
        checkClosed();
        throw new NotImplementedException();
    }

    /**
     * classArg is not used; the result type exists only as the compile-time T.
     */
    public <T> TypedQuery<T> createQuery(String jpqlQuery, Class<T> classArg) {
        checkClosed();
        return new BralevoQueryImpl<T>(new BralevoQueryContextImpl(this), jpqlQuery);
    }

    public void detach(Object o) {
        checkClosed();
        ensureIsEntity(o);
        CascadeOperation.detach(this, (PersistenceCapable) o);
    }

    /**
     * Delegates with no lock and no properties; the class argument is never consulted by the
     * four-argument overload.
     */
    public <T> T find(Class<T> entityClass_ignored, Object primaryKey) {
        return find(entityClass_ignored, primaryKey, LockModeType.NONE, null);
    }

    public <T> T find(Class<T> entityClass_ignored, Object primaryKey, Map<String, Object> properties) {
        return find(entityClass_ignored, primaryKey, LockModeType.NONE, properties);
    }

    public <T> T find(Class<T> entityClass_ignored, Object primaryKey, LockModeType lockMode) {
        return find(entityClass_ignored, primaryKey, lockMode, null);
    }

    /**
     * Only a nonzero Long key is accepted, and a lock mode other than NONE needs an active
     * transaction. A cache hit returns the managed instance after adjusting its lock mode. A miss
     * reads the object under the mapped datastore lock, builds the entity from the stored schema
     * class rather than the class argument, and eagerly fetches related objects without locks.
     * Null is returned when the object is not found, and the properties argument is never read.
     */
    public <T> T find(Class<T> entityClass_ignored, Object primaryKey,
                      LockModeType lockMode, Map<String, Object> properties) {
        checkClosed();
        long loid;

        if (primaryKey instanceof Long) {
            loid = ((Long) primaryKey).longValue();
            if (loid == 0) {
                throw new IllegalArgumentException("passed primary key must not be 0");
            }

            if (!isActive()) {
                if (lockMode != LockModeType.NONE) {
                    throw new TransactionRequiredException("if a LockModeType other than NONE is specified, a transaction must be active");
                }
            }
        } else {
            throw new IllegalArgumentException("passed primary key must be of type 'java.lang.Long'");
        }

        PersistenceCapable entity = cache.get(loid);
        if (entity == null) {

            DatastoreObject dso = new DatastoreObject(loid);
            boolean found;

            try {
                found = dm.readObject(dso, mapLockMode(lockMode), Options.NO_OPTIONS);
            } catch (DatastoreException exc) {
                throw StateManagerImpl.handleLockingException(exc, dso.getLOID());
            }

            if (found) {
                entity = createObjectAndAddToCache(dso, lockMode);
                GroupReadHelper.eagerFetching(new Object[]{entity}, this, LockModeType.NONE);
            } else {
                entity = null;
            }
        } else {
            // change lock mode if necessary
            ((StateManagerImpl) entity._vjpaGetStateManager()).changeLockMode(lockMode, true);
        }

        return (T) entity;

    }

    public PersistenceCapable createObjectAndAddToCache(DatastoreObject dso, LockModeType lockMode) {
        // The concrete entity class comes from the name of the schema class stored with the
        // datastore object, and the instance is created fully loaded rather than hollow.
        ClassMetaData cmd = metaData.getClassByEntityName(dso.getSchemaClass().getName());
        return createObjectAndAddToCache(dso, false, cmd, lockMode);
    }

    /**
     * Creates a new instance, binds it to a fresh state manager for the LOID and the object's
     * database, attaches the datastore object and registers it through StateManagerImpl.add.
     * getReference passes createAsHollow as true and creates the entity without reading its data.
     */
    public PersistenceCapable createObjectAndAddToCache(DatastoreObject dso, boolean createAsHollow, ClassMetaData cmd, LockModeType lockMode) {
        PersistenceCapable pc;
        StateManagerImpl sm;
        long loid;

        pc = cmd.newInstance();
        loid = dso.getLOID();
        sm = new StateManagerImpl(this, cmd, loid, dso.getDatastoreInfo(), pc);
        sm.setDatastoreObject(dso);
        sm.add(createAsHollow, lockMode);
        return pc;
    }

    /**
     * Only pessimistic modes take datastore locks: PESSIMISTIC_READ maps to RLOCK,
     * PESSIMISTIC_WRITE and PESSIMISTIC_FORCE_INCREMENT map to WLOCK, and NONE, OPTIMISTIC and
     * every other mode map to NOLOCK. A null lockMode makes the switch throw NullPointerException.
     */
    public static DataStoreLockMode mapLockMode(LockModeType lockMode) {
        switch (lockMode) {
            case PESSIMISTIC_READ:
                return DataStoreLockMode.RLOCK;
            case PESSIMISTIC_WRITE:
            case PESSIMISTIC_FORCE_INCREMENT:
                return DataStoreLockMode.WLOCK;
            default:
                return DataStoreLockMode.NOLOCK;
        }
    }

    /**
     * Writes pending changes without the commit-time timestamp verification, then lets the cache
     * reset its flush bookkeeping; an active transaction is required.
     */
    public void flush() {
        checkClosed();
        if (!isActive()) {
            throw new TransactionRequiredException("transaction not active");
        }
        try {
            doFlush(false);
            cache.clearAfterFlush();
        } catch (IllegalStateException exc) {
            rollbackOnly = true;
            throw exc;
        }
    }

    public CriteriaBuilder getCriteriaBuilder() {
        checkClosed();
        throw new NotImplementedException();
    }

    public Object getDelegate() {
        checkClosed();
        return null;
    }

    public EntityManagerFactory getEntityManagerFactory() {
        checkClosed();
        return factory;
    }

    public FlushModeType getFlushMode() {
        checkClosed();
        return flushMode;
    }

    /**
     * Needs an active transaction; returns the lock mode recorded on the state manager, and
     * rejects any object without a StateManagerImpl, including new entities.
     */
    public LockModeType getLockMode(Object entity) {
        checkClosed();
        if (!isActive()) {
            throw new TransactionRequiredException();
        }

        if (entity instanceof PersistenceCapable) {
            StateManager sm = ((PersistenceCapable) entity)._vjpaGetStateManager();
            if (sm instanceof StateManagerImpl) {
                return ((StateManagerImpl) sm).getLockMode();
            }
        }
        throw new IllegalArgumentException("passed object is not an entity");
    }

    public Metamodel getMetamodel() {
        checkClosed();
        throw new NotImplementedException();
    }

    /**
     * Returns a copy, so callers cannot change this manager's properties through the result.
     */
    public Map<String, Object> getProperties() {
        final Map<String, Object> props = new Hashtable<String, Object>();
        props.putAll(properties);
        return props;
    }

    /**
     * Unlike find, the class argument is required and selects the metadata. A cache hit returns
     * the managed instance. Otherwise a hollow entity is created for the LOID in the primary
     * datastore, with no datastore read at this point.
     */
    public <T> T getReference(Class<T> entityClass, Object primaryKey) {
        checkClosed();
        long loid;
        ClassMetaData cmd;

        if (primaryKey instanceof Long) {
            loid = ((Long) primaryKey).longValue();
            if (loid == 0) {
                throw new IllegalArgumentException("passed primary key must not be 0");
            }

            if (entityClass == null) {
                throw new IllegalArgumentException("passed entityClass is not a valid entity type");
            }

            cmd = metaData.getClassByQualifiedName(entityClass.getName());
            if (cmd == null) {
                throw new IllegalArgumentException("passed entityClass is not a valid entity type");
            }
        } else {
            throw new IllegalArgumentException("passed primary key must be of type 'java.lang.Long'");
        }

        PersistenceCapable entity = cache.get(loid);
        if (entity == null) {
            DatastoreObject dso = new DatastoreObject(loid);
            dso.setDatastoreInfo(dm.getPrimaryDatastoreInfo());
            entity = createObjectAndAddToCache(dso, true, cmd, LockModeType.NONE);
        }

        return (T) entity;

    }

    /**
     * The manager is its own transaction object, so begin, commit and rollback act on this
     * manager's datastore session.
     */
    public EntityTransaction getTransaction() {
        return this;
    }

    /**
     * A pending close request already counts as closed.
     */
    public boolean isOpen() {
        return !closed && !closeRequested;
    }

    public void joinTransaction() {
        checkClosed();
        throw new NotImplementedException("JTA transactions not supported yet");
    }

    /**
     * An entity with id 0, without a state manager or with a detached one is rejected before the
     * transaction check, so such an argument yields IllegalArgumentException even outside a
     * transaction. With an active transaction, the state manager carries out the change of lock
     * mode.
     */
    public void lock(Object entity, LockModeType lockMode) {
        checkClosed();
        if (entity instanceof PersistenceCapable) {
            PersistenceCapable pc = (PersistenceCapable) entity;
            StateManager sm = pc._vjpaGetStateManager();
            if (pc._vjpaGetId() == 0L || sm == null || sm.isDetached()) {
                throw new IllegalArgumentException("passed object is not a persistent entity or it is detached");
            }

            if (isActive()) {
                ((StateManagerImpl) sm).changeLockMode(lockMode, true);
            } else {
                throw new TransactionRequiredException("an active transaction is required for the lock()-operation");
            }
        } else {
            throw new IllegalArgumentException("passed object is not an entity");
        }

    }

    /**
     * The properties map is ignored.
     */
    public void lock(Object entity, LockModeType lockMode,
                     Map<String, Object> _ignored_) {
        lock(entity, lockMode);
    }

    /**
     * Needs an active transaction; a new object without a state manager is accepted, a removed
     * entity is not. The result is whatever CascadeOperation.merge returns for the argument.
     */
    public <T> T merge(T entity) {
        checkClosed();
        if (!isActive()) {
            throw new TransactionRequiredException("transaction not active");
        }

        ensureIsEntity(entity);
        StateManager sm = ((PersistenceCapable) entity)._vjpaGetStateManager();
        if (sm != null) {
            if (sm.isRemoved()) {
                throw new IllegalArgumentException("passed object is a removed entity");
            }
        }

        return (T) CascadeOperation.merge(this, (PersistenceCapable) entity);
    }

    /**
     * Three checks in order: null, not PersistenceCapable, and PersistenceCapable but unknown to
     * the metadata; each gives IllegalArgumentException with its own message.
     */
    private void ensureIsEntity(Object o) {
        if (!(o instanceof PersistenceCapable)) {
            if (o == null) {
                throw new IllegalArgumentException("passed object is null");
            } else {
                String msg = "Passed object of class " + o.getClass().getName() + " is not persistence capable.";
                msg += " Make sure it is listed in persistence.xml, annotated as @Entity and that the class is enhanced";
                msg += ", either at build time or runtime.";
                throw new IllegalArgumentException(msg);
            }
        }

        if (metaData.getClassFromInstance((PersistenceCapable) o) == null) {
            throw new IllegalArgumentException("passed object is not registered as an entity");
        }
    }

    /**
     * Targets the current default database, which setDefaultDatabase can change.
     */
    public void persist(Object o) {
        internalPersist(defaultDatabase, o);
    }

    public void persist(Database database, Object entity) {
        internalPersist(getDatastoreInfoForDatabase(database), entity);
    }

    /**
     * Outside a transaction, a temporary one is started here and committed at the end, so a
     * standalone persist is written at once; inside a transaction, the change waits for flush or
     * commit. CascadeOperation.persist walks related entities and calls persistOneEntity for each.
     */
    private void internalPersist(DatastoreInfo database, Object o) {
        checkClosed();
        ensureIsEntity(o);
        boolean tempTxnStarted = false;
        if (!isActive()) {
            dm.beginTransaction();
            tempTxnStarted = true;
        }

        CascadeOperation.persist(this, (PersistenceCapable) o, database);
        StateManagerImpl sm = (StateManagerImpl) ((PersistenceCapable) o)._vjpaGetStateManager();
        // When the entity already existed in another database and is in state INSERTED, a new
        // datastore object is created in the target database under the same LOID. Other states
        // keep their existing datastore object.
        if (sm.getDatastoreInfo() != database) {
            if (sm.getState() == StateManager.INSERTED) {
                DatastoreObject dso = sm.getClassMetaData().getUserSchemaClass().getInstance(dm, database, sm.getLoid(), true);
                sm.setDatastoreObject(dso);
            }
        }

        // Runs while the temporary transaction, if any, is still active, since flush requires one.
        flushIfThresholdReached();

        // all committed at the end of a temp transaction
        if (tempTxnStarted) {
            commit();
        }
    }

    /**
     * A transient object gets a new LOID from the target database, a state manager and a fresh
     * datastore object. A detached object is rejected, and for every other case sm.persist()
     * decides the state transition. A cascadeId other than EMPTY_ID is recorded on the state
     * manager.
     */
    public void persistOneEntity(PersistenceCapable pc, int cascadeId, DatastoreInfo datastoreInfo) {
        StateManager sm = pc._vjpaGetStateManager();
        if (sm == null) {
            // object is new and transient -> add to cache and register to be persisted
            long loid = dm.getNewLoid(datastoreInfo);
            sm = new StateManagerImpl(this, metaData.getClassFromInstance(pc),
                    loid, datastoreInfo, pc);

            DatastoreObject dso = ((StateManagerImpl) sm).getClassMetaData().getUserSchemaClass().
                    getInstance(dm, datastoreInfo, loid, true);
            ((StateManagerImpl) sm).setDatastoreObject(dso);
        } else {
            // object is already managed or known by the cache, if it is removed
            // it is resurrected
            if (sm.isDetached()) {
                throw new IllegalArgumentException("passed object is detached");
            }
        }

        sm.persist();

        if (cascadeId != CascadeOperationIdentifier.EMPTY_ID) {
            ((StateManagerImpl) sm).setCascadeId(cascadeId);
        }
    }

    public void refresh(Object entity) {
        refresh(entity, LockModeType.NONE, null);
    }

    public void refresh(Object entity, Map<String, Object> properties) {
        refresh(entity, LockModeType.NONE, properties);
    }

    public void refresh(Object entity, LockModeType lockMode) {
        refresh(entity, lockMode, null);
    }

    /**
     * A lock mode other than NONE needs an active transaction. The entity must belong to this
     * manager (checkContext) and be managed, not removed and not detached.
     * CascadeOperation.refresh then calls refreshOneEntity for each reached entity, and the
     * properties argument is never read.
     */
    public void refresh(Object entity, LockModeType lockMode, Map<String, Object> properties) {
        checkClosed();
        if (!isActive()) {
            if (lockMode != LockModeType.NONE) {
                throw new TransactionRequiredException("if a LockModeType other than NONE is specified, a transaction must be active");
            }
        }

        ensureIsEntity(entity);
        PersistenceCapable pc = (PersistenceCapable) entity;
        checkContext(pc);
        StateManager sm = pc._vjpaGetStateManager();
        if (sm == null) {
            throw new IllegalArgumentException("passed object is not managed");
        } else {
            if (sm.isRemoved()) {
                throw new IllegalArgumentException("passed object is removed");
            }
            if (sm.isDetached()) {
                throw new IllegalArgumentException("passed object is detached");
            }
        }

        CascadeOperation.refresh(this, pc, lockMode);
    }

    /**
     * Reloads the entity through its state manager under the given lock mode; an entity that is
     * removed at this point fails with a PersistenceException naming its LOID.
     */
    public void refreshOneEntity(PersistenceCapable pc, int cascadeId, LockModeType lockMode) {
        StateManagerImpl sm = (StateManagerImpl) pc._vjpaGetStateManager();

        if (sm.isRemoved()) {
            throw new PersistenceException("can not refresh a removed object: " + DatastoreLoid.asString(sm.loid));
        } else {
            sm.refresh(lockMode);
        }

        if (cascadeId != CascadeOperationIdentifier.EMPTY_ID) {
            sm.setCascadeId(cascadeId);
        }
    }

    /**
     * No transaction check happens here; the removal is recorded through CascadeOperation and may
     * trigger an automatic flush once the threshold is reached.
     */
    public void remove(Object o) {
        checkClosed();
        ensureIsEntity(o);
        CascadeOperation.remove(this, (PersistenceCapable) o);
        flushIfThresholdReached();
    }

    /**
     * Managed entities are marked removed. An object without a live state manager is rejected only
     * if it carries a positive id, so a new transient object is silently ignored.
     */
    public void removeOneEntity(PersistenceCapable pc, int cascadeId) {
        StateManager stateManager = pc._vjpaGetStateManager();
        if (stateManager != null && !stateManager.isDetached()) {
            stateManager.remove();
            if (cascadeId != CascadeOperationIdentifier.EMPTY_ID) {
                ((StateManagerImpl) stateManager).setCascadeId(cascadeId);
            }
        } else {
            if (pc._vjpaGetId() > 0) {
                throw new IllegalArgumentException("passed object is detached");
            }
        }
    }

    public void setFlushMode(FlushModeType flushMode) {
        checkClosed();
        this.flushMode = flushMode;
    }

    public void setProperty(String propertyName, Object value) {
        checkClosed();
        properties.put(propertyName, value);
    }

    /**
     * Only the exact BralevoEntityManager class is accepted; any other class, including this
     * implementation class, is refused with a PersistenceException.
     */
    public <T> T unwrap(Class<T> cls) {
        checkClosed();
        if (cls == BralevoEntityManager.class) {
            return (T) this;
        } else {
            throw new PersistenceException("unwrap to " + cls + " not supported");
        }
    }

    /**
     * begin, commit and rollback skip checkClosed, so a transaction can still end after close.
     * Pool exhaustion is recognised by the CANT_ALLOCATE_CONNECTION text in the datastore message
     * and reported with a hint about the pool size; other datastore errors are wrapped as they
     * are.
     */
    public void begin() {
        if (dm.isTransactionActive()) {
            throw new IllegalStateException("transaction already active");
        }

        try {
            dm.beginTransaction();
        } catch (DatastoreException exc) {
            if (exc.getMessage().contains("CANT_ALLOCATE_CONNECTION")) {
                throw new PersistenceException(
                        "Could not allocate connection, check setting of 'bralevo.connectionPoolSize' and/or proper closing of transactions.");
            }
            throw new PersistenceException(exc);
        }
    }

    /**
     * With rollbackOnly set, the transaction is rolled back and RollbackException is thrown,
     * carrying the rollback error as its cause if the rollback also failed. Otherwise the flush
     * runs with timestamp verification, and any flush failure rolls back and throws
     * RollbackException with the flush error as its cause. After a successful flush the datastore
     * commit runs. The finally block finishes a requested close and resets rollbackOnly on every
     * path.
     */
    public void commit() {
        if (!dm.isTransactionActive()) {
            throw new IllegalStateException("transaction not active");
        }
        try {
            if (rollbackOnly) {
                Exception caughtFromRollback = null;
                try {
                    dm.rollbackTransaction();
                } catch (Exception excInRollback) {
                    caughtFromRollback = excInRollback;
                }
                // The cache is reset even when the rollback itself threw, so managed objects keep
                // no state from the discarded transaction.
                cache.clearAfterRollback();

                if (caughtFromRollback == null) {
                    throw new RollbackException("'rollbackOnly' had been set");
                } else {
                    throw new RollbackException("'rollbackOnly' had been set, " +
                            "rollback has been attempted, but might have failed",
                            caughtFromRollback);
                }
            }

            boolean successfullyFlushed = false;
            try {
                doFlush(true);
                successfullyFlushed = true;
            } catch (Exception exc) {

                Exception caughtFromRollback = null;
                try {
                    dm.rollbackTransaction();
                } catch (Exception excInRollback) {
                    caughtFromRollback = excInRollback;
                }
                cache.clearAfterRollback();

                if (caughtFromRollback == null) {
                    throw new RollbackException("flush failed, transaction has been rolled back", exc);
                } else {
                    throw new RollbackException("flush failed, rollback has been attempted, but might have failed:" +
                            caughtFromRollback.getMessage(), exc);
                }
            }
            if (successfullyFlushed) {
                try {
                    internalCommit();
                } catch (Exception exc) {
                    // Whether the datastore rolled back depends on the action code checked in
                    // internalCommit; the cache is reset as after a rollback either way, and the
                    // error is wrapped in PersistenceException.
                    cache.clearAfterRollback();
                    throw new PersistenceException(exc);
                }
                cache.clearAfterCommit();
            }
        } finally {
            // Finishes a close requested during the transaction; once the transaction has ended,
            // doClose also closes the datastore session.
            if (closed || closeRequested) {
                doClose();
            }
            rollbackOnly = false;
        }
    }

    private void internalCommit() {
        try {
            dm.commitTransaction();
        } catch (DatastoreException exc) {
            // An action-needed code of ACTION_ROLLBACK makes the datastore transaction roll back
            // here before the error is rethrown; other codes leave the transaction as it is.
            if (exc.getActionNeeded() == DatastoreException.ACTION_ROLLBACK) {
                dm.rollbackTransaction();
            }
            throw exc;
        }
    }

    public boolean getRollbackOnly() {
        return rollbackOnly;
    }

    public boolean isActive() {
        return dm.isTransactionActive();
    }

    /**
     * The cache is reset only after a successful datastore rollback; the requested close and the
     * reset of rollbackOnly happen even if the rollback throws.
     */
    public void rollback() {
        if (!dm.isTransactionActive()) {
            throw new IllegalStateException("transaction not active");
        }
        try {
            dm.rollbackTransaction();
            cache.clearAfterRollback();
        } finally {
            if (closed || closeRequested) {
                doClose();
            }
            rollbackOnly = false;
        }
    }

    /**
     * Valid only inside an active transaction; the flag takes effect at the next commit.
     */
    public void setRollbackOnly() {
        if (!dm.isTransactionActive()) {
            throw new IllegalStateException("transaction not active");
        }
        rollbackOnly = true;
    }

    /**
     * The order matters. The cascade first persists new objects reachable from inserted and dirty
     * entities into the default database, which places them in the insert list; then inserts and
     * updates are written, then removals are deleted. The check of the cache's to-be-verified
     * objects runs only at commit.
     */
    private void doFlush(boolean isCommit) {

        CascadeOperation.persistOnFlush(this, cache.getInsertedObjects(),
                cache.getDirtyObjects(), defaultDatabase);
        doUpdates();
        doDeletes();

        // only on commit
        if (isCommit) {
            doAdditionalTimestampVerifications();
        }
    }

    /**
     * Collects the datastore objects of the to-be-verified entities and checks their timestamps in
     * one group call under read locks. No array is passed on, so processGroupOperationResult
     * throws OptimisticLockException for any non-null result instead of returning it.
     */
    private void doAdditionalTimestampVerifications() {
        Set<PersistenceCapable> toVerify = cache.getToBeVerifiedObjects();
        if (toVerify.size() > 0) {
            DatastoreObject[] dsos = new DatastoreObject[toVerify.size()];
            Iterator<PersistenceCapable> iter = toVerify.iterator();
            for (int i = 0; iter.hasNext(); i++) {
                PersistenceCapable pc = iter.next();
                StateManagerImpl sm = (StateManagerImpl) pc._vjpaGetStateManager();
                dsos[i] = sm.getDatastoreObject();
            }
            GroupOperationResult result = dm.groupCheckTimestamps(dsos, DataStoreLockMode.RLOCK);
            processGroupOperationResult("VERIFY", result, null, false);
        }
    }

    /**
     * Inserts take the first numInserts slots and updates follow, so slot i of the datastore array
     * matches pcsToPersist[i]. Example: 2 inserts and 3 updates give 5 slots. If the object in
     * slot 3 fails verification, slot 3 is set to null, slots 0, 1, 2 and 4 still get new
     * timestamps and versions, and the OptimisticLockException is thrown only afterwards.
     */
    private void doUpdates() {
        List<PersistenceCapable> inserts = cache.getInsertedObjects();
        List<PersistenceCapable> updates = cache.getDirtyObjects();
        int numInserts = inserts.size();
        int numUpdates = updates.size();
        DatastoreObject[] dsosToPersist = new DatastoreObject[inserts.size() + updates.size()];
        PersistenceCapable[] pcsToPersist = new PersistenceCapable[inserts.size() + updates.size()];
        int i;
        PersistenceCapable pc;
        StateManagerImpl sm;
        DatastoreObject dso;

        for (i = 0; i < numInserts; i++) {
            pc = inserts.get(i);
            sm = (StateManagerImpl) pc._vjpaGetStateManager();
            dso = sm.getDatastoreObject();
            // A reinserted entity reuses its existing datastore object, so the new and deleted
            // flags are reset before the write.
            if (sm.isReinserted()) {
                dso.setIsNew(true);
                dso.setIsDeleted(false);
            }

            dsosToPersist[i] = dso;
            pcsToPersist[i] = pc;
            // Copies the entity's current field values into the datastore object before the group
            // write.
            sm.fillDatastoreObject();
        } // end for

        for (i = 0; i < numUpdates; i++) {
            pc = updates.get(i);
            sm = (StateManagerImpl) pc._vjpaGetStateManager();
            dsosToPersist[numInserts + i] = sm.getDatastoreObject();
            pcsToPersist[numInserts + i] = pc;
            sm.fillDatastoreObject();
        }

        PersistenceException pendingExc = null;
        if (dsosToPersist.length > 0) {
            try {
                GroupOperationResult res = dm.groupWriteObjects(dsosToPersist,
                        Options.CHECK_TIMESTAMPS_OPTION);
                pendingExc = processGroupOperationResult("WRITE", res, dsosToPersist, false);
            } catch (DatastoreException exc) {
                // An error for the group call as a whole, rather than per-object results, is
                // mapped to LockTimeoutException or PersistenceException and stops the flush
                // before any timestamp is changed.
                throw processGroupWriteException(exc);
            }
        }

        // Inserts that were written are no longer flagged new, so a later flush in the same
        // transaction writes them as updates.
        for (i = 0; i < numInserts; i++) {
            if (dsosToPersist[i] != null) {
                dsosToPersist[i].setIsNew(false);
            }
        }

        // increase timestamps and write back to PC's
        for (i = 0; i < dsosToPersist.length; i++) {
            // Slots that failed were set to null and are skipped; every written entity also gets
            // its recorded lock mode set to PESSIMISTIC_WRITE.
            if (dsosToPersist[i] != null) {
                dsosToPersist[i].incrementTimestamp();
                int timestamp = dsosToPersist[i].getTimestamp();
                pcsToPersist[i]._vjpaSetVersion(timestamp);
                ((StateManagerImpl) pcsToPersist[i]._vjpaGetStateManager()).
                        setLockMode(LockModeType.PESSIMISTIC_WRITE);
            }
        }

        // Thrown only after the successful objects were updated, so their versions match what was
        // written.
        if (pendingExc != null) {
            throw pendingExc;
        }
    }

    /**
     * @param msg             name of the operation, used in the error message
     * @param res             the result
     * @param dsos            the datastore-objects that were initially given to
     *                        the operation. Objects that failed are set to 'null',
     *                        so one can find out which have been processed. If this array
     *                        is null, it is not manipulated and the exception is thrown.
     * @param ignoreNotFounds if true, the objectsNotFound-array is ignored
     * @return a pending persistence exception
     */
    private PersistenceException processGroupOperationResult(String msg,
                                                             GroupOperationResult res, DatastoreObject[] dsos,
                                                             boolean ignoreNotFounds) {
        // A null result means there is nothing to report, and with ignoreNotFounds a result
        // without a timestamp-failure array also counts as success. Any other result builds a
        // message and produces an OptimisticLockException, even when its arrays are empty.
        if (res == null || (res.objects == null && ignoreNotFounds)) {
            return null;
        }

        // Example: two LOIDs not found and one failing the timestamp check give the header line, a
        // "could not be found" list of the two LOIDs, a line break, and a "failed timestamp
        // verification" list with the third. deleteCharAt drops the trailing comma of each list.
        StringBuilder sb = new StringBuilder("error during ").append(msg).append(" operation:\n");
        boolean extraLineFeed = false;
        if (!ignoreNotFounds) {
            if (res.objectsNotFound != null && res.objectsNotFound.length > 0) {
                sb.append("The following object(s) could not be found: ");
                for (int i = 0; i < res.objectsNotFound.length; i++) {
                    sb.append(DatastoreLoid.asString(res.objectsNotFound[i])).append(',');
                }
                sb.deleteCharAt(sb.length() - 1);
                extraLineFeed = true;
            }
        }
        if (res.objects != null && res.objects.length > 0) {
            if (extraLineFeed) {
                sb.append("\n");
            }
            sb.append("The following object(s) failed timestamp verification: ");
            for (int i = 0; i < res.objects.length; i++) {
                sb.append(DatastoreLoid.asString(res.objects[i])).append(',');
            }
            sb.deleteCharAt(sb.length() - 1);
        }
        // Not-found and timestamp failures are merged into one set of LOIDs, which is used to find
        // the slots to clear in the caller's array; the exception is then returned rather than
        // thrown.
        if (dsos != null) {
            HashSet<Long> failedObjs = new HashSet<Long>();
            if (res.objects != null) {
                for (Long l : res.objects) {
                    failedObjs.add(l);
                }
            }
            if (res.objectsNotFound != null) {
                for (Long l : res.objectsNotFound) {
                    failedObjs.add(l);
                }
            }
            for (int i = 0; i < dsos.length; i++) {
                if (failedObjs.contains(dsos[i].getLOID())) {
                    dsos[i] = null;
                }
            }
            return new OptimisticLockException(sb.toString());
        } else {
            throw new OptimisticLockException(sb.toString());
        }
    }

    /**
     * Marks each removed entity's datastore object deleted and deletes all of them in one group
     * call with timestamp checks. Not-found objects are ignored, so deleting something already
     * gone is no error, while timestamp failures throw OptimisticLockException at once.
     */
    private void doDeletes() {
        List<PersistenceCapable> removes = cache.getRemovedObjects();
        int numRemoves = removes.size();
        DatastoreObject[] toRemove = new DatastoreObject[removes.size()];
        int i;
        PersistenceCapable pc;
        StateManagerImpl sm;
        DatastoreObject dso;

        for (i = 0; i < numRemoves; i++) {
            pc = removes.get(i);
            sm = (StateManagerImpl) pc._vjpaGetStateManager();
            dso = sm.getDatastoreObject();
            toRemove[i] = dso;
            dso.setIsDeleted(true);
        } // end for

        if (toRemove.length > 0) {
            try {
                GroupOperationResult res = dm.groupDeleteObjects(
                        toRemove, Options.CHECK_TIMESTAMPS_OPTION);
                processGroupOperationResult("DELETE", res, null, true);
            } catch (DatastoreException exc) {
                throw processGroupWriteException(exc);
            }
        }
    }

    private static RuntimeException processGroupWriteException(DatastoreException exc) {
        // Datastore error SM_LOCK_TIMEDOUT is reported as a lock timeout; every other write error
        // becomes a general PersistenceException.
        if (exc.getDatastoreErrorCode() == DatastoreErrorCodes.SM_LOCK_TIMEDOUT) {
            return new LockTimeoutException(exc);
        }
        return new PersistenceException(exc);
    }

    public DatastoreManager getDatastoreManager() {
        return dm;
    }

    /**
     * An object without a state manager is rejected, but a detached one is silently ignored;
     * otherwise the state manager records the entity as dirty.
     */
    public void markDirty(Object entity) {
        checkClosed();
        ensureIsEntity(entity);
        PersistenceCapable pc = (PersistenceCapable) entity;
        StateManager sm = pc._vjpaGetStateManager();
        if (sm == null) {
            throw new IllegalArgumentException("passed object is not persistent");
        }
        if (sm.isDetached()) {
            return;
        }

        ((StateManagerImpl) sm).markDirty();
    }

    public LoidToObjectMap getCache() {
        return cache;
    }

    /**
     * A threshold of 0 or below disables the check. Example: with threshold 100, the persist or
     * remove that brings the cache to 100 modified objects calls flush(), which also needs an
     * active transaction.
     */
    public void flushIfThresholdReached() {
        if ((flushThreshold > 0) &&
                cache.getNumModifiedObjects() >= flushThreshold) {
            flush();
        }
    }

    public MetaData getMetaData_TestingOnly() {
        return metaData;
    }

    public int getFlushThreshold() {
        return flushThreshold;
    }

    /**
     * Takes effect at the next persist or remove; values of 0 or less disable automatic flushing.
     */
    public void setFlushThreshold(int threshold) {
        checkClosed();
        this.flushThreshold = threshold;
    }

    /**
     * Changes the target of later persist(Object) calls and of new objects persisted by the flush
     * cascade.
     */
    public void setDefaultDatabase(Database database) {
        checkClosed();
        defaultDatabase = getDatastoreInfoForDatabase(database);
    }

    /**
     * Reports the database of the entity's current datastore object; new objects without a state
     * manager, detached entities and removed entities are rejected.
     */
    public Database getDatabase(Object entity) {
        checkClosed();
        ensureIsEntity(entity);
        PersistenceCapable pc = (PersistenceCapable) entity;
        StateManager sm = pc._vjpaGetStateManager();
        if (sm != null) {
            if (sm.isDetached()) {
                throw new IllegalArgumentException("passed object is not persistent");
            }
        } else {
            throw new IllegalArgumentException("passed object is not persistent");
        }
        if (sm.isRemoved()) {
            throw new IllegalArgumentException("passed object is a removed entity");
        }
        return (Database) ((StateManagerImpl) sm).getDatastoreObject().getDatastoreInfo().getDatabase();
    }

    public Database getDefaultDatabase() {
        return (Database) defaultDatabase.getDatabase();
    }

    /**
     * Converts the stored datastore infos back to databases in the same order.
     */
    public Database[] getDefaultQueryDatabases() {
        Database[] databases = new Database[defaultQueryDatabases.length];
        for (int i = 0; i < databases.length; i++) {
            DatastoreInfo d = defaultQueryDatabases[i];
            databases[i] = (Database) d.getDatabase();
        }
        return databases;
    }

    /**
     * Replaces the whole list; each database is resolved to its datastore info at once.
     */
    public void setDefaultQueryDatabases(Database[] databases) {
        checkClosed();
        defaultQueryDatabases = getDatastoreInfoForDatabases(databases);
    }

}
