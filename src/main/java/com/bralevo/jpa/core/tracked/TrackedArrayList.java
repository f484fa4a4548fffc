package com.bralevo.jpa.core.tracked;

import com.bralevo.jpa.core.GroupReadHelper;
import com.bralevo.jpa.core.PersistenceCapable;
import com.bralevo.jpa.core.StateManagerImpl;
import com.bralevo.jpa.core.metadata.AttributeMetaData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Comparator;
import java.util.Spliterator;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import javax.persistence.LockModeType;
import javax.persistence.PersistenceException;

/**
 * Tracked replacement for ArrayList. This offers a laze resolution strategy for collection that represented elements as
 * loids. This means that no attempt is done to read in objects that are used in this collections until the collection
 * elements are actually accessed.
 * <p> This collection overrides all public collection methods. The iterators (iterator(), listIterator()) are wrapped
 * so that element access during iteration stays under control of this collection.
 */
public class TrackedArrayList extends ArrayList implements TrackedCollection {

    private static final long serialVersionUID = -8797701284796836016L;

    /**
     * State represents if the collection was already resolved (read in). Note that this might change over time, e.g.
     * when the collection is disconnected from the StateManager.
     */
    private ResolvedState state;

    /**
     * If the {@link #state} is {@link ResolvedState#NOT_RESOLVED}, this represents the elements that are not
     * yet resolved (read in).
     */
    private long[] loids;

    /**
     * State manager that caused the creation of this Collection. Needed for updates to the TrackedCollection and
     * assorted arrays.
     */
    private StateManagerImpl owner;

    /**
     * Attribute # in the StateManager to which this collection belongs.
     */
    private final int absAttrNo;

    /**
     * Create new TrackedCollection, implementation depends on specific type of collection to create. If the collection
     * is not lazy loaded, pass the collection elements as the <tt>values</tt> parameter.
     */
    public TrackedArrayList(StateManagerImpl owner, int absAttrNo, Object values, AttributeMetaData.Category category) {
        this.owner = owner;
        this.absAttrNo = absAttrNo;

        // Determine wether we get just the LOIDs or all the
        // elements of the collection.
        // Depending on this, proceed in one of the following ways:
        // 1. Don't resolve the collection members, and obtain them by
        // resolving the passed LOIDs.
        // 2. Add all the passed elements to this collection.
        if (category != AttributeMetaData.Category.COLLECTION_REFERENCES) {
            // State is RESOLVING while the list is filled, so preWrite, if reached, neither
            // resolves nor marks the owner dirty.
            state = ResolvedState.RESOLVING;
            // In this branch values must be an Object[]. A null here fails with
            // NullPointerException on vals.length.
            Object[] vals = (Object[]) values;
            for (int i = 0; i < vals.length; i++) {
                super.add(vals[i]);
            }
            state = ResolvedState.RESOLVED;
        } else {
            // In this branch values must be a long[]. It may be null, in which case preRead later
            // resolves to an empty list.
            this.loids = (long[]) values;
            this.state = ResolvedState.NOT_RESOLVED;
        }

    }

    /**
     * Create new TrackedCollection with the elements from the given collection.
     */
    public TrackedArrayList(StateManagerImpl owner, int absAttrNo, Collection<?> col) {
        // The owner is assigned only after filling. Until then a reached preWrite has no owner to
        // mark dirty.
        this.state = ResolvedState.RESOLVING;
        super.addAll(col);
        this.owner = owner;
        this.absAttrNo = absAttrNo;
        this.state = ResolvedState.RESOLVED;
    }

    @Override
    public boolean isResolved() {
        // A read-only disconnected list still holds its elements, so it counts as resolved.
        // RESOLVING and both other unresolved states do not.
        if ((state == ResolvedState.RESOLVED) || (state == ResolvedState.DISCONNECTED_READ_ONLY))
            return true;
        return false;
    }

    @Override
    public long[] getUnresolvedLoids() {
        // This is non-null only while NOT_RESOLVED. preRead and disconnect both set it to null.
        return loids;
    }

    @Override
    public void preWrite() {
        if (state == ResolvedState.DISCONNECTED_NOT_RESOLVED)
            throw new PersistenceException("Changing map/collection elements of disconnected entities not allowed.");
        if (state == ResolvedState.DISCONNECTED_READ_ONLY)
            throw new PersistenceException(
                    "This map/collection is disconnected from it's entity, access it through the field/property of the entity directly");
        // Writes during RESOLVING come from this collection filling itself, so they are not user
        // changes. With no owner (after clone or disconnect), writes are allowed but not tracked.
        if (state != ResolvedState.RESOLVING) {
            if (owner != null) {
                // Resolve first, so the change applies to the full element list and not to an
                // empty placeholder.
                preRead();
                owner.markDirty(absAttrNo);
            }
        }
    }

    private void preRead() {
        preRead(LockModeType.NONE);
    }

    @Override
    public void preRead(LockModeType lockMode) {
        if (state == ResolvedState.DISCONNECTED_NOT_RESOLVED)
            throw new PersistenceException("Accessing elements of unresolved disconnected map/collection not allowed.");
        if (state == ResolvedState.NOT_RESOLVED) {
            // Switching to RESOLVING first means a re-entrant preRead during the read does not
            // load the elements a second time.
            state = ResolvedState.RESOLVING;
            if (loids != null) {
                // The owner is non-null here, because NOT_RESOLVED is left before the owner is
                // ever cleared.
                PersistenceCapable[] pcs;
                try {
                    pcs = GroupReadHelper.read(loids, owner.getEntityManager(), false, lockMode);
                } catch (RuntimeException e) {
                    state = ResolvedState.NOT_RESOLVED;
                    throw e;
                }
                // This calls super directly, because the overridden ensureCapacity calls preRead.
                super.ensureCapacity(loids.length);
                for (int i = 0; i < pcs.length; i++) {
                    // super.add bypasses preWrite, so loading elements never marks the attribute
                    // dirty.
                    super.add(pcs[i]);
                }
                loids = null;
            }
            state = ResolvedState.RESOLVED;
        }
    }

    public boolean add(Object o) {
        preWrite();
        return super.add(o);
    }

    public void add(int index, Object element) {
        preWrite();
        super.add(index, element);
    }

    public boolean addAll(Collection c) {
        preWrite();
        return super.addAll(c);
    }

    public boolean addAll(int index, Collection c) {
        preWrite();
        return super.addAll(index, c);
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

    public void ensureCapacity(int minCapacity) {
        preRead();
        super.ensureCapacity(minCapacity);
    }

    public Object get(int index) {
        preRead();
        return super.get(index);
    }

    public int indexOf(Object o) {
        preRead();
        return super.indexOf(o);
    }

    public boolean isEmpty() {
        preRead();
        return super.isEmpty();
    }

    public Iterator iterator() {
        preRead();
        return new TrackedIterator(this, super.iterator());
    }

    public int lastIndexOf(Object o) {
        preRead();
        return super.lastIndexOf(o);
    }

    public ListIterator listIterator() {
        preRead();
        return new TrackedListIterator(this, super.listIterator());
    }

    public ListIterator listIterator(int index) {
        preRead();
        return new TrackedListIterator(this, super.listIterator(index));
    }

    public boolean remove(Object o) {
        preWrite();
        return super.remove(o);
    }

    public Object remove(int index) {
        preWrite();
        return super.remove(index);
    }

    public boolean removeAll(Collection c) {
        preWrite();
        return super.removeAll(c);
    }

    public boolean retainAll(Collection c) {
        preWrite();
        return super.retainAll(c);
    }

    public Object set(int index, Object element) {
        preWrite();
        return super.set(index, element);
    }

    public int size() {
        preRead();
        return super.size();
    }

    public List subList(int fromIndex, int toIndex) {
        preRead();
        return new TrackedSubList(this, super.subList(fromIndex, toIndex));
    }

    public Object[] toArray() {
        preRead();
        return super.toArray();
    }

    public Object[] toArray(Object[] a) {
        preRead();
        return super.toArray(a);
    }

    public void trimToSize() {
        preRead();
        super.trimToSize();
    }

    public void forEach(Consumer action) {
        preRead();
        super.forEach(action);
    }

    public Spliterator spliterator() {
        preRead();
        return super.spliterator();
    }

    public boolean removeIf(Predicate filter) {
        preWrite();
        return super.removeIf(filter);
    }

    public void replaceAll(UnaryOperator operator) {
        preWrite();
        super.replaceAll(operator);
    }

    public void sort(Comparator c) {
        preWrite();
        super.sort(c);
    }

    public String toString() {
        preRead();
        return super.toString();
    }

    /**
     * Comparing or hashing an unresolved list loads all its elements from the back end.
     */
    public boolean equals(Object o) {
        preRead();
        return super.equals(o);
    }

    public int hashCode() {
        preRead();
        return super.hashCode();
    }

    public Object clone() {
        preRead();
        // The list is resolved first, so the copy holds elements and not loids. It fails on
        // DISCONNECTED_NOT_RESOLVED.
        TrackedArrayList result = (TrackedArrayList) super.clone();

        // the cloned collection may never be changed
        // so don't take over the "owner" state manager
        result.owner = null;

        return result;
    }

    /**
     * With resolve true, the elements are loaded and the state stays RESOLVED, so makeReadOnly has
     * no effect. Later writes succeed but are untracked.
     */
    public void disconnect(boolean resolve, boolean makeReadOnly) {
        if (resolve) {
            // Ensure that colleciton is resolved (if it is LAZY and
            // not already resolved). If preRead() returns, the
            // collection is resolved.
            preRead();
        } else {
            // if the Collection is not yet resolved,
            // forget about the loids that should make up the
            // collection and go to DISCONNECTED_NOT_RESOLVED
            // This will make any following attempt to read the
            // collection fail.
            loids = null;
            // An already resolved list keeps its elements. Only makeReadOnly turns further writes
            // into errors.
            if (state == ResolvedState.NOT_RESOLVED) {
                state = ResolvedState.DISCONNECTED_NOT_RESOLVED;
            } else if (makeReadOnly) {
                state = ResolvedState.DISCONNECTED_READ_ONLY;
            }
        }
        // The owner is dropped in every path, so no later change can mark the entity dirty.
        owner = null;
    }

}
