/*
 * Wraps a LinkedList that holds one entity attribute, marking that attribute dirty on its owning
 * state manager before each change and, for reference collections, loading the referenced entities
 * from their loids on first access. The state field drives this: NOT_RESOLVED lists load in
 * preRead, RESOLVING suppresses tracking and loading while the class fills itself, and the two
 * DISCONNECTED states reject access after disconnect. Every read calls preRead and every mutator
 * calls preWrite before delegating to LinkedList. Iterators and sublists are returned wrapped with
 * this list as their owner.
 */
package com.bralevo.jpa.core.tracked;

import com.bralevo.jpa.core.GroupReadHelper;
import com.bralevo.jpa.core.PersistenceCapable;
import com.bralevo.jpa.core.StateManagerImpl;
import com.bralevo.jpa.core.metadata.AttributeMetaData;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Spliterator;

import javax.persistence.LockModeType;
import javax.persistence.PersistenceException;

public class TrackedLinkedList extends LinkedList implements TrackedCollection {
    private static final long serialVersionUID = -8812543524385155080L;

    /**
     * Starts as RESOLVED or NOT_RESOLVED depending on the constructor; only preRead, clone and
     * disconnect change it afterwards.
     */
    private ResolvedState state;
    /**
     * Ids of referenced entities still to be loaded; set to null once preRead loads them or
     * disconnect drops them.
     */
    private long[] loids;
    /**
     * The relevant state manager, it is used only for mark dirty
     * purposes.
     */
    private StateManagerImpl owner;

    /**
     * The (absolute) attribute number that this collection is used for.
     * This information is to be used only to track
     * change (mark dirty calls).
     */
    private final int absAttrNo;

    /**
     * Constructor taking either the element values or, for collections of
     * references, the loids to be resolved lazily.
     */
    public TrackedLinkedList(
        StateManagerImpl owner, int absAttrNo, Object values,
        AttributeMetaData.Category category) {
        this.owner = owner;
        this.absAttrNo = absAttrNo;
        // For COLLECTION_REFERENCES, values must be a long[] of loids; for any other category it
        // must be an Object[]. Any other type throws ClassCastException.
        if (category != AttributeMetaData.Category.COLLECTION_REFERENCES) {
            state = ResolvedState.RESOLVING;
            Object[] vals = (Object[]) values;
            for (int i = 0; i < vals.length; i++) {
                super.add(vals[i]);
            }
            state = ResolvedState.RESOLVED;
        }
        else {
            // Loading is deferred: nothing is read until the first preRead or preWrite.
            loids = (long[]) values;
            state = ResolvedState.NOT_RESOLVED;
        }
    }

    /**
     * Constructor copying the elements of the given collection.
     */
    public TrackedLinkedList(StateManagerImpl owner, int absAttrNo,
            Collection<?> value) {
        // LinkedList.addAll(Collection) calls the overridden addAll(int, Collection) and size().
        // RESOLVING makes the resulting preWrite skip markDirty and the preRead skip loading.
        state = ResolvedState.RESOLVING;
        super.addAll(value);
        this.owner = owner;
        this.absAttrNo = absAttrNo;
        state = ResolvedState.RESOLVED;
    }

    /**
     * RESOLVING, NOT_RESOLVED and DISCONNECTED_NOT_RESOLVED all count as unresolved.
     */
    public boolean isResolved() {
        if (state == ResolvedState.RESOLVED
                || state == ResolvedState.DISCONNECTED_READ_ONLY) {
            return true;
        }
        else
            return false;
    }

    public long[] getUnresolvedLoids() {
        return loids;
    }

    /**
     * Loads any pending elements before marking dirty, so the change applies to the full contents.
     * When owner is null, after disconnect or on a clone, writes become plain list changes with no
     * tracking.
     */
    public void preWrite() {
        if (state == ResolvedState.DISCONNECTED_NOT_RESOLVED)
            throw new PersistenceException("Changing map/collection elements " +
                    "of disconnected entities not allowed.");
        if (state == ResolvedState.DISCONNECTED_READ_ONLY)
            throw new PersistenceException("This map/collection is " +
                    "disconnected from it's entity, access it through " +
                    "the field/property of the entity directly");
        if (state != ResolvedState.RESOLVING && owner != null) {
            preRead();
            owner.markDirty(absAttrNo);
        }
    }

    private void preRead() {
        preRead(LockModeType.NONE);
    }

    /**
     * Acts only in NOT_RESOLVED. If GroupReadHelper throws, the state goes back to NOT_RESOLVED so
     * a later access retries the load. Loaded entities are appended in the order the helper
     * returns them. With null loids the list simply becomes RESOLVED and stays empty.
     */
    public void preRead(LockModeType lockMode) {
        if (state == ResolvedState.DISCONNECTED_NOT_RESOLVED)
            throw new PersistenceException("Accessing elements of unresolved " +
            "disconnected map/collection not allowed.");
        if (state == ResolvedState.NOT_RESOLVED) {
            // Set before the read, so a re-entrant preRead during loading does not start a second
            // load.
            state = ResolvedState.RESOLVING;
            if (loids != null) {
                PersistenceCapable[] pcs;
                try {
                    pcs = GroupReadHelper.read(loids, owner.getEntityManager(), false, lockMode);
                } catch (RuntimeException e) {
                    state = ResolvedState.NOT_RESOLVED;
                    throw e;
                }
                for (int i = 0; i < pcs.length; i++) {
                    super.add(pcs[i]);
                }
                // After this, getUnresolvedLoids returns null.
                loids = null;
            }
            state = ResolvedState.RESOLVED;
        }
    }

    /**
     * Each mutator calls preWrite before the change is attempted, so poll, pop or remove on an
     * empty list still mark the attribute dirty.
     */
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

    public void addFirst(Object o) {
        preWrite();
        super.addFirst(o);
    }

    public void addLast(Object o) {
        preWrite();
        super.addLast(o);
    }

    public void clear() {
        preWrite();
        super.clear();
    }

    // preReads

    public boolean contains(Object o) {
        preRead();
        return super.contains(o);
    }

    /**
     * Read methods, including size and isEmpty, trigger loading, so a caller never sees a partly
     * loaded list.
     */
    public Iterator descendingIterator() {
        preRead();
        // Iterators are wrapped with this list as owner, so changes made through them can be
        // reported to it.
        return new TrackedIterator(this, super.descendingIterator()); 
    }

    public boolean containsAll(Collection c) {
        preRead();
        return super.containsAll(c);
    }

    public Object element() {
        preRead();
        return super.element();
    }

    public Object get(int index) {
        preRead();
        return super.get(index);
    }

    public Object getFirst() {
        preRead();
        return super.getFirst();
    }

    public Object getLast() {
        preRead();
        return super.getLast();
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

    public boolean offer(Object o) {
        preWrite();
        return super.offer(o);
    }

    public boolean offerFirst(Object o) {
        preWrite();
        return super.offerFirst(o);
    }

    public boolean offerLast(Object o) {
        preWrite();
        return super.offerLast(o);
    }

    public Object peek() {
        preRead();
        return super.peek();
    }

    public Object peekFirst() {
        preRead();
        return super.peekFirst();
    }

    public Object peekLast() {
        preRead();
        return super.peekLast();
    }

    public Object poll() {
        preWrite();
        return super.poll();
    }

    public Object pollFirst() {
        preWrite();
        return super.pollFirst();
    }

    public Object pollLast() {
        preWrite();
        return super.pollLast();
    }

    public Object pop() {
        preWrite();
        return super.pop();
    }

    public void push(Object o) {
        preWrite();
        super.push(o);
    }

    public Object remove() {
        preWrite();
        return super.remove();
    }

    public Object removeFirst() {
        preWrite();
        return super.removeFirst();
    }

    public boolean removeFirstOccurrence(Object o) {
        preWrite();
        return super.removeFirstOccurrence(o);
    }

    public Object removeLast() {
        preWrite();
        return super.removeLast();
    }

    public boolean removeLastOccurrence(Object o) {
        preWrite();
        return super.removeLastOccurrence(o);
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
        // The view is created after loading, so the wrapper's reads can skip preRead.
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
     * Clone is treated as a read.
     * 
     * @return The clone
     */
    public Object clone() {
        // LinkedList.clone rebuilds the copy by calling the overridden add. Because Object.clone
        // copies state as RESOLVING, the copy's preWrite skips markDirty. The finally block
        // restores this list's state even if cloning fails.
        preRead();
        ResolvedState savedState = state;
        state = ResolvedState.RESOLVING;
        TrackedLinkedList result;
        try {
            result = (TrackedLinkedList) super.clone();
        } finally {
            state = savedState;
        }
        result.state = savedState;
        // The copy keeps the saved state but has no owner, so changing it never marks the original
        // entity dirty.
        result.owner = null;
        return result;
    }

    /**
     * With resolve true, the list is loaded and then detached: it stays RESOLVED and writable, but
     * untracked. With resolve false, an unloaded list becomes DISCONNECTED_NOT_RESOLVED, where
     * every access throws. A loaded list becomes DISCONNECTED_READ_ONLY only when makeReadOnly is
     * true; otherwise its state is left unchanged.
     */
    public void disconnect(boolean resolve, boolean makeReadOnly) {
        if (resolve)
            preRead();
        else {
            loids = null;
            if (state == ResolvedState.NOT_RESOLVED)
                state = ResolvedState.DISCONNECTED_NOT_RESOLVED;
            else if (makeReadOnly)
                state = ResolvedState.DISCONNECTED_READ_ONLY;
        }
        owner = null;
    }

}
