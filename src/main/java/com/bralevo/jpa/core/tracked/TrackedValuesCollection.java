package com.bralevo.jpa.core.tracked;

import java.util.Collection;
import java.util.Iterator;

/**
 * Wrapper used to track modifications made through a view of a tracked map, such as the collection
 * that values() returns. Writes call preWrite on the owning map before the view changes.
 */
public class TrackedValuesCollection implements Collection {

    /**
     * A view backed by the owner: changes made here change the owner's entries.
     */
    final Collection values;

    final TrackedCollection owner;

    TrackedValuesCollection(TrackedCollection owner, Collection values) {
        this.owner = owner;
        this.values = values;
    }

    public boolean add(Object o) {
        owner.preWrite();
        // preWrite runs even when the view then throws, as a map's values() view does for add.
        return values.add(o);
    }

    public boolean addAll(Collection c) {
        owner.preWrite();
        return values.addAll(c);
    }

    public void clear() {
        owner.preWrite();
        values.clear();
    }

    public boolean contains(Object o) {
        // Reads pass straight through without preWrite.
        return values.contains(o);
    }

    public boolean containsAll(Collection c) {
        return values.containsAll(c);
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    public Iterator iterator() {
        // Wrapped so that removals through the iterator also call preWrite on the owner.
        return new TrackedIterator(owner, values.iterator());
    }

    public boolean remove(Object o) {
        owner.preWrite();
        // The owner is marked changed even when nothing matches and remove returns false.
        return values.remove(o);
    }

    public boolean removeAll(Collection c) {
        owner.preWrite();
        return values.removeAll(c);
    }

    public boolean retainAll(Collection c) {
        owner.preWrite();
        return values.retainAll(c);
    }

    public int size() {
        return values.size();
    }

    public Object[] toArray() {
        return values.toArray();
    }

    public Object[] toArray(Object[] a) {
        return values.toArray(a);
    }

    public boolean equals(Object o) {
        // Equality and hash are the view's own, so this wrapper compares like the unwrapped view.
        return values.equals(o);
    }

    public int hashCode() {
        return values.hashCode();
    }

    public String toString() {
        return values.toString();
    }
}
