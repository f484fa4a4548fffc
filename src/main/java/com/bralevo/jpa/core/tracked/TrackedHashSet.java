/*
 * Holds a collection attribute of a persistent entity as a HashSet. For COLLECTION_REFERENCES it
 * keeps a long[] of loids and turns them into entities through GroupReadHelper on first access;
 * other categories are copied in at construction. Reading overrides call preRead and mutating ones
 * call preWrite, which loads first and then calls owner.markDirty with the attribute number. The
 * ResolvedState field tracks loading and, after disconnect, whether writes or all access are
 * refused.
 */
package com.bralevo.jpa.core.tracked;

import com.bralevo.jpa.core.GroupReadHelper;
import com.bralevo.jpa.core.PersistenceCapable;
import com.bralevo.jpa.core.StateManagerImpl;
import com.bralevo.jpa.core.metadata.AttributeMetaData;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Spliterator;

import javax.persistence.LockModeType;
import javax.persistence.PersistenceException;

public class TrackedHashSet extends HashSet implements TrackedCollection {
    private static final long serialVersionUID = 7544501913914241813L;

    private TrackedCollection.ResolvedState state;

    /**
     * Loids of referenced entities waiting to be loaded; null once loaded, after disconnect, or
     * for other categories.
     */
    private long[] loids;

    private StateManagerImpl owner;

    private final int absAttrNo;

    /**
     * Any category other than COLLECTION_REFERENCES must supply an Object[], which is added
     * element by element.
     */
    public TrackedHashSet(StateManagerImpl owner, int absAttrNo, Object values, AttributeMetaData.Category category) {
        super();
        this.owner = owner;
        this.absAttrNo = absAttrNo;
        if (category != AttributeMetaData.Category.COLLECTION_REFERENCES) {
            state = ResolvedState.RESOLVING;
            Object[] vals = (Object[]) values;
            for (int i = 0; i < vals.length; i++) {
                super.add(vals[i]);
            }
            state = ResolvedState.RESOLVED;
        } else {
            this.loids = (long[]) values;
            state = ResolvedState.NOT_RESOLVED;
        }
    }

    /**
     * HashSet takes addAll from AbstractCollection, which calls the overridden add for each
     * element. With state RESOLVING, that add's preWrite returns without effect, so the copy marks
     * nothing dirty.
     */
    public TrackedHashSet(StateManagerImpl owner, int absAttrNo, Collection<?> c) {
        super();
        state = ResolvedState.RESOLVING;
        super.addAll(c);
        this.owner = owner;
        this.absAttrNo = absAttrNo;
        state = ResolvedState.RESOLVED;
    }

    public boolean isResolved() {
        return state == ResolvedState.RESOLVED || state == ResolvedState.DISCONNECTED_READ_ONLY;
    }

    public long[] getUnresolvedLoids() {
        return loids;
    }

    /**
     * Same order as in the map classes: refuse disconnected states, skip during RESOLVING or
     * without an owner, otherwise load and then mark the attribute dirty.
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
     * RESOLVED is set inside the try only after all loaded entities are added. If loading throws,
     * the finally block turns a state still at RESOLVING back into NOT_RESOLVED, so the next
     * access retries. Entities go in through super.add and skip preWrite, and duplicates in the
     * loaded array collapse into one element.
     */
    public void preRead(LockModeType lockMode) {
        if (state == ResolvedState.DISCONNECTED_NOT_RESOLVED) {
            throw new PersistenceException("Accessing elements of unresolved disconnected map/collection not allowed.");
        } else if (state == ResolvedState.NOT_RESOLVED) {
            state = ResolvedState.RESOLVING;
            try {
                if (loids != null) {
                    PersistenceCapable[] pcs = GroupReadHelper.read(loids, owner.getEntityManager(), false, lockMode);
                    for (int i = 0; i < pcs.length; i++) {
                        super.add(pcs[i]);
                    }
                    loids = null;
                }
                state = ResolvedState.RESOLVED;
            } finally {
                if (state == ResolvedState.RESOLVING) {
                    state = ResolvedState.NOT_RESOLVED;
                }
            }
        }
    }

    public boolean add(Object o) {
        preWrite();
        return super.add(o);
    }

    public boolean addAll(Collection c) {
        preWrite();
        return super.addAll(c);
    }

    public void clear() {
        preWrite();
        super.clear();
    }

    public boolean contains(Object o) {
        preRead();
        return super.contains(o);
    }

    public boolean containsAll(Collection c) {
        preRead();
        return super.containsAll(c);
    }

    public boolean isEmpty() {
        preRead();
        return super.isEmpty();
    }

    /**
     * Loads before handing out the iterator, which is wrapped together with this set.
     */
    public Iterator iterator() {
        preRead();
        return new TrackedIterator(this, super.iterator());
    }

    public boolean remove(Object o) {
        preWrite();
        return super.remove(o);
    }

    public boolean removeAll(Collection c) {
        preWrite();
        return super.removeAll(c);
    }

    public boolean retainAll(Collection c) {
        preWrite();
        return super.retainAll(c);
    }

    public int size() {
        preRead();
        return super.size();
    }

    public Object[] toArray() {
        preRead();
        return super.toArray();
    }

    public Object[] toArray(Object[] a) {
        preRead();
        return super.toArray(a);
    }

    public Spliterator spliterator() {
        preRead();
        return super.spliterator();
    }

    public String toString() {
        preRead();
        return super.toString();
    }

    public boolean equals(Object o) {
        preRead();
        return super.equals(o);
    }

    public int hashCode() {
        preRead();
        return super.hashCode();
    }

    /**
     * Loads first so the copy has every element; clearing owner keeps writes to the clone from
     * calling markDirty.
     */
    public Object clone() {
        preRead();
        TrackedHashSet result = (TrackedHashSet) super.clone();
        result.owner = null; // Not allowed to update DB
        return result;
    }

    /**
     * resolve true loads and ignores makeReadOnly. resolve false drops the loids: an unloaded set
     * becomes DISCONNECTED_NOT_RESOLVED, and a loaded one becomes read only only when makeReadOnly
     * is set.
     */
    public void disconnect(boolean resolve, boolean makeReadOnly) {
        if (resolve) {
            preRead();
        } else {
            loids = null;
            if (state == ResolvedState.NOT_RESOLVED) {
                state = ResolvedState.DISCONNECTED_NOT_RESOLVED;
            } else if (makeReadOnly) {
                state = ResolvedState.DISCONNECTED_READ_ONLY;
            }
        }
        owner = null;
    }
}
