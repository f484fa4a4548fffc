/*
 * Holds a map attribute of a persistent entity as a HashMap that loads its contents on first use.
 * The constructor stores raw key and value arrays, and the category decides which side holds long
 * loids of referenced entities. preRead turns those into entities through GroupReadHelper with the
 * owner's entity manager and puts the pairs into the map. Every reading override calls preRead
 * first. Every mutating override calls preWrite, which loads the contents and then reports
 * absAttrNo to the owning StateManagerImpl through markDirty. The ResolvedState field moves from
 * NOT_RESOLVED through RESOLVING to RESOLVED, and disconnect can switch it to states that refuse
 * writes or all access.
 */
package com.bralevo.jpa.core.tracked;

import com.bralevo.jpa.core.GroupReadHelper;
import com.bralevo.jpa.core.StateManagerImpl;
import com.bralevo.jpa.core.metadata.AttributeMetaData;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

import javax.persistence.LockModeType;
import javax.persistence.PersistenceException;

public class TrackedHashMap extends HashMap implements TrackedCollection {
    private static final long serialVersionUID = -8864660223008378455L;

    /**
     * NOT_RESOLVED while arrays wait in keys and values, RESOLVING during any fill so preWrite
     * does nothing, RESOLVED once entries sit in the map, and the two DISCONNECTED states set by
     * disconnect.
     */
    private TrackedCollection.ResolvedState state;

    /**
     * Pending keys: an Object[] of plain keys or a long[] of loids, depending on category; set to
     * null once loaded or on disconnect.
     */
    private Object keys;

    private Object values;

    /**
     * Receives markDirty and supplies the entity manager for loading; it is null in clones and
     * after disconnect, and then preWrite never marks anything dirty.
     */
    private StateManagerImpl owner;

    private final int absAttrNo;

    private final AttributeMetaData.Category category;

    /**
     * Only MAP_PRIMITIVE_PRIMITIVE data is copied in at once, pairing ks[i] with vals[i], and the
     * loop is bounded by vals.length. Every other category keeps the arrays untouched for preRead.
     */
    public TrackedHashMap(StateManagerImpl owner, int absAttrNo, Object keys, Object values,
            AttributeMetaData.Category category) {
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
     * Builds an already resolved map from an existing Map; RESOLVING during the copy, with owner
     * still unset, keeps any write hook reached from putAll from marking the entity dirty.
     */
    public TrackedHashMap(StateManagerImpl owner, int absAttrNo, Map<?, ?> m, AttributeMetaData.Category category) {
        state = ResolvedState.RESOLVING;
        super.putAll(m);
        this.owner = owner;
        this.absAttrNo = absAttrNo;
        this.category = category;
        state = ResolvedState.RESOLVED;
    }

    /**
     * DISCONNECTED_READ_ONLY counts as resolved because disconnect enters it only from a state
     * other than NOT_RESOLVED.
     */
    public boolean isResolved() {
        return state == ResolvedState.RESOLVED || state == ResolvedState.DISCONNECTED_READ_ONLY;
    }

    /**
     * Returns the loids still waiting to be loaded, taken from the side the category marks as
     * references. For MAP_REFERENCE_REFERENCE both sides are joined keys first: keys [4, 9] and
     * values [12, 15] give [4, 9, 12, 15], and if one side is null the other is returned
     * unchanged. After loading or disconnect the arrays are null, so the result is null, as it is
     * for MAP_PRIMITIVE_PRIMITIVE.
     */
    public long[] getUnresolvedLoids() {
        if (category == AttributeMetaData.Category.MAP_PRIMITIVE_REFERENCE) {
            return (long[]) values;
        } else if (category == AttributeMetaData.Category.MAP_REFERENCE_PRIMITIVE) {
            return (long[]) keys;
        } else if (category == AttributeMetaData.Category.MAP_REFERENCE_REFERENCE) {
            long[] k = (long[]) keys;
            long[] v = (long[]) values;
            if (k == null)
                return v;
            else if (v == null)
                return k;
            else {
                long[] arr = new long[k.length + v.length];
                System.arraycopy(k, 0, arr, 0, k.length);
                System.arraycopy(v, 0, arr, k.length, v.length);
                return arr;
            }
        }
        return null;
    }

    /**
     * Guard that runs before each mutation. Disconnected states throw. During RESOLVING or with no
     * owner it does nothing, so the fills done by the constructors never mark the entity dirty.
     * Otherwise it loads the pending entries first, so the change applies to the full stored
     * contents rather than to an empty map, and only then marks the attribute dirty.
     */
    public void preWrite() {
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
     * Loads pending entries once. RESOLVING is set first, so a nested call skips the load. The
     * done flag lets the finally block fall back to NOT_RESOLVED if GroupReadHelper or a put
     * throws, and the next access then tries again.
     */
    public void preRead(LockModeType lockMode) {
        if (state == ResolvedState.DISCONNECTED_NOT_RESOLVED) {
            throw new PersistenceException("Accessing elements of unresolved disconnected map/collection not allowed.");
        } else if (state == ResolvedState.NOT_RESOLVED) {
            state = ResolvedState.RESOLVING;
            boolean done = false;
            try {
                // A null keys array loads nothing, yet it still counts as a finished load and ends
                // in RESOLVED.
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
                        _keys = GroupReadHelper.read((long[]) keys, owner.getEntityManager(), false, lockMode);
                        _vals = GroupReadHelper.read((long[]) values, owner.getEntityManager(), false, lockMode);
                    }
                    // Loaded arrays are paired by index, so key i maps to value i; a repeated key
                    // keeps the last value put.
                    for (int i = 0; i < _keys.length; i++) {
                        super.put(_keys[i], _vals[i]);
                    }
                    // Clearing the arrays makes getUnresolvedLoids return null and stops a second
                    // load.
                    keys = null;
                    values = null;
                }
                done = true;
            } finally {
                state = done ? ResolvedState.RESOLVED : ResolvedState.NOT_RESOLVED;
            }
        }
    }

    public void clear() {
        preWrite();
        super.clear();
    }

    public boolean containsKey(Object key) {
        preRead();
        return super.containsKey(key);
    }

    public boolean containsValue(Object value) {
        preRead();
        return super.containsValue(value);
    }

    /**
     * Loads before building the view, so the returned set covers the stored entries.
     */
    public Set entrySet() {
        preRead();
        return new TrackedEntrySetOrKeySet(this, super.entrySet());
    }

    public Object get(Object key) {
        preRead();
        return super.get(key);
    }

    public boolean isEmpty() {
        preRead();
        return super.isEmpty();
    }

    public Set keySet() {
        preRead();
        return new TrackedEntrySetOrKeySet(this, super.keySet());
    }

    public Object put(Object key, Object value) {
        preWrite();
        return super.put(key, value);
    }

    public void putAll(Map t) {
        preWrite();
        super.putAll(t);
    }

    public Object remove(Object key) {
        preWrite();
        return super.remove(key);
    }

    public boolean remove(Object key, Object value) {
        preWrite();
        return super.remove(key, value);
    }

    public Object getOrDefault(Object key, Object defaultValue) {
        preRead();
        return super.getOrDefault(key, defaultValue);
    }

    public Object putIfAbsent(Object key, Object value) {
        preWrite();
        return super.putIfAbsent(key, value);
    }

    public Object replace(Object key, Object value) {
        preWrite();
        return super.replace(key, value);
    }

    public boolean replace(Object key, Object oldValue, Object newValue) {
        preWrite();
        return super.replace(key, oldValue, newValue);
    }

    public Object computeIfAbsent(Object key, Function mappingFunction) {
        preWrite();
        return super.computeIfAbsent(key, mappingFunction);
    }

    public Object computeIfPresent(Object key, BiFunction remappingFunction) {
        preWrite();
        return super.computeIfPresent(key, remappingFunction);
    }

    public Object compute(Object key, BiFunction remappingFunction) {
        preWrite();
        return super.compute(key, remappingFunction);
    }

    public Object merge(Object key, Object value, BiFunction remappingFunction) {
        preWrite();
        return super.merge(key, value, remappingFunction);
    }

    public void forEach(BiConsumer action) {
        preRead();
        super.forEach(action);
    }

    public void replaceAll(BiFunction function) {
        preWrite();
        super.replaceAll(function);
    }

    public int size() {
        preRead();
        return super.size();
    }

    public Collection values() {
        preRead();
        return new TrackedValuesCollection(this, super.values());
    }

    public String toString() {
        preRead();
        return super.toString();
    }

    /**
     * equals and hashCode load first, so comparing an unloaded map reads its entries through
     * GroupReadHelper instead of treating the map as empty.
     */
    public boolean equals(Object o) {
        preRead();
        return super.equals(o);
    }

    public int hashCode() {
        preRead();
        return super.hashCode();
    }

    /**
     * Loads first so the copy has full contents. Clearing owner means writes to the clone never
     * reach markDirty.
     */
    public Object clone() {
        preRead();
        TrackedHashMap result = (TrackedHashMap) super.clone();
        result.owner = null; // Not allowed to update DB
        return result;
    }

    /**
     * With resolve true the entries are loaded and makeReadOnly is ignored. With resolve false the
     * pending arrays are dropped. A map that was never loaded becomes DISCONNECTED_NOT_RESOLVED
     * and rejects reads and writes. A loaded map becomes DISCONNECTED_READ_ONLY if makeReadOnly is
     * set, and otherwise stays writable without dirty tracking.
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
     * Yields Map.Entry objects through entrySet and so passes through the same preRead.
     */
    public Iterator iterator() {
        return this.entrySet().iterator();
    }
}
