/*
 * Holds a map attribute of a persistent entity as a synchronized Hashtable that loads its contents
 * on first use. Raw key and value arrays are kept until preRead resolves loids, chosen by
 * category, into entities through GroupReadHelper. Reading overrides call preRead and mutating
 * ones call preWrite, which loads and then reports absAttrNo to the owner through markDirty. Most
 * overrides are synchronized, so the load and the operation happen under the table's monitor. The
 * ResolvedState field follows the same steps as in the HashMap variant, and disconnect can move it
 * into states that refuse writes or all access.
 */
package com.bralevo.jpa.core.tracked;

import com.bralevo.jpa.core.GroupReadHelper;
import com.bralevo.jpa.core.StateManagerImpl;
import com.bralevo.jpa.core.metadata.AttributeMetaData;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

import javax.persistence.LockModeType;
import javax.persistence.PersistenceException;

public class TrackedHashtable extends Hashtable implements TrackedCollection {
    private static final long serialVersionUID = -8173332394749822040L;

    /**
     * NOT_RESOLVED while arrays wait, RESOLVING during a fill so preWrite does nothing, RESOLVED
     * once loaded, plus the two DISCONNECTED states.
     */
    private TrackedCollection.ResolvedState state;

    /**
     * Object[] of plain keys or long[] of loids, depending on category; set to null after loading
     * or disconnect.
     */
    private Object keys;

    private Object values;

    /**
     * Source of the entity manager and target of markDirty; it is null in clones and after
     * disconnect.
     */
    private StateManagerImpl owner;

    private final int absAttrNo;

    private final AttributeMetaData.Category category;

    /**
     * Only MAP_PRIMITIVE_PRIMITIVE arrays are copied in at once, pairing ks[i] with vals[i] up to
     * vals.length; other categories wait for preRead.
     */
    public TrackedHashtable(StateManagerImpl owner, int absAttrNo, Object keys, Object values, AttributeMetaData.Category category) {
        super();
        this.owner = owner;
        this.absAttrNo = absAttrNo;
        this.category = category;
        if (category == AttributeMetaData.Category.MAP_PRIMITIVE_PRIMITIVE) {
            state = ResolvedState.RESOLVING;
            Object[] vals = (Object[]) values;
            Object[] ks = (Object[]) keys;
            for (int i = 0; i < vals.length; i++) {
                super.put(ks[i], vals[i]);
            }
            state = ResolvedState.RESOLVED;
        } else {
            this.keys = keys;
            this.values = values;
            state = ResolvedState.NOT_RESOLVED;
        }
    }

    /**
     * Builds an already resolved table from a Map. If Hashtable.putAll goes through the overridden
     * put, its preWrite finds state RESOLVING and owner unset, so the copy marks nothing dirty.
     */
    public TrackedHashtable(StateManagerImpl owner, int absAttrNo, Map<?, ?> t, AttributeMetaData.Category category) {
        state = ResolvedState.RESOLVING;
        super.putAll(t);
        this.owner = owner;
        this.absAttrNo = absAttrNo;
        this.category = category;
        state = ResolvedState.RESOLVED;
    }

    /**
     * DISCONNECTED_READ_ONLY counts as resolved because disconnect sets it only when the state was
     * not NOT_RESOLVED.
     */
    public boolean isResolved() {
        return state == ResolvedState.RESOLVED || state == ResolvedState.DISCONNECTED_READ_ONLY;
    }

    /**
     * The reference side, chosen by category, holds the loids. For MAP_REFERENCE_REFERENCE, keys
     * [3] and values [8, 5] give [3, 8, 5]. If one side is null, the other is returned as is.
     * Other categories, and any loaded table, give null.
     */
    public long[] getUnresolvedLoids() {
        if (category == AttributeMetaData.Category.MAP_PRIMITIVE_REFERENCE) {
            return (long[]) values;
        } else if (category == AttributeMetaData.Category.MAP_REFERENCE_PRIMITIVE) {
            return (long[]) keys;
        } else if (category == AttributeMetaData.Category.MAP_REFERENCE_REFERENCE) {
            long[] k = (long[]) keys;
            long[] v = (long[]) values;
            if (k == null) {
                return v;
            } else if (v == null) {
                return k;
            } else {
                long[] arr = new long[k.length + v.length];
                System.arraycopy(k, 0, arr, 0, k.length);
                System.arraycopy(v, 0, arr, k.length, v.length);
                return arr;
            }
        }
        return null;
    }

    /**
     * Synchronized, so loading and markDirty happen under the monitor; callers from synchronized
     * mutators already hold it.
     */
    public synchronized void preWrite() {
        if (state == ResolvedState.DISCONNECTED_NOT_RESOLVED) {
            throw new PersistenceException("Changing map/collection elements of disconnected entities not allowed.");
        } else if (state == ResolvedState.DISCONNECTED_READ_ONLY) {
            throw new PersistenceException("This map/collection is disconnected from it's entity, access it through the field/property of the entity directly");
        } else if (state != ResolvedState.RESOLVING && owner != null) {
            preRead();
            owner.markDirty(absAttrNo);
        }
    }

    private void preRead() {
        preRead(LockModeType.NONE);
    }

    /**
     * Not synchronized itself; the synchronized overrides call it while holding the monitor.
     * Hashtable.put throws NullPointerException for a null key or value, so a null among the
     * loaded entries aborts the loop. done then stays false and the state goes back to
     * NOT_RESOLVED.
     */
    public void preRead(LockModeType lockMode) {
        if (state == ResolvedState.DISCONNECTED_NOT_RESOLVED) {
            throw new PersistenceException("Accessing elements of unresolved disconnected map/collection not allowed.");
        } else if (state == ResolvedState.NOT_RESOLVED) {
            state = ResolvedState.RESOLVING;
            boolean done = false;
            try {
                if (keys != null) {
                    Object[] _keys;
                    Object[] _vals;
                    if (category == AttributeMetaData.Category.MAP_PRIMITIVE_REFERENCE) {
                        _keys = (Object[]) keys;
                        _vals = GroupReadHelper.read((long[]) values, owner.getEntityManager(), false, lockMode);
                    } else if (category == AttributeMetaData.Category.MAP_REFERENCE_PRIMITIVE) {
                        _keys = GroupReadHelper.read((long[]) keys, owner.getEntityManager(), false, lockMode);
                        _vals = (Object[]) values;
                    } else {
                        // Any category other than the two above loads both sides, each with its
                        // own GroupReadHelper call.
                        _keys = GroupReadHelper.read((long[]) keys, owner.getEntityManager(), false, lockMode);
                        _vals = GroupReadHelper.read((long[]) values, owner.getEntityManager(), false, lockMode);
                    }
                    // Index i of the key array pairs with index i of the value array; a repeated
                    // key keeps the last value.
                    for (int i = 0; i < _keys.length; i++) {
                        super.put(_keys[i], _vals[i]);
                    }
                    // Clearing the arrays stops a second load and makes getUnresolvedLoids return
                    // null.
                    keys = null;
                    values = null;
                }
                done = true;
            } finally {
                state = done ? ResolvedState.RESOLVED : ResolvedState.NOT_RESOLVED;
            }
        }
    }

    public synchronized void clear() {
        preWrite();
        super.clear();
    }

    public synchronized boolean contains(Object value) {
        preRead();
        return super.contains(value);
    }

    public synchronized boolean containsKey(Object key) {
        preRead();
        return super.containsKey(key);
    }

    public synchronized boolean containsValue(Object value) {
        preRead();
        return super.containsValue(value);
    }

    /**
     * After loading, the enumeration comes straight from Hashtable, with no tracking wrapper.
     */
    public synchronized Enumeration elements() {
        preRead();
        return super.elements();
    }

    /**
     * Loads first so the wrapped view covers the stored entries.
     */
    public synchronized Set entrySet() {
        preRead();
        return new TrackedEntrySetOrKeySet(this, super.entrySet());
    }

    public synchronized Object get(Object key) {
        preRead();
        return super.get(key);
    }

    public synchronized boolean isEmpty() {
        preRead();
        return super.isEmpty();
    }

    public synchronized Enumeration keys() {
        preRead();
        return super.keys();
    }

    public synchronized Set keySet() {
        preRead();
        return new TrackedEntrySetOrKeySet(this, super.keySet());
    }

    public synchronized Object put(Object key, Object value) {
        preWrite();
        return super.put(key, value);
    }

    public synchronized void putAll(Map t) {
        preWrite();
        super.putAll(t);
    }

    public synchronized Object putIfAbsent(Object key, Object value) {
        preWrite();
        return super.putIfAbsent(key, value);
    }

    public synchronized boolean replace(Object key, Object oldValue, Object newValue) {
        preWrite();
        return super.replace(key, oldValue, newValue);
    }

    public synchronized Object replace(Object key, Object value) {
        preWrite();
        return super.replace(key, value);
    }

    public synchronized Object computeIfAbsent(Object key, Function mappingFunction) {
        preWrite();
        return super.computeIfAbsent(key, mappingFunction);
    }

    public synchronized Object computeIfPresent(Object key, BiFunction remappingFunction) {
        preWrite();
        return super.computeIfPresent(key, remappingFunction);
    }

    public synchronized Object compute(Object key, BiFunction remappingFunction) {
        preWrite();
        return super.compute(key, remappingFunction);
    }

    public synchronized Object merge(Object key, Object value, BiFunction remappingFunction) {
        preWrite();
        return super.merge(key, value, remappingFunction);
    }

    public synchronized Object remove(Object key) {
        preWrite();
        return super.remove(key);
    }

    public synchronized boolean remove(Object key, Object value) {
        preWrite();
        return super.remove(key, value);
    }

    public synchronized void forEach(BiConsumer action) {
        preRead();
        super.forEach(action);
    }

    public synchronized void replaceAll(BiFunction function) {
        preWrite();
        super.replaceAll(function);
    }

    public synchronized int size() {
        preRead();
        return super.size();
    }

    public synchronized Collection values() {
        preRead();
        return new TrackedValuesCollection(this, super.values());
    }

    public synchronized String toString() {
        preRead();
        return super.toString();
    }

    /**
     * Comparing or hashing an unloaded table first reads its entries through GroupReadHelper.
     */
    public synchronized boolean equals(Object o) {
        preRead();
        return super.equals(o);
    }

    public synchronized int hashCode() {
        preRead();
        return super.hashCode();
    }

    /**
     * Loads first so the copy has full contents; without an owner, writes to the clone never reach
     * markDirty.
     */
    public synchronized Object clone() {
        preRead();
        TrackedHashtable result = (TrackedHashtable) super.clone();
        result.owner = null; // Not allowed to update DB
        return result;
    }

    /**
     * Not synchronized. resolve true loads and ignores makeReadOnly. resolve false drops the
     * arrays: an unloaded table becomes DISCONNECTED_NOT_RESOLVED, and a loaded one becomes
     * DISCONNECTED_READ_ONLY only when makeReadOnly is set. Afterwards owner is cleared.
     */
    public void disconnect(boolean resolve, boolean makeReadOnly) {
        if (resolve) {
            preRead();
        } else {
            keys = null;
            values = null;
            if (state == ResolvedState.NOT_RESOLVED) {
                state = ResolvedState.DISCONNECTED_NOT_RESOLVED;
            } else if (makeReadOnly) {
                state = ResolvedState.DISCONNECTED_READ_ONLY;
            }
        }
        owner = null;
    }

    /**
     * Iterates Map.Entry objects through entrySet, which runs preRead.
     */
    public Iterator iterator() {
        return this.entrySet().iterator();
    }
}
