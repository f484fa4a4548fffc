/*
 * Loads entities in batches by loid and eagerly fetches what they reference. read starts from the
 * entity manager cache and sends uncached and hollow loids to the datastore in one group read per
 * pass. It turns the results into new entities or fills the hollow ones, then collects the
 * eager-fetch references of what was just read and repeats until nothing new remains. References
 * and tracked collections found in a pass are resolved through preRead only after the next pass
 * has read their targets. eagerFetching runs the same collect, read and resolve steps for entities
 * that are already loaded.
 */
package com.bralevo.jpa.core;

import com.bralevo.jpa.core.metadata.AttributeMetaData;
import com.bralevo.jpa.core.tracked.TrackedCollection;
import com.bralevo.jpa.util.LongToObjectMap;
import com.bralevo.odbms.DataStoreLockMode;
import com.bralevo.odbms.DatastoreLoid;
import com.bralevo.odbms.DatastoreManager;
import com.bralevo.odbms.GroupOperationResult;
import com.bralevo.odbms.Options;
import com.bralevo.odbms.model.DatastoreObject;

import java.lang.reflect.Array;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.persistence.LockModeType;
import javax.persistence.PersistenceException;

/**
 * All members are static; the only shared mutable state is gcPrevention, keyed by entity manager.
 */
public class GroupReadHelper {

    /**
     * Options flag passed to each group read made in read.
     */
    private static short readOptions = Options.DONT_SEND_SCHEMA_OBJECTS;

    // keeps the read Persistence Capables reachable while the TrackedCollections are read
    private static Hashtable<BralevoEntityManagerImpl, Object> gcPrevention = new Hashtable();

    /**
     * Calls the generic read with PersistenceCapable as the element type, so the array really is a
     * PersistenceCapable[] and the cast holds.
     */
    public static PersistenceCapable[] read(long[] loids, BralevoEntityManagerImpl entityManager,
            boolean ignoreNotFoundObjects, LockModeType lockMode) {
        return (PersistenceCapable[]) read(loids, entityManager, PersistenceCapable.class, ignoreNotFoundObjects, lockMode);
    }

    /**
     * Gathers the unresolved eager-fetch references of the given entities, reads their targets in
     * one call to read, and only then calls preRead on each collected collection or reference, so
     * the targets are already in the cache. Each element of pcs must be a PersistenceCapable whose
     * state manager is a StateManagerImpl.
     */
    public static void eagerFetching(Object[] pcs, BralevoEntityManagerImpl entityManager, LockModeType lockMode) {
        ArrayList<Long> loids = new ArrayList<Long>();
        ArrayList<TrackedCollection> toResolve = new ArrayList<TrackedCollection>();

        collectLoids(pcs, loids, toResolve, entityManager.cache);

        long[] loidsToBeRead = new long[loids.size()];
        for (int i = 0; i < loidsToBeRead.length; i++) {
            loidsToBeRead[i] = loids.get(i);
        }

        PersistenceCapable[] readObjs = read(loidsToBeRead, entityManager, PersistenceCapable.class, false, lockMode);
        // The read objects stay referenced from gcPrevention while preRead runs, so they remain
        // reachable; the entry is removed afterwards.
        gcPrevention.put(entityManager, readObjs);
        for (TrackedCollection tc : toResolve) {
            tc.preRead(lockMode);
        }
        gcPrevention.remove(entityManager);
    }

    /**
     * For each entity it checks only the eager-fetch attributes. An unresolved single or array
     * reference adds its stored loids plus a PseudoTrackedCollection that resolves the attribute
     * later. A collection or map held as a TrackedCollection adds its unresolved loids and itself,
     * but only when that list is non-null. Duplicates are kept.
     */
    private static void collectLoids(Object[] pcs, List<Long> loids, List<TrackedCollection> toResolve, LoidToObjectMap cache) {
        for (int i = 0; i < pcs.length; i++) {
            StateManagerImpl sm = (StateManagerImpl) ((PersistenceCapable) pcs[i])._vjpaGetStateManager();
            AttributeMetaData[] amds = sm.getClassMetaData().getEagerFetchAttributes();
            for (int j = 0; j < amds.length; j++) {
                int absAttrNo = amds[j].getAbsAttributeNo();
                switch (amds[j].getCategory()) {
                    case SINGLE_REFERENCE: {
                        if (!sm.isResolved(absAttrNo)) {
                            long loid = sm.getLoidForAttribute(absAttrNo);
                            // A zero loid stands for a null reference, so nothing is read for it,
                            // but the attribute is still queued to be resolved.
                            if (loid != 0) {
                                loids.add(loid);
                            }
                            toResolve.add(new PseudoTrackedCollection(sm, absAttrNo));
                        }
                        break;
                    }
                    case ARRAY_REFERENCES: {
                        if (!sm.isResolved(absAttrNo)) {
                            long[] l = sm.getLoidsForAttribute(absAttrNo);
                            if (l != null) {
                                for (int k = 0; k < l.length; k++) {
                                    loids.add(l[k]);
                                }
                            }
                            toResolve.add(new PseudoTrackedCollection(sm, absAttrNo));
                        }
                        break;
                    }
                    case COLLECTION_REFERENCES:
                    case MAP_PRIMITIVE_REFERENCE:
                    case MAP_REFERENCE_PRIMITIVE:
                    case MAP_REFERENCE_REFERENCE: {
                        Object col = sm.getPersistenceCapable()._vjpaGetAttribute(absAttrNo);
                        if (col instanceof TrackedCollection) {
                            TrackedCollection tCol = (TrackedCollection) col;
                            long[] l = tCol.getUnresolvedLoids();
                            if (l != null) {
                                for (int k = 0; k < l.length; k++) {
                                    loids.add(l[k]);
                                }
                                toResolve.add(tCol);
                            }
                        }
                        break;
                    }
                }
            }
        }
        // Drops loids whose entity is cached and not hollow, so only missing or hollow targets
        // remain; e.g. loids [5, 7], with 5 cached full and 7 cached hollow, leave [7].
        Iterator<Long> iter = loids.iterator();
        while (iter.hasNext()) {
            PersistenceCapable pc;
            Long l = iter.next();
            if ((pc = cache.get(l)) != null &&
                    !pc._vjpaGetStateManager().isHollow()) {
                iter.remove();
            }
        }
    }

    /**
     * Returns an array as long as loids, whose element class is type when type is a Class and
     * Object otherwise; null loids gives null. Cached entities keep their slot, and a zero loid is
     * never sent to the datastore.
     */
    public static <T> T[] read(long[] loids, BralevoEntityManagerImpl entityManager, Type type,
            boolean ignoreNotFoundObjects, LockModeType lockMode) {
        if (loids == null) {
            return null;
        }

        LoidToObjectMap cache = entityManager.getCache();
        DatastoreManager dm = entityManager.getDatastoreManager();

        Object[] pcs = (Object[]) Array.newInstance(type instanceof Class ? (Class) type : Object.class, loids.length);
        for (int i = 0; i < pcs.length; i++) {
            pcs[i] = cache.get(loids[i]);
            if (pcs[i] != null) {
                StateManagerImpl sm = (StateManagerImpl) ((PersistenceCapable) pcs[i])._vjpaGetStateManager();
                // A cached entity's lock mode is changed only when the requested mode is not NONE
                // and differs from its current mode.
                if (sm.getLockMode() != lockMode && lockMode != LockModeType.NONE) {
                    sm.changeLockMode(lockMode, true);
                }
            }
        }

        HashSet<DatastoreObject> toBeRead = new HashSet<DatastoreObject>();
        HashMap<DatastoreObject, StateManagerImpl> hollows = new HashMap<DatastoreObject, StateManagerImpl>();

        // Uncached non-zero loids get new DatastoreObjects. Cached hollow entities are read
        // through their own DatastoreObject and recorded in hollows, so the result fills the
        // existing instance instead of creating a new one.
        for (int i = 0; i < pcs.length; i++) {
            if (pcs[i] == null && loids[i] != 0) {
                DatastoreObject dso = new DatastoreObject(loids[i]);
                toBeRead.add(dso);
            } else if (pcs[i] != null) {
                StateManagerImpl sm = (StateManagerImpl) ((PersistenceCapable) pcs[i])._vjpaGetStateManager();
                if (sm.isHollow()) {
                    toBeRead.add(sm.getDatastoreObject());
                    hollows.put(sm.getDatastoreObject(), sm);
                }
            }
        }

        LongToObjectMap<PersistenceCapable> readObjects = new LongToObjectMap<PersistenceCapable>();

        ArrayList<Long> collectedLoids = new ArrayList<Long>();
        ArrayList<TrackedCollection> toResolve = new ArrayList<TrackedCollection>();
        // Each pass is one group read. Eager-fetch targets of the objects read in a pass are
        // queued for the next pass, and the collections that point to them are resolved after that
        // next read, when their targets are cached.
        while (toBeRead.size() > 0) {
            DatastoreObject[] dsos = toBeRead.toArray(new DatastoreObject[toBeRead.size()]);
            toBeRead.clear();

            // The datastore read uses NOLOCK; the requested lock mode goes to
            // createObjectAndAddToCache and preRead instead. A non-null result reports a problem.
            GroupOperationResult result = dm.groupReadObjects(dsos, DataStoreLockMode.NOLOCK, readOptions);
            // Missing objects are tolerated only in the first pass, which holds the loids the
            // caller asked for. Unreadable ones are dropped from dsos and the flag is cleared, so
            // a missing eagerly fetched reference in a later pass throws.
            if (ignoreNotFoundObjects) {
                if (result != null) {
                    ArrayList<DatastoreObject> newDsos = new ArrayList<DatastoreObject>();
                    for (int i = 0; i < dsos.length; i++) {
                        if (dsos[i].isReadable()) {
                            newDsos.add(dsos[i]);
                        }
                    }
                    dsos = newDsos.toArray(new DatastoreObject[newDsos.size()]);
                }
                ignoreNotFoundObjects = false;
            } else {
                handleGroupReadError(result);
            }
            PersistenceCapable[] readPcs = new PersistenceCapable[dsos.length];
            for (int i = 0; i < dsos.length; i++) {
                // dsos holds the same DatastoreObject instances that were put into hollows, so the
                // lookup finds the hollow instances to fill in place.
                StateManagerImpl sm = hollows.get(dsos[i]);
                if (sm != null) {
                    readPcs[i] = sm.getPersistenceCapable();
                    sm.fillEntity();
                } else {
                    readPcs[i] = entityManager.createObjectAndAddToCache(dsos[i], lockMode);
                }
                readObjects.put(dsos[i].getLOID(), readPcs[i]);
            }

            for (TrackedCollection tc : toResolve) {
                tc.preRead(lockMode);
            }
            hollows.clear();
            collectedLoids.clear();
            toResolve.clear();

            collectLoids(readPcs, (List) collectedLoids, toResolve, cache);

            // collectLoids has already dropped cached non-hollow entities, so a cache hit here is
            // a hollow entity, which the next pass fills in place.
            for (Long l : collectedLoids) {
                long loid = l.longValue();
                if (loid != 0) {
                    PersistenceCapable p = cache.get(loid);
                    if (p == null) {
                        DatastoreObject dso = new DatastoreObject(loid);
                        toBeRead.add(dso);
                    } else {
                        StateManagerImpl sm = (StateManagerImpl) p._vjpaGetStateManager();
                        toBeRead.add(sm.getDatastoreObject());
                        hollows.put(sm.getDatastoreObject(), sm);
                    }
                }
            }
        }

        // The last pass finds no new loids, but the references and collections it collected still
        // need resolving, since their targets were already cached or were null.
        for (TrackedCollection tc : toResolve) {
            tc.preRead(lockMode);
        }

        // Slots not filled from the cache take the object read for their loid; they stay null when
        // the loid was zero or the object was not found and ignored.
        for (int i = 0; i < pcs.length; i++) {
            if (pcs[i] == null) {
                pcs[i] = readObjects.get(loids[i]);
            }
        }

        return (T[]) pcs;
    }

    /**
     * Does nothing for a null result; otherwise it always throws, listing any unfound loids
     * separated by commas with the trailing comma removed, or <unknown cause> when none are named.
     */
    public static void handleGroupReadError(GroupOperationResult result) {
        if (result != null) {
            StringBuilder sb = new StringBuilder("An error occurred during the group-read operation:\n");
            if (result.objectsNotFound != null && result.objectsNotFound.length > 0) {
                sb.append("The following object(s) could not be found: ");
                for (int i = 0; i < result.objectsNotFound.length; i++) {
                    sb.append(DatastoreLoid.asString(result.objectsNotFound[i])).append(',');
                }
                sb.deleteCharAt(sb.length() - 1);
            } else {
                sb.append("<unknown cause>");
            }

            throw new PersistenceException(sb.toString());
        }
    }

    /**
     * Adapts a single or array reference attribute to TrackedCollection so that read and
     * eagerFetching can resolve it like a collection. preRead resolves the attribute through the
     * state manager without extra options; the other methods do nothing or return null or false.
     */
    private static class PseudoTrackedCollection implements TrackedCollection {

        private final StateManagerImpl sm;
        private final int absAttrNo;

        PseudoTrackedCollection(StateManagerImpl sm, int absAttrNo) {
            this.sm = sm;
            this.absAttrNo = absAttrNo;
        }

        public long[] getUnresolvedLoids() {
            return null;
        }

        public boolean isResolved() {
            return false;
        }

        public void preRead(LockModeType lockMode) {
            sm.resolve(absAttrNo, false, lockMode);

        }

        public void preWrite() {

        }

        public void disconnect(boolean resolve, boolean makeReadOnly) {

        }

        public Iterator iterator() {
            return null;
        }
    }
}
