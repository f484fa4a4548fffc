package com.bralevo.jpa.core;

import com.bralevo.jpa.core.metadata.AttributeMapping;
import com.bralevo.jpa.core.metadata.AttributeMetaData;
import com.bralevo.jpa.core.metadata.ClassMetaData;
import com.bralevo.jpa.core.tracked.TrackedCollection;
import com.bralevo.jpa.core.tracked.TrackedCollectionFactory;
import com.bralevo.jpa.core.tracked.TrackedDate;
import com.bralevo.jpa.core.tracked.TrackedDateFactory;
import com.bralevo.jpa.core.transcriber.CollectionConverter;
import com.bralevo.jpa.core.transcriber.LoidCollectionConverter;
import com.bralevo.odbms.DataStoreLockMode;
import com.bralevo.odbms.DatastoreErrorCodes;
import com.bralevo.odbms.DatastoreException;
import com.bralevo.odbms.DatastoreInfo;
import com.bralevo.odbms.DatastoreLoid;
import com.bralevo.odbms.DatastoreManager;
import com.bralevo.odbms.Options;
import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityNotFoundException;
import javax.persistence.LockModeType;
import javax.persistence.LockTimeoutException;
import javax.persistence.PersistenceException;

import static javax.persistence.LockModeType.NONE;
import static javax.persistence.LockModeType.OPTIMISTIC;
import static javax.persistence.LockModeType.OPTIMISTIC_FORCE_INCREMENT;
import static javax.persistence.LockModeType.PESSIMISTIC_FORCE_INCREMENT;
import static javax.persistence.LockModeType.PESSIMISTIC_READ;
import static javax.persistence.LockModeType.PESSIMISTIC_WRITE;

/**
 * A JPA StateManager holding the lifecycle state and the datastore object
 * of one persistent instance.
 */
public class StateManagerImpl implements StateManager, Serializable {

    private static final long serialVersionUID = -8783537614244586910L;

    /**
     * The state values are combined flags. 0 is transient, 1 detached, 2 hollow, 4 clean, 8
     * inserted, 16 dirty, 32 removed, 40 = 8|32 inserted then removed, 80 = 16|64 flushed (64
     * appears only in combinations), 96 = 32|64 removed and flushed, 136 = 8|128 reinserted, 168 =
     * 136|32. The isDirty, isInserted and isRemoved methods test single bits, so for example 168
     * reports both inserted and removed.
     */
    int state; // 2 hollow, 136 reinserted; bits: 0x08 inserted, 0x10 dirty, 0x20 removed
    final long loid;
    boolean verifyTypeAfterLoad = false;

    LockModeType lockMode = NONE;

    private int cascadeId = CascadeOperationIdentifier.EMPTY_ID;

    /**
     * Per attribute flag telling whether the attribute has been pulled into the pc.
     *
     * @see com.bralevo.jpa.core.StateManager#isResolved
     * @see com.bralevo.jpa.core.StateManagerImpl#resolve
     * @see com.bralevo.jpa.core.StateManagerImpl#preSerialize
     */
    boolean[] resolved;

    private DatastoreObject dso;
    final ClassMetaData cmd;
    DatastoreInfo dInfo;
    private PersistenceCapable pc;
    private final BralevoEntityManagerImpl owner;
    final DataCollector dataCollector = new DataCollectorImpl();
    final DataProvider dataProvider = new DataProviderImpl();


    /**
     * Get the current cascade operation identifier.
     */
    public int getCascadeId() {
        return cascadeId;
    }

    /*
    * Sets the specified cascade operation identifier.
    */
    public void setCascadeId(int cascadeId) {
        this.cascadeId = cascadeId;
    }


    //============================================================================================
    //   Constructors etc.
    //============================================================================================

    StateManagerImpl(BralevoEntityManagerImpl owner, ClassMetaData cmd, long loid, DatastoreInfo dInfo, PersistenceCapable pc) {
        this.owner = owner;
        this.cmd = cmd;
        this.loid = loid;
        this.state = TRANSIENT;
        this.dInfo = dInfo;
        // There is one flag per attribute, indexed by the absolute attribute number. Every access
        // to resolved[] assumes the index is below cmd.getAllAttributes().length.
        this.resolved = new boolean[cmd.getAllAttributes().length];
        this.pc = pc;
    }

    /**
     * Get the datastore info (for internal use)
     */
    DatastoreInfo getDatastoreInfo() {
        return dInfo;
    }

    /**
     * The entity manager in charge of this instance.
     */
    public BralevoEntityManagerImpl getEntityManager() {
        return owner;
    }

    /**
     * Controls if and when references are resolved
     */
    public static enum ReferenceResolveMode {
        DO_NOT_RESOLVE,
        RESOLVE_FROM_CACHE_ONLY,
        RESOLVE_ALL
    }

    /**
     * Return the persistence capable objects referenced from the underlying entity of this SM
     * through the attributes cascaded for the specified cascade type.
     * <p/>
     * With DO_NOT_RESOLVE, references not resolved yet are skipped, and a hollow SM yields an empty list.
     * Otherwise a hollow SM is loaded first.
     * With RESOLVE_FROM_CACHE_ONLY, references not resolved yet are looked up in the cache only; those not
     * found there are skipped.
     * With RESOLVE_ALL, references not resolved yet are resolved.
     *
     * @param cascadeType selects the cascaded attributes to include
     * @return the referenced objects. Maybe an empty list. Never null.
     */
    public List<PersistenceCapable> getReferenceAttributeData(int cascadeType, ReferenceResolveMode mode) {
        List<PersistenceCapable> refs = new ArrayList<PersistenceCapable>();
        Object attributeData;
        // Only state HOLLOW is treated as hollow here. Any other state is assumed to have loaded
        // data in the pc and the dso.
        if (state == HOLLOW) {
            if (mode == ReferenceResolveMode.DO_NOT_RESOLVE) {
                return refs; // can't resolve/load in state hollow
            } else {
                load(true);
            }
        }
        AttributeMetaData[] cascadeAttributes = cmd.getCascadeAttributes(cascadeType);
        for (AttributeMetaData amd : cascadeAttributes) {
            int absAttrd = amd.getAbsAttributeNo();
            Object[] colData = null;
            Object[] mapData_key = null;
            attributeData = null;
            if (amd.isReference()) {
                if (amd.isCollection()) {
                    if (amd.getCategory() == AttributeMetaData.Category.ARRAY_REFERENCES) {
                        if (mode == ReferenceResolveMode.DO_NOT_RESOLVE) {
                            if (resolved[absAttrd]) {
                                attributeData = pc._vjpaGetAttribute(absAttrd);
                                colData = (Object[]) attributeData;
                            }
                        } else if (mode == ReferenceResolveMode.RESOLVE_FROM_CACHE_ONLY) {
                            if (resolved[absAttrd]) {
                                attributeData = pc._vjpaGetAttribute(absAttrd);
                                colData = (Object[]) attributeData;
                            } else {
                                // In cache-only mode unresolved array elements are looked up by
                                // loid. Elements that are missing from the cache come back as null
                                // and are dropped when refs is filled.
                                long[] loids = getLoidsForAttribute(absAttrd);
                                if (loids != null) {
                                    colData = new Object[loids.length];
                                    for (int i = 0; i < loids.length; i++)
                                        colData[i] = owner.cache.get(loids[i]);
                                }
                            }
                        } else {
                            if (resolved[absAttrd]) {
                                attributeData = pc._vjpaGetAttribute(absAttrd);
                                colData = (Object[]) attributeData;
                            } else {
                                attributeData = resolve(absAttrd, false, NONE);
                                colData = (Object[]) attributeData;
                            }
                        }
                    } else if (amd.getCategory() == AttributeMetaData.Category.COLLECTION_REFERENCES) {
                        attributeData = pc._vjpaGetAttribute(absAttrd);
                        // A null collection or map contributes no references.
                        if (attributeData == null)
                            continue;
                        if (mode == ReferenceResolveMode.DO_NOT_RESOLVE) {
                            if (isResolvedCollection(attributeData)) {
                                Collection c = (Collection) attributeData;
                                colData = c.toArray();
                            }
                        } else if (mode == ReferenceResolveMode.RESOLVE_FROM_CACHE_ONLY) {
                            if (!isResolvedCollection(attributeData)) {
                                long[] loids = ((TrackedCollection) attributeData).getUnresolvedLoids();
                                colData = new Object[loids.length];
                                for (int i = 0; i < loids.length; i++)
                                    colData[i] = owner.cache.get(loids[i]);
                            } else {
                                Collection c = (Collection) attributeData;
                                colData = c.toArray();
                            }
                        } else {
                            Collection c = (Collection) attributeData;
                            colData = c.toArray();
                        }
                    } else {
                        attributeData = pc._vjpaGetAttribute(absAttrd);
                        if (attributeData == null)
                            continue;

                        Map c = (Map) attributeData;
                        // values
                        if (amd.getCategory() == AttributeMetaData.Category.MAP_PRIMITIVE_REFERENCE || amd.getCategory() == AttributeMetaData.Category.MAP_REFERENCE_REFERENCE) {
                            if (mode == ReferenceResolveMode.DO_NOT_RESOLVE) {
                                if (isResolvedCollection(attributeData)) {
                                    colData = c.values().toArray();
                                }
                            } else if (mode == ReferenceResolveMode.RESOLVE_FROM_CACHE_ONLY) {
                                if (!isResolvedCollection(attributeData)) {
                                    long[] loids = ((TrackedCollection) attributeData).getUnresolvedLoids();
                                    colData = new Object[loids.length];
                                    for (int i = 0; i < loids.length; i++)
                                        colData[i] = owner.cache.get(loids[i]);
                                } else {
                                    colData = c.values().toArray();
                                }
                            } else {
                                colData = c.values().toArray();
                            }
                        }

                        // keys
                        if (amd.getCategory() == AttributeMetaData.Category.MAP_REFERENCE_PRIMITIVE || amd.getCategory() == AttributeMetaData.Category.MAP_REFERENCE_REFERENCE) {
                            if (mode == ReferenceResolveMode.DO_NOT_RESOLVE) {
                                if (isResolvedCollection(attributeData)) {
                                    mapData_key = c.keySet().toArray();
                                }
                            } else if (mode == ReferenceResolveMode.RESOLVE_FROM_CACHE_ONLY) {
                                if (isResolvedCollection(attributeData)) {
                                    mapData_key = c.keySet().toArray();
                                } else if (amd.getCategory() == AttributeMetaData.Category.MAP_REFERENCE_PRIMITIVE) {
                                    long[] loids = ((TrackedCollection) attributeData).getUnresolvedLoids();
                                    mapData_key = new Object[loids.length];
                                    for (int i = 0; i < loids.length; i++)
                                        mapData_key[i] = owner.cache.get(loids[i]);
                                }
                            } else {
                                mapData_key = c.keySet().toArray(); 
                            }
                        }
                    }
                    // Null entries are skipped, so the result never contains null even for sparse
                    // arrays or cache misses.
                    if (colData != null) {
                        for (Object o : colData)
                            if (o != null)
                                refs.add((PersistenceCapable) o);
                    }
                    if (mapData_key != null) {
                        for (Object o : mapData_key)
                            if (o != null)
                                refs.add((PersistenceCapable) o);
                    }
                } else {
                    attributeData = pc._vjpaGetAttribute(absAttrd);
                    if ( mode == ReferenceResolveMode.DO_NOT_RESOLVE) {
                        if (resolved[absAttrd] && attributeData != null)
                            refs.add((PersistenceCapable) attributeData);

                    } else if ( mode == ReferenceResolveMode.RESOLVE_FROM_CACHE_ONLY) {
                        if (resolved[absAttrd] && attributeData != null) {
                            refs.add((PersistenceCapable) attributeData);
                        } else {
                            // A loid of 0 marks a null reference. The code relies on cache.get(0)
                            // finding nothing, so no reference is added.
                            long loid = getLoidForAttribute(absAttrd);
                            attributeData = owner.cache.get(loid);
                            if (attributeData != null)
                                refs.add((PersistenceCapable) attributeData);
                        }
                    } else { // RESOLVE_ALL
                        // Under RESOLVE_ALL, a resolved attribute whose value is null is resolved
                        // again from the datastore, because a null in the pc is not taken as final
                        // here.
                        if (!(resolved[absAttrd] && attributeData != null)) {
                            attributeData = resolve(absAttrd, false, NONE);
                            if (attributeData != null)
                                refs.add((PersistenceCapable) attributeData);

                        } else {
                            refs.add((PersistenceCapable) attributeData);
                        }
                    }
                }
            }
        }
        return refs;
    }

    /**
     * Plain JDK collections and maps have not been wrapped yet, so their contents are already in
     * memory and count as resolved.
     */
    private boolean isResolvedCollection(Object c) {
        if (!(c instanceof TrackedCollection)) {
            return true;
        } else {
            return ((TrackedCollection) c).isResolved();
        }
    }


    //============================================================================================
    //   JDO StateManager methods
    //============================================================================================

    /**
     * After a flush replace collection and map attributes with tracked ones and move
     * flushed instances to their post flush state.
     */
    void afterFlush() {
        // The wrapping runs before the state switch so that collections assigned since the last
        // flush are tracked while the object is in its post-flush state.
        replaceCollectionAndMapAttributes();
        switch (state) {
            case INSERTED:
            case REINSERTED:
                // INTERCEPT_WRITE is the mode used for a filled clean pc (see fillEntity). After
                // the flush, inserted and dirty objects behave like loaded ones.
                pc._vjpaSetIntercept(PersistenceCapable.INTERCEPT_WRITE);
                // The flush wrote the object, so the write lock is taken as held for the rest of
                // the transaction.
                lockMode = PESSIMISTIC_WRITE;
                // INSERTED, REINSERTED and DIRTY objects all become DIRTY_FLUSHED, the flushed and
                // dirty state. Removed objects go from REMOVED to REMOVED_FLUSHED.
                state = DIRTY_FLUSHED;
                break;
            case DIRTY:
                pc._vjpaSetIntercept(PersistenceCapable.INTERCEPT_WRITE);
                lockMode = PESSIMISTIC_WRITE;
                state = DIRTY_FLUSHED;
                break;
            case REMOVED:
                lockMode = PESSIMISTIC_WRITE;
                state = REMOVED_FLUSHED;
                break;
            default:
                break;
        }
    }

    /**
     * After a commit turn clean, dirty and new instances hollow and evict
     * deleted instances.
     */
    void afterCommit() {
        switch (state) {
            case FILLED:
            case DIRTY:
            case DIRTY_FLUSHED:
                // forget resolved attributes
                resolved = new boolean[resolved.length];
                // INTERCEPT_READ_WRITE is the hollow mode (see add). The next field access loads
                // the object again in the next transaction.
                pc._vjpaSetIntercept(PersistenceCapable.INTERCEPT_READ_WRITE);
                state = HOLLOW;
                break;
            case INSERTED:
            case REINSERTED:
                // forget resolved attributes
                resolved = new boolean[resolved.length];
                pc._vjpaSetIntercept(PersistenceCapable.INTERCEPT_READ_WRITE);
                state = HOLLOW;
                break;
            case REMOVED:
            case REMOVED_FLUSHED:
                //evict pc form the cache
                pc._vjpaSetStateManager(null);
                owner.cache.evict(pc);
                pc._vjpaSetId(NULL_LOID);
                break;
            case INSERTED_REMOVED:
            case REINSERTED_REMOVED:
                //evict pc form the cache
                pc._vjpaSetStateManager(null);
                owner.cache.evict(pc);
                pc._vjpaSetId(NULL_LOID);
                break;
            default:
                break;
        }
        // This runs for every state, including deleted ones that have just lost their state
        // manager.
        disconnectCollectionsMapsAndDates(true); // make collections, maps and date read-only

        lockMode = NONE;
    }

    /**
     * After a rollback detach the pc: give it a detached state manager
     * and evict it from the cache.
     */
    void afterRollback() {
        // Interception is switched off before the detached state manager is installed, so field
        // access during the swap does not call back into this sm.
        pc._vjpaSetIntercept(PersistenceCapable.DONT_INTERCEPT);
        // The pc keeps the resolved flags and the timestamp from before the rollback. Its field
        // values are not restored.
        pc._vjpaSetStateManager(getDetachedStateManager());
        disconnectCollectionsMapsAndDates(true); // make collections, maps and date read-only
        owner.cache.evict(pc);
        state = DETACHED;

        lockMode = NONE;
    }


    //============================================================================================
    //   JPA-Capable methods
    //============================================================================================

    //----------------------  Fill/load/detach/evict ---------------------------

    /**
     * Load all attributes form the data store.
     */
    public void load() {
        load(true);
    }

    public void load(boolean eagerFetching) {
        load(eagerFetching, lockMode);
    }

    public void load(boolean eagerFetching, LockModeType lockMode) {
        // pull attributes form the data store
        DatastoreManager dm = owner.getDatastoreManager();
        // The read passes the mapped lock mode to the datastore, so a pessimistic lock is acquired
        // together with the data.
        boolean found = dm.readObject(dso, BralevoEntityManagerImpl.mapLockMode(lockMode), Options.NO_OPTIONS);

        // remember pessimistic locks obtained by the read
        if (lockMode == PESSIMISTIC_READ || lockMode == PESSIMISTIC_WRITE || lockMode == PESSIMISTIC_FORCE_INCREMENT) {
            // The lock is recorded before the not-found check. If the object is missing,
            // this.lockMode still records the pessimistic mode.
            this.lockMode = lockMode;
        }


        if (!found)
            throw new EntityNotFoundException("could not find object " + DatastoreLoid.asString(dso.getLOID()));

        // fill the pc with field values from the dso
        fillEntity();

        // pull referenced objects into the cache depending on the eagerFetch setting
        if (eagerFetching) {
            // Eager fetching always uses NONE. Related objects are not locked with the lock mode
            // of this object.
            GroupReadHelper.eagerFetching(new Object[] {pc}, owner, NONE);
        }
    }

    /**
     * Load the value form a specific field into the pc.
     *
     * @return the value being loaded so it can be use as the return from an interception call directly
     */
    public Object load(int absAttrNo, Object oldValue) {
        return load(absAttrNo, oldValue, true, NONE);
    }

    public Object load(int absAttrNo, Object oldValue, boolean eagerFetching, LockModeType lockMode) {
        // A hollow object is filled completely first. The load uses the stored this.lockMode, not
        // the lockMode parameter.
        if (state == HOLLOW) load(eagerFetching);
        // For an attribute that is already resolved, the value passed in by the caller is returned
        // without a datastore read.
        if (resolved[absAttrNo]) return oldValue;


        Object retval = null;
        AttributeMetaData amd = cmd.getAllAttributes()[absAttrNo];

        if (amd.getCategory() == AttributeMetaData.Category.SINGLE_REFERENCE) {
            // convert loid to real object reference
            DatastoreSchemaField sf = amd.getUserSchemaField().getDatastoreSchemaField(dInfo);
            long loid = dso.readLOID(sf);
            // A loid of 0 is a null reference, and retval stays null.
            if (loid != 0) {
                retval = owner.cache.get(loid);
                if (retval == null) {
                    retval = owner.find(null, loid, lockMode);
                    // A reference to a loid that cannot be found fails here instead of giving a
                    // null attribute.
                    if (retval == null)
                        throw new EntityNotFoundException("dangling reference to: " + DatastoreLoid.asString(loid));
                }
            }
        } else if (amd.getCategory() == AttributeMetaData.Category.ARRAY_REFERENCES) {
            // convert loids to real object references
            DatastoreSchemaField sf = amd.getUserSchemaField().getDatastoreSchemaField(dInfo);
            long[] loids = (long[]) (dso.readObject(sf));
            retval = GroupReadHelper.read(loids, owner, amd.getValueOrKeyType(), false, lockMode);
        } else {
            // Only single and array references are loaded lazily here. Collections and maps are
            // loaded through tracked wrappers instead.
            throw new PersistenceException("internal error: unexpected attribute type for non interception optimized attribute: " + amd.getCategory());
        }
        resolved[absAttrNo] = true;
        return retval;
    }

    /**
     * Refresh the state of this StateManager and its associated PC. The state
     * will be set to the true state as found on the datastore. All pending changes
     * are discarded.
     */
    public void refresh(LockModeType lockMode) {

        // New objects (INSERTED, REINSERTED) have no datastore copy to reload from.
        if (state == INSERTED || state == REINSERTED) {
            return; // Do not refresh something not yet persisted
        }

        // remove internal cache based on pc state and METADATA
        if (isDirty()) {
            // A dirty object is taken off the dirty list before the reload, so stale changes are
            // not flushed later.
            owner.cache.removeFromDirtyObjects(pc);
        }


        // reload state into pc fields
        load(false, lockMode);
        // notNewInContext is true, so optimistic and pessimistic modes queue the object for
        // verification.
        changeLockMode(lockMode, true);
    }

    /**
     * Detach this sm and its corresponding pc.
     */
    public void detach() {
        switch (state) {
            case HOLLOW:
            case FILLED:
                //evict pc from the cache
                owner.cache.evict(pc);
                //unhook optimized interception on pc
                pc._vjpaSetIntercept(PersistenceCapable.DONT_INTERCEPT);
                pc._vjpaSetStateManager(getDetachedStateManager());
                disconnectCollectionsMapsAndDates(false);
                state = DETACHED;
                break;
            case DIRTY:
            case DIRTY_FLUSHED:
                owner.cache.removeFromDirtyObjects(pc);
                owner.cache.evict(pc);
                pc._vjpaSetIntercept(PersistenceCapable.DONT_INTERCEPT);
                pc._vjpaSetStateManager(getDetachedStateManager());
                disconnectCollectionsMapsAndDates(false);
                state = DETACHED;
                break;
            // This falls through to REMOVED_FLUSHED. State REMOVED must also leave the removed
            // list, while REMOVED_FLUSHED has already been flushed.
            case REMOVED:
                owner.cache.removeFromRemovedObjects(pc);
            case REMOVED_FLUSHED:
                owner.cache.evict(pc);
                pc._vjpaSetIntercept(PersistenceCapable.DONT_INTERCEPT);
                pc._vjpaSetStateManager(getDetachedStateManager());
                disconnectCollectionsMapsAndDates(false);
                state = DETACHED;
                break;
            // An inserted object that is detached before the flush leaves the inserted list and is
            // never written.
            case INSERTED:
                owner.cache.removeFromInsertedObjects(pc);
                owner.cache.evict(pc);
                pc._vjpaSetIntercept(PersistenceCapable.DONT_INTERCEPT);
                pc._vjpaSetStateManager(getDetachedStateManager());
                disconnectCollectionsMapsAndDates(false);
                state = DETACHED;
                break;
            case REINSERTED:
                owner.cache.removeFromInsertedObjects(pc);
                owner.cache.evict(pc);
                pc._vjpaSetIntercept(PersistenceCapable.DONT_INTERCEPT);
                pc._vjpaSetStateManager(getDetachedStateManager());
                disconnectCollectionsMapsAndDates(false);
                state = DETACHED;
                break;
            // States INSERTED_REMOVED and REINSERTED_REMOVED are already off the inserted list
            // (see remove), so they are only evicted.
            case INSERTED_REMOVED:
            case REINSERTED_REMOVED:
                //evict pc form the cache
                owner.cache.evict(pc);
                pc._vjpaSetIntercept(PersistenceCapable.DONT_INTERCEPT);
                pc._vjpaSetStateManager(getDetachedStateManager());
                disconnectCollectionsMapsAndDates(false);
                state = DETACHED;
                break;
            default:
                break;
        }

        // Detaching drops any lock bookkeeping, including in states the switch ignores.
        lockMode = NONE;
    }

    private StateManager getDetachedStateManager() {
        // The snapshot holds the resolved array itself, not a copy, and the current dso timestamp.
        return new DetachedStateManager(resolved, getTimestamp());
    }

    //----------------------  Data Tagging ---------------------------

    /**
     * Optimized field write interception marking the pc dirty but not
     * updating the actually new value.
     *
     * @param absAttrNo the index for the attr that is modified
     * <p/>
     * PostCondition:<ul><li> after invocation the absAttrNo'th field is marked
     *                          as loaded/resolved</li>
     *                        <li> the pc is marked Dirty</li></ul>
     */
    public final void markDirty(int absAttrNo) {
        // markDirty() runs first because a hollow object is loaded there. Marking the attribute
        // resolved before that load would be overwritten by nothing but would describe a value not
        // yet in the pc.
        markDirty();
        resolved[absAttrNo] = true;
    }

    /**
     * Slow(non optimzied) field write interception marking the SM, and pc as dirty
     * <p/>
     * This version does not report which attribute was changed.
     */
    public final void markDirty() {
        // This runs before the state switch, so an automatic flush may happen first. The state
        // read just after it may then already differ from the state at entry.
        owner.flushIfThresholdReached();
        switch (state) {
            // Hollow falls through after load(false). The clean data must be present before the
            // object is queued as dirty, or the flush would write unloaded fields.
            case HOLLOW:
                load(false);
            case FILLED:
            case DIRTY_FLUSHED:
                owner.cache.addToDirtyObjects(pc);
                pc._vjpaSetIntercept(PersistenceCapable.DONT_INTERCEPT);
                state = DIRTY;
                break;
            // New, removed and already dirty states are left alone. Those states are flushed by
            // their own lists.
            default:
                // will be flushed anyway
                break;
        }
    }

    /**
     * Copy the state form the source object, into the local pc.
     * Make sure this pc is markDirty/made dirty for an update.
     * New Objects can be merged.
     */
    public void merge(PersistenceCapable source, HashMap<PersistenceCapable, PersistenceCapable> mergeMapping) {
        switch (state) {
            // This falls through. The hollow object is fully loaded, with eager fetching, before
            // the merged values overwrite it.
            case HOLLOW:
                load();
            case FILLED:
                mergeEntity(source, mergeMapping);
                owner.cache.addToDirtyObjects(pc);
                pc._vjpaSetIntercept(PersistenceCapable.DONT_INTERCEPT);
                state = DIRTY;
                break;
            // These states are already on the dirty list, so they are merged without being added
            // again.
            case DIRTY:
            case DIRTY_FLUSHED:
                mergeEntity(source, mergeMapping);
                break;
            case INSERTED:
            case REINSERTED:
                mergeEntity(source, mergeMapping);
                // already dirty
                break;
            default:
                // for other states ignore this call
                break;
        }
    }


    //----------------------  Persistence lifecycle ---------------------------

    /**
     * Make a pc transient and persistent, equivalent to a java.util.Map.put()
     * <p/>
     * PreCondition:<ul><li>The pc has not been persisted yet</li><ul>
     */
    public void persist() {

        switch (state) {
            // This is a new object. Every attribute counts as resolved because the pc fields are
            // the only source. The cache gets it under the preassigned loid, and it starts in
            // state INSERTED.
            case TRANSIENT:
                pc._vjpaSetId(loid);
                pc._vjpaSetStateManager(this);
                // mark all fields as resolved/loaded
                Arrays.fill(resolved, true);
                owner.cache.add(loid, pc);
                pc._vjpaSetIntercept(PersistenceCapable.DONT_INTERCEPT);
                state = INSERTED;
                break;
            // Persisting a removed, not yet flushed object cancels the removal. Its datastore copy
            // still exists, so it is treated as dirty.
            case REMOVED:
                owner.cache.removeFromRemovedObjects(pc);
                owner.cache.addToDirtyObjects(pc);
                pc._vjpaSetIntercept(PersistenceCapable.DONT_INTERCEPT);
                state = DIRTY;
                break;
            // INSERTED_REMOVED has not been flushed yet, and it returns to a plain insert.
            case INSERTED_REMOVED:
                owner.cache.addToInsertedObjects(pc);
                state = INSERTED;
                break;
            // REMOVED_FLUSHED has been flushed as a deletion, so it is inserted again as
            // REINSERTED and keeps its loid.
            case REMOVED_FLUSHED:
                owner.cache.addToInsertedObjects(pc);
                pc._vjpaSetIntercept(PersistenceCapable.DONT_INTERCEPT);
                state = REINSERTED;
                break;
            case REINSERTED_REMOVED:
                owner.cache.addToInsertedObjects(pc);
                state = REINSERTED;
                break;
            default:
                break;
        }
    }

    /**
     * Make a pc transient and deleted.
     * <p/>
     * PreCondition:<ul><li>The pc must be persisted, either clean, dirty, or new</li></ul>
     */
    public void remove() {
        switch (state) {
            case HOLLOW:
                // The hollow object is read from the datastore first, as in markDirty, so the
                // type check and cascade data see current values.
                load(false);
            case FILLED:
            case DIRTY_FLUSHED:
                owner.cache.addToRemovedObjects(pc);
                pc._vjpaSetIntercept(PersistenceCapable.DONT_INTERCEPT);
                state = REMOVED;
                break;
            case DIRTY:
                //remove from the dirty objects list, not needed for flushing
                owner.cache.removeFromDirtyObjects(pc);
                owner.cache.addToRemovedObjects(pc);
                pc._vjpaSetIntercept(PersistenceCapable.DONT_INTERCEPT);
                state = REMOVED;
                break;
            // An unflushed insert is only taken off the insert list. Nothing is queued for
            // deletion because the datastore never held it.
            case INSERTED:
                owner.cache.removeFromInsertedObjects(pc);
                state = INSERTED_REMOVED;
                break;
            case REINSERTED:
                owner.cache.removeFromInsertedObjects(pc);
                state = REINSERTED_REMOVED;
                break;
            default:
                break;
        }
    }


    /**
     * Bind this sm to its pc and add the pc to the cache, either as hollow
     * or filled from the datastore object, then apply the lock mode.
     *
     * @param createAsHollow true if we must create a hollow sm and keep field interception
     * @param lockMode       the lock mode to apply
     */
    public void add(boolean createAsHollow, LockModeType lockMode) {
        switch (state) {
            case TRANSIENT:
                pc._vjpaSetId(loid);
                pc._vjpaSetStateManager(this);
                // The hollow path skips fillEntity and sets verifyTypeAfterLoad. The class check
                // is only done once data is actually read.
                if (createAsHollow) {
                    // set hollow state, data is read from the datastore on first access
                    state = HOLLOW;
                    verifyTypeAfterLoad = true;
                    pc._vjpaSetIntercept(PersistenceCapable.INTERCEPT_READ_WRITE);
                } else {
                    fillEntity();
                }
                // The cache insert comes after the state is set, so any pc reachable through the
                // cache is already hollow or clean.
                owner.cache.put(loid, pc);
                break;
            default:
                break;
        }
        // This also runs for states other than TRANSIENT. Passing false keeps an object just added
        // from being queued for verification.
        changeLockMode(lockMode, false);
    }


    //----------------------  Serialization ---------------------------

    /**
     * Serialize a detached state manager in place of this one.
     */
    private Object writeReplace() throws ObjectStreamException {
        // Java serialization writes a detached state manager in place of this object. Its owner,
        // dso and metadata are never serialized.
        return getDetachedStateManager();
    }

    public void preSerialize() {
        // process getters/setters
        AttributeMetaData[] flds = cmd.getAllAttributes();
        for (int i = 0; i < flds.length; i++) {
            // Attributes without optimized interception are not reached by the marshaller, so they
            // are resolved into the pc before serialization.
            if (!flds[i].isOptimizedInterception() && !resolved[i])    // not loaded
                resolve(i, true, NONE);
        }
    }

    /**
     * Get a detached state manager for a copy of the pc.
     */
    public StateManager preClone() {
        return getDetachedStateManager();
    }


    //============================================================================================
    //   Bralevo internal
    //============================================================================================

    /**
     * Set the datastore object backing this sm and take over its time stamp
     * as the version of the pc.
     */
    public void setDatastoreObject(DatastoreObject dso) {
        this.dso = dso;
        // The pc version is taken from the dso timestamp. A null dso throws here.
        pc._vjpaSetVersion(dso.getTimestamp());
    }


    //============================================================================================
    //   Properties
    //============================================================================================

    /**
     * Get the version, i.e. time stamp
     */
    public int getTimestamp() {
        // With no dso, for example a new object not yet backed by one, the version is reported as
        // 0.
        if (dso != null)
            return dso.getTimestamp();
        return 0;
    }

    public void setTimestamp(int timestamp) {
        if (dso != null)
            dso.setTimestamp(timestamp);
        pc._vjpaSetVersion(timestamp);
    }

    public DatastoreObject getDatastoreObject() {
        return dso;
    }

    public long getLoid() {
        return loid;
    }

    public ClassMetaData getClassMetaData() {
        return cmd;
    }


    //============================================================================================
    //   Implementation methods
    //============================================================================================

    /**
     * Copy all fields from dso into pc and make this sm clean.
     */
    public void fillEntity() {
        if (verifyTypeAfterLoad) {
            // The schema class of the datastore object must have the same name as the expected
            // class. This catches a loid that refers to an object of another type.
            if (!dso.getSchemaClass().getName().equals(cmd.getUserSchemaClass().getName())) {
                throw new EntityNotFoundException("Reference for " + DatastoreLoid.asString(loid) + " was wrongly typed: expected type: '" + cmd.getUserSchemaClass().getName() + "' found type: '" + dso.getSchemaClass().getName() + "'");
            }
            verifyTypeAfterLoad = false;
        }
        pc._vjpaUnmarshal(dataProvider);
        // Unmarshalling runs while the old intercept mode is still set. Interception switches to
        // the filled mode only after all fields have been written.
        pc._vjpaSetIntercept(PersistenceCapable.INTERCEPT_WRITE);
        pc._vjpaSetVersion(dso.getTimestamp());

        state = FILLED;
    }

    public void mergeEntity(PersistenceCapable source, HashMap<PersistenceCapable, PersistenceCapable> mergeMapping) {
        Object value;
        AttributeMetaData[] amds = cmd.getAllAttributes();
        StateManager source_sm = source._vjpaGetStateManager();
        for (int i = 0; i < amds.length; i++) {
            value = source._vjpaGetAttribute(i);
            // skip attributes the source has not resolved
            boolean stalevalue = source_sm != null && (!amds[i].isOptimizedInterception() && !source_sm.isResolved(i));
            if (stalevalue) continue;

            switch (amds[i].getCategory()) {
                case SINGLE_REFERENCE:
                    Object realValue = value;
                    // A mapped copy replaces the reference, so the merge points at the managed
                    // instance rather than at the detached one.
                    if (mergeMapping != null && mergeMapping.containsKey(value))
                        realValue = mergeMapping.get(value);
                    pc._vjpaSetAttribute(i, realValue);
                    resolved[i] = true;
                    break;
                case ARRAY_PRIMITIVES:
                case ARRAY_REFERENCES:
                    // isCascade(CASCADE_MERGE) limits mapping to attributes that cascade merge.
                    // Elements of other attributes are copied as they are.
                    pc._vjpaSetAttribute(i, TrackedCollectionFactory.mergeArray(amds[i], value, amds[i].isCascade(AttributeMapping.CASCADE_MERGE) ? mergeMapping : null));
                    resolved[i] = true;
                    break;
                case COLLECTION_PRIMITIVES:
                case COLLECTION_REFERENCES:
                    // A tracked but unresolved source collection is left in place. Its contents
                    // were never loaded, yet the attribute is still marked resolved.
                    if ((value instanceof TrackedCollection) && !((TrackedCollection) value).isResolved()) {
                        // do nothing
                    } else
                        pc._vjpaSetAttribute(i, TrackedCollectionFactory.mergeCollection(this, i, amds[i], value, amds[i].isCascade(AttributeMapping.CASCADE_MERGE) ? mergeMapping : null));
                    resolved[i] = true;
                    break;
                case MAP_PRIMITIVE_PRIMITIVE:
                case MAP_PRIMITIVE_REFERENCE:
                case MAP_REFERENCE_PRIMITIVE:
                case MAP_REFERENCE_REFERENCE:
                    if ((value instanceof TrackedCollection) && !((TrackedCollection) value).isResolved()) {
                        // do nothing
                    } else
                        pc._vjpaSetAttribute(i, TrackedCollectionFactory.mergeMap(this, i, amds[i], value, amds[i].isCascade(AttributeMapping.CASCADE_MERGE) ? mergeMapping : null));
                    resolved[i] = true;
                    break;
                default:
                    pc._vjpaSetAttribute(i, value);  // simple primitive (e.g. date is just a date at this point)
                    resolved[i] = true;
                    break;
            }
        }
    }

    /**
     * Copy the current state from the pc into the dso.
     */
    public void fillDatastoreObject() {
        // MUST TAKE NON OPTIMIZED FIELDS INTO ACCOUNT
        ((DataCollectorImpl)dataCollector).initialize();
        // initialize() must run before allocate(). It reads unresolved non-optimized values from
        // the dso before the dso is reset and the marshaller writes into it.
        dso.allocate();
        pc._vjpaMarshal(dataCollector);
    }

    /**
     * Get the loid of the object referenced for the field. Method only works for reference fields
     *
     * @param absAttrNo the absolute number of the field to query
     * @return 0 if the reference is null, otherwise loid of object
     */
    public long getLoidForAttribute(int absAttrNo) {
        if (resolved[absAttrNo]) {
            PersistenceCapable ref = (PersistenceCapable) pc._vjpaGetAttribute(absAttrNo);
            // A reference that is resolved but null maps to loid 0.
            if (ref == null) return 0;
            return ref._vjpaGetId();
        }

        // pcImpl -> absAttr index -> AttributeMetaData -> dinfo -> SchemaField -> DatastoreObject -> Loid
        DatastoreSchemaField dsf = cmd.getAllAttributes()[absAttrNo].getUserSchemaField().getDatastoreSchemaField(dInfo);
        long loid = dso.readLOID(dsf);
        return loid;
    }

    /**
     * Get the loids[] from the objects referenced from an array field.
     * Method only works for array reference fields
     *
     * @param absAttrNo the absolute number of the field to query
     * @return an empty array if the resolved attr is null, otherwise loid[] of objects
     */
    public long[] getLoidsForAttribute(int absAttrNo) {
        if (resolved[absAttrNo]) {
            Object[] refs = (Object[]) pc._vjpaGetAttribute(absAttrNo);
            if (refs == null) return new long[0];
            long[] loids = new long[refs.length];
            for (int i = 0; i < loids.length; i++) {
                // Null array slots stay 0 in the returned loid array.
                if (refs[i] != null)
                    loids[i] = ((PersistenceCapable) refs[i])._vjpaGetId();
            }
            return loids;
        }

        // pcImpl -> absAttr index -> AttributeMetaData -> dinfo -> SchemaField -> DatastoreObject -> Loid
        DatastoreSchemaField dsf = cmd.getAllAttributes()[absAttrNo].getUserSchemaField().getDatastoreSchemaField(dInfo);
        // An unresolved attribute returns whatever the dso holds for it, which may be null.
        return (long[]) dso.readObject(dsf);
    }

    //============================================================================================
    //  State Handling Methods
    //============================================================================================

    public boolean isDetached() {
        return false;
    }

    public boolean isRemoved() {
        if ((state & REMOVED) != 0) return true;
        else return false;
    }

    /**
     * Check if this sm is in the hollow state
     */
    public boolean isHollow() {
        if (state == HOLLOW) return true;
        else return false;
    }


    /**
     * Get the insert flag for this sm
     */
    public boolean isInserted() {
        if ((state & INSERTED) != 0) return true;
        else return false;
    }


    /**
     * Check if this sm is dirty
     */
    public boolean isDirty() {
        if ((state & DIRTY) != 0) return true;
        else return false;
    }

    public boolean isReinserted() {
        if (state == REINSERTED) return true;
        else return false;
    }

    /**
     * Resolve this field by pulling its data into the pcs cache.
     *
     * @param absAttrNo
     * @param eagerFetching
     * @param lockMode
     */
    public Object resolve(int absAttrNo, boolean eagerFetching, LockModeType lockMode) {
        // The old value is null, so if the attribute is already resolved, null is written back
        // into the pc.
        Object attributeData = load(absAttrNo, null, eagerFetching, lockMode);
        pc._vjpaSetAttribute(absAttrNo, attributeData);
        return attributeData;
    }

    /**
     * Check if a particular field is resoleved
     */
    public boolean isResolved(int absAttrNo) {
        return resolved[absAttrNo];
    }

    /**
     * Replace any collectionfields for a pc with Tracked*Collection equivalents
     */
    private void replaceCollectionAndMapAttributes() {
        AttributeMetaData[] collectionAttributes = cmd.getCollectionAttributes();
        AttributeMetaData[] mapAttributes = cmd.getMapAttributes();
        Object value;
        for (AttributeMetaData amd : collectionAttributes) {
            int absAttrNo = amd.getAbsAttributeNo();
            value = pc._vjpaGetAttribute(absAttrNo);
            // Attributes that are already tracked are left as they are. Only plain collections and
            // maps, including null, are wrapped.
            if (!(value instanceof TrackedCollection)) {
                value = TrackedCollectionFactory.getTrackedCollectionForCollection(this, absAttrNo, amd, (Collection) value);
                pc._vjpaSetAttribute(absAttrNo, value);
            }
        }
        for (AttributeMetaData amd : mapAttributes) {
            int absAttrNo = amd.getAbsAttributeNo();
            value = pc._vjpaGetAttribute(amd.getAbsAttributeNo());
            if (!(value instanceof TrackedCollection)) {
                value = TrackedCollectionFactory.getTrackedMapForMap(this, absAttrNo, amd, (Map) value);
                pc._vjpaSetAttribute(absAttrNo, value);
            }
        }
    }

    /**
     * Disconnect primitve attrubutes that are wrappers for dates and disconnect
     * the collections and maps as well as all date entries, if needed
     * <p/>
     * See use in detach, afterCommit and afterRollback
     */
    private void disconnectCollectionsMapsAndDates(boolean makeThemReadOnly) {
        AttributeMetaData[] collectionAttributes = cmd.getCollectionAttributes();
        AttributeMetaData[] mapAttributes = cmd.getMapAttributes();
        AttributeMetaData[] dateAttributes = cmd.getDateAttributes();
        Object value;
        Object date;
        for (AttributeMetaData amd : dateAttributes) {
            int absAttrNo = amd.getAbsAttributeNo();
            value = pc._vjpaGetAttribute(absAttrNo);
            // PRIMITIVE date attributes hold a single value. Every other date category here is
            // treated as an Object[] of dates.
            if (amd.getCategory() == AttributeMetaData.Category.PRIMITIVE) {
                if (value instanceof TrackedDate) {
                    ((TrackedDate) value).disconnect();
                }
            } else { // arrays
                if (value == null) continue;
                Object[] arr = (Object[]) value;
                for (int i = 0; i < arr.length; i++) {
                    if (arr[i] instanceof TrackedDate) {
                        ((TrackedDate) arr[i]).disconnect();
                    }
                }
            }
        }
        for (AttributeMetaData amd : collectionAttributes) {
            int absAttrNo = amd.getAbsAttributeNo();
            value = pc._vjpaGetAttribute(absAttrNo);
            if (value instanceof TrackedCollection) {
                ((TrackedCollection) value).disconnect(false, makeThemReadOnly);
                if (amd.isDate()) {
                    // disconnect all dates in the collection
                    Iterator iter = ((TrackedCollection) value).iterator();
                    while (iter.hasNext()) {
                        date = iter.next();
                        if (date instanceof TrackedDate)
                            ((TrackedDate) date).disconnect();
                    }
                }
            }
        }
        for (AttributeMetaData amd : mapAttributes) {
            int absAttrNo = amd.getAbsAttributeNo();
            value = pc._vjpaGetAttribute(absAttrNo);
            if (value instanceof TrackedCollection) {
                ((TrackedCollection) value).disconnect(false, makeThemReadOnly);
                if (amd.isDate() || amd.isMapValueDate()) {
                    // Unresolved tracked maps are not iterated, because iterating them could load
                    // data while the object is being disconnected.
                    if (((TrackedCollection) value).isResolved()) {
                        Iterator iter = ((TrackedCollection) value).iterator();
                        while (iter.hasNext()) {
                            Map.Entry entry = (Map.Entry) iter.next();
                            if ( entry.getKey() instanceof TrackedDate)
                                ((TrackedDate) entry.getKey()).disconnect();
                            if ( entry.getValue() instanceof TrackedDate)
                                ((TrackedDate) entry.getValue()).disconnect();
                        }
                    }
                }
            }
        }
    }

    public int getState() {
        return state;
    }

    public PersistenceCapable getPersistenceCapable() {
        return pc;
    }


    //============================================================================================
    //   Lockmode Managment
    //============================================================================================


    public LockModeType getLockMode() {
        return lockMode;
    }

    public void setLockMode(LockModeType lockMode) {
        this.lockMode = lockMode;
    }

    /**
     * Change the locking based on the passed lockmode
     */
    public void changeLockMode(LockModeType lockMode, boolean notNewInContext) {
        // READ falls through to OPTIMISTIC and WRITE falls through to OPTIMISTIC_FORCE_INCREMENT.
        // The parameter is rewritten first, so the legacy mode is never stored in this.lockMode.
        switch (lockMode) {
            case READ:
                lockMode = OPTIMISTIC;
            case OPTIMISTIC:
                if (!isDirty()) owner.cache.addToToBeVerifiedObjects(pc);
                break;
            case WRITE:
                lockMode = OPTIMISTIC_FORCE_INCREMENT;
            case OPTIMISTIC_FORCE_INCREMENT:
                markDirty();
                break;
            case PESSIMISTIC_READ:
                try {
                    // The read lock is only requested if no pessimistic lock is held yet. A held
                    // PESSIMISTIC_WRITE is stronger, and asking for RLOCK again would be
                    // redundant.
                    if (this.lockMode != PESSIMISTIC_READ &&
                            this.lockMode != PESSIMISTIC_WRITE &&
                            this.lockMode != PESSIMISTIC_FORCE_INCREMENT) {
                        owner.getDatastoreManager().lockObject(dso, DataStoreLockMode.RLOCK, Options.NO_OPTIONS);
                    }
                } catch (DatastoreException exc) {
                    throw handleLockingException(exc, dso.getLOID());
                }
                // Objects added freshly to this context (notNewInContext false, as in add) are not
                // queued for verification. Dirty objects are skipped because the flush checks them
                // anyway.
                if (notNewInContext && !isDirty())
                    owner.cache.addToToBeVerifiedObjects(pc);
                break;
            case PESSIMISTIC_WRITE:
                try {
                    if (this.lockMode != PESSIMISTIC_WRITE &&
                            this.lockMode != PESSIMISTIC_FORCE_INCREMENT) {
                        owner.getDatastoreManager().lockObject(dso, DataStoreLockMode.WLOCK, Options.NO_OPTIONS);
                    }
                } catch (DatastoreException exc) {
                    throw handleLockingException(exc, dso.getLOID());
                }
                if (notNewInContext && !isDirty())
                    owner.cache.addToToBeVerifiedObjects(pc);
                break;
            case PESSIMISTIC_FORCE_INCREMENT:
                try {
                    if (this.lockMode != PESSIMISTIC_WRITE
                            && this.lockMode
                            != PESSIMISTIC_FORCE_INCREMENT) {
                        owner.getDatastoreManager().lockObject(dso, DataStoreLockMode.WLOCK, Options.NO_OPTIONS);
                    }
                } catch (DatastoreException exc) {
                    throw handleLockingException(exc, dso.getLOID());
                }
                // The force increment goes through markDirty, so the object is flushed and its
                // version changes even if nothing was modified.
                markDirty();
                break;
            default:
                break;
        }
        // This is stored after the switch on every path, including default (NONE), so lowering the
        // mode here only changes bookkeeping and releases no datastore lock.
        this.lockMode = lockMode;
    }

    /**
     * A datastore error code of SM_LOCK_TIMEDOUT is thrown here as LockTimeoutException. Any other
     * DatastoreException is returned so the caller can throw it, which is why every call site
     * writes "throw handleLockingException(...)".
     */
    public static RuntimeException handleLockingException(DatastoreException exc, long loid) {
        // a lock timeout is reported as LockTimeoutException
        if (exc.getDatastoreErrorCode() == DatastoreErrorCodes.SM_LOCK_TIMEDOUT) {
            throw new LockTimeoutException("Could not acquire lock on: " + DatastoreLoid.asString(loid));
        }
        return exc;
    }

    
    //============================================================================================
    //   DataCollectorImpl
    //============================================================================================

    private class DataCollectorImpl implements DataCollector {
        Object[] tempData;

        void initialize(){
            AttributeMetaData[] amds = cmd.getAllAttributes();
            // Read out all unresolved attributes that do not use optimized interception
            tempData = new Object[amds.length];
            for (int i = 0; i < tempData.length; i++) {
                // Values that the pc has never loaded are kept here from the old dso. setObject
                // can then write them back unchanged instead of writing nulls.
                if (!resolved[i] && !amds[i].isOptimizedInterception()) {
                    tempData[i] = dso.readObject(amds[i].getUserSchemaField().getDatastoreSchemaField(dInfo)); // get obj or null
                }
            }
        }

        public void setBoolean(int absAttrNo, boolean value) {
            AttributeMetaData amd = cmd.getAllAttributes()[absAttrNo];
            DatastoreSchemaField sf = amd.getUserSchemaField().getDatastoreSchemaField(dInfo);
            dso.writeBoolean(sf, value);
        }

        public void setByte(int absAttrNo, byte value) {
            AttributeMetaData amd = cmd.getAllAttributes()[absAttrNo];
            DatastoreSchemaField sf = amd.getUserSchemaField().getDatastoreSchemaField(dInfo);
            dso.writeByte(sf, value);
        }

        public void setChar(int absAttrNo, char value) {
            AttributeMetaData amd = cmd.getAllAttributes()[absAttrNo];
            DatastoreSchemaField sf = amd.getUserSchemaField().getDatastoreSchemaField(dInfo);
            dso.writeChar(sf, value);
        }

        public void setDouble(int absAttrNo, double value) {
            AttributeMetaData amd = cmd.getAllAttributes()[absAttrNo];
            DatastoreSchemaField sf = amd.getUserSchemaField().getDatastoreSchemaField(dInfo);
            dso.writeDouble(sf, value);
        }

        public void setFloat(int absAttrNo, float value) {
            AttributeMetaData amd = cmd.getAllAttributes()[absAttrNo];
            DatastoreSchemaField sf = amd.getUserSchemaField().getDatastoreSchemaField(dInfo);
            dso.writeFloat(sf, value);
        }

        public void setInt(int absAttrNo, int value) {
            AttributeMetaData amd = cmd.getAllAttributes()[absAttrNo];
            DatastoreSchemaField sf = amd.getUserSchemaField().getDatastoreSchemaField(dInfo);
            dso.writeInt(sf, value);
        }

        public void setLong(int absAttrNo, long value) {
            AttributeMetaData amd = cmd.getAllAttributes()[absAttrNo];
            DatastoreSchemaField sf = amd.getUserSchemaField().getDatastoreSchemaField(dInfo);
            dso.writeLong(sf, value);
        }

        public void setObject(int absAttrNo, Object value) {
            AttributeMetaData amd = cmd.getAllAttributes()[absAttrNo];
            DatastoreSchemaField sf = amd.getUserSchemaField().getDatastoreSchemaField(dInfo);
            DatastoreSchemaField valuesField = null;
            if (amd.getValuesUserSchemaField() != null)
                valuesField = amd.getValuesUserSchemaField().getDatastoreSchemaField(dInfo);

            // The pc value is written only if the pc actually holds it. Otherwise the value
            // stashed by initialize is copied back.
            if (amd.isOptimizedInterception() || resolved[absAttrNo]) {
                // Write object from property
                AttributeMetaData.Category category = amd.getCategory();
                if (category == AttributeMetaData.Category.SINGLE_REFERENCE) {
                    // Handle reference
                    long loid = 0;
                    if (value != null) {
                        PersistenceCapable pc = (PersistenceCapable) value;
                        loid = pc._vjpaGetId();
                        // the referenced object has not been persisted yet
                        if (loid == 0)
                            throw new IllegalStateException("object reference set to a non-persisted object. Referencing object LOID: " + DatastoreLoid.asString(StateManagerImpl.this.loid));
                        StateManager sm = pc._vjpaGetStateManager();
                        // A removed target would leave a dangling loid after the flush.
                        if (sm != null && sm.isRemoved())
                            throw new IllegalStateException("object reference set to a removed object. Referencing object LOID: " + DatastoreLoid.asString(StateManagerImpl.this.loid));
                    }
                    dso.writeLOID(sf, loid);
                } else if (category == AttributeMetaData.Category.PRIMITIVE || category == AttributeMetaData.Category.ARRAY_PRIMITIVES) {
                    dso.writeObject(sf, value);
                } else if (category == AttributeMetaData.Category.COLLECTION_PRIMITIVES ) { // handle collections
                    dso.writeObject(sf, CollectionConverter.convert((Collection) value, amd.getValueOrKeyType()));
                } else if (category == AttributeMetaData.Category.COLLECTION_REFERENCES) {
                    dso.writeObject(sf, LoidCollectionConverter.convert((Collection) value));
                } else if (category == AttributeMetaData.Category.ARRAY_REFERENCES) {
                    dso.writeObject(sf, LoidCollectionConverter.convert((Object[]) value));
                } else if (   category == AttributeMetaData.Category.MAP_PRIMITIVE_PRIMITIVE 
                           || category == AttributeMetaData.Category.MAP_PRIMITIVE_REFERENCE
                           || category == AttributeMetaData.Category.MAP_REFERENCE_PRIMITIVE
                           || category == AttributeMetaData.Category.MAP_REFERENCE_REFERENCE ) {
                    if (value != null) {
                        Map map = (Map) value;
                        Object[] keys = new Object[map.size()];
                        Object[] values =  new Object[map.size()];

                        Iterator<Map.Entry> iter = map.entrySet().iterator();
                        int i = 0;
                        while (iter.hasNext()) {
                            Map.Entry entry = iter.next();
                            keys[i] = entry.getKey();
                            values[i] = entry.getValue();
                            i++;
                        }

                        // Keys go to the first schema field and values to the second, in the same
                        // iteration order, so index i of both arrays forms one entry.
                        if (category == AttributeMetaData.Category.MAP_PRIMITIVE_PRIMITIVE  || category == AttributeMetaData.Category.MAP_PRIMITIVE_REFERENCE)
                            dso.writeObject(sf, CollectionConverter.convert(Arrays.asList(keys), amd.getValueOrKeyType()));
                        else
                            dso.writeObject(sf, LoidCollectionConverter.convert(keys));

                        if (category == AttributeMetaData.Category.MAP_REFERENCE_PRIMITIVE || category == AttributeMetaData.Category.MAP_PRIMITIVE_PRIMITIVE)
                            dso.writeObject(valuesField, CollectionConverter.convert(Arrays.asList(values), amd.getValueType()));
                        else
                            dso.writeObject(valuesField, LoidCollectionConverter.convert(values));
                    }  else {
                        // A null map clears both fields. valuesField is assumed to exist for every
                        // map category.
                        dso.writeObject(sf, null);
                        dso.writeObject(valuesField, null);
                    }
                } else{
                    throw new PersistenceException("internal error: unknown attribute category: " + category);
                }
            } else { // If we did not write anything using optimized interception, then write cached data
                dso.writeObject(sf, tempData[absAttrNo]);
                // The stashed value is released after use. A second marshal without initialize
                // would write null.
                tempData[absAttrNo] = null;
            }
        }

        public void setShort(int absAttrNo, short value) {
            AttributeMetaData amd = cmd.getAllAttributes()[absAttrNo];
            DatastoreSchemaField sf = amd.getUserSchemaField().getDatastoreSchemaField(dInfo);
            dso.writeShort(sf, value);
        }

        public void setString(int absAttrNo, String value) {
            AttributeMetaData amd = cmd.getAllAttributes()[absAttrNo];
            DatastoreSchemaField sf = amd.getUserSchemaField().getDatastoreSchemaField(dInfo);
            dso.writeString(sf, value);
        }
    }

    //============================================================================================
    //   DataProviderImpl
    //============================================================================================

    private class DataProviderImpl implements DataProvider {

        public boolean getBoolean(int absAttrNo) {
            AttributeMetaData amd = cmd.getAllAttributes()[absAttrNo];
            DatastoreSchemaField sf = amd.getUserSchemaField().getDatastoreSchemaField(dInfo);
            return dso.readBoolean(sf);
        }

        public byte getByte(int absAttrNo) {
            AttributeMetaData amd = cmd.getAllAttributes()[absAttrNo];
            DatastoreSchemaField sf = amd.getUserSchemaField().getDatastoreSchemaField(dInfo);
            return dso.readByte(sf);
        }

        public char getChar(int absAttrNo) {
            AttributeMetaData amd = cmd.getAllAttributes()[absAttrNo];
            DatastoreSchemaField sf = amd.getUserSchemaField().getDatastoreSchemaField(dInfo);
            return dso.readChar(sf);
        }

        public double getDouble(int absAttrNo) {
            AttributeMetaData amd = cmd.getAllAttributes()[absAttrNo];
            DatastoreSchemaField sf = amd.getUserSchemaField().getDatastoreSchemaField(dInfo);
            return dso.readDouble(sf);
        }

        public float getFloat(int absAttrNo) {
            AttributeMetaData amd = cmd.getAllAttributes()[absAttrNo];
            DatastoreSchemaField sf = amd.getUserSchemaField().getDatastoreSchemaField(dInfo);
            return dso.readFloat(sf);
        }

        public int getInt(int absAttrNo) {
            AttributeMetaData amd = cmd.getAllAttributes()[absAttrNo];
            DatastoreSchemaField sf = amd.getUserSchemaField().getDatastoreSchemaField(dInfo);
            return dso.readInt(sf);
        }

        public long getLong(int absAttrNo) {
            AttributeMetaData amd = cmd.getAllAttributes()[absAttrNo];
            DatastoreSchemaField sf = amd.getUserSchemaField().getDatastoreSchemaField(dInfo);
            return dso.readLong(sf);
        }

        public Object getObject(int absAttrNo) {
            AttributeMetaData amd = cmd.getAllAttributes()[absAttrNo];
            // Unresolved non-optimized attributes come back null during unmarshalling. They are
            // loaded later through load or resolve.
            if (!amd.isOptimizedInterception() && !resolved[absAttrNo]) return null; // Do not preresolve any data not explicitly loaded
            AttributeMetaData.Category category = amd.getCategory();
            DatastoreSchemaField sf = amd.getUserSchemaField().getDatastoreSchemaField(dInfo);
            if (amd.getCategory() == AttributeMetaData.Category.SINGLE_REFERENCE) {
                // get the referenced loid
                long loid = dso.readLOID(sf);
                PersistenceCapable pc = null;
                if (loid != 0) {
                    // look up the referenced object in the cache or load it
                    pc = owner.cache.get(loid);
                    if (pc == null) {
                        // A cache miss for a referenced object triggers a find without a lock.
                        // Unlike load, a missing target is reported as an internal error.
                        pc = (PersistenceCapable) owner.find(null, loid, NONE);
                        if (pc == null) {
                            throw new PersistenceException("internal error, obj not found: " + DatastoreLoid.asString(loid));
                        }
                    }
                }
                return pc;
            } else if (category == AttributeMetaData.Category.PRIMITIVE || category == AttributeMetaData.Category.ARRAY_PRIMITIVES) {
                if (amd.isDate()) {
                    return TrackedDateFactory.getTrackedDate(StateManagerImpl.this, absAttrNo, dso.readObject(sf));
                } else {
                    return dso.readObject(sf);
                }
            } else if (    category == AttributeMetaData.Category.COLLECTION_REFERENCES 
                        || category == AttributeMetaData.Category.COLLECTION_PRIMITIVES) {
                return TrackedCollectionFactory.getTrackedCollection(StateManagerImpl.this, absAttrNo, amd, dso.readObject(sf));
            } else if (category == AttributeMetaData.Category.ARRAY_REFERENCES) {
                return GroupReadHelper.read((long[]) dso.readObject(sf), owner, amd.getValueOrKeyType(), false, NONE);
            } else {
                // Any other category is taken to be a map and reads keys and values from two
                // schema fields.
                DatastoreSchemaField valuesField = amd.getValuesUserSchemaField().getDatastoreSchemaField(dInfo);
                Object keys = dso.readObject(sf);
                Object values = dso.readObject(valuesField);
                return TrackedCollectionFactory.getTrackedMap(StateManagerImpl.this, absAttrNo, amd, keys, values);
            }
        }

        public short getShort(int absAttrNo) {
            AttributeMetaData amd = cmd.getAllAttributes()[absAttrNo];
            DatastoreSchemaField sf = amd.getUserSchemaField().getDatastoreSchemaField(dInfo);
            return dso.readShort(sf);
        }

        public String getString(int absAttrNo) {
            AttributeMetaData amd = cmd.getAllAttributes()[absAttrNo];
            DatastoreSchemaField sf = amd.getUserSchemaField().getDatastoreSchemaField(dInfo);
            return dso.readString(sf);
        }
        
    }
}
