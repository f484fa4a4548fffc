package com.bralevo.odbms.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * This implementation of the <code>Set</code> interface has a deterministic iteration
 * order: the order in which elements are inserted.
 * If an element, that was already in the set is re-added it will still remain
 * at its original place in the list, i.e. that positioning of elements in the
 * set is non-volatile.
 */
public class InsertionOrderHashSet implements Set {
    /**
     * The hash set answers membership and size; the list keeps the insertion order. Each change
     * must update both, or they drift apart.
     */
    private HashSet hashSet = new HashSet();
    private ArrayList orderedElements = new ArrayList();

    public boolean add(Object element) {
        boolean added = hashSet.add(element);
        // A duplicate is not appended again, so the element keeps its first position.
        if (added) {
            orderedElements.add(element);
        }
        return added;
    }

    public boolean addAll(Collection c) {
        throw new UnsupportedOperationException();
    }

    public void clear() {
        hashSet.clear();
        orderedElements.clear();
    }

    public boolean contains(Object o) {
        return hashSet.contains(o);
    }

    public boolean containsAll(Collection c) {
        return hashSet.containsAll(c);
    }

    public boolean isEmpty() {
        return hashSet.isEmpty();
    }

    /**
     * Iterates in insertion order; remove drops the element from both backing collections.
     */
    public Iterator iterator() {
        final Iterator iter = orderedElements.iterator();
        return new Iterator() {
            private Object lastElement;
            public boolean hasNext() {
                return iter.hasNext();
            }

            public Object next() {
                lastElement = iter.next();
                return lastElement;
            }

            public void remove() {
                iter.remove();
                hashSet.remove(lastElement);
            }
        };
    }

    public boolean remove(Object o) {
        boolean removed = hashSet.remove(o);
        // An object not in the set leaves the list as it is; removing from the list is a linear
        // scan.
        orderedElements.remove(o);
        return removed;
    }

    public boolean removeAll(Collection c) {
        throw new UnsupportedOperationException();
    }

    public boolean retainAll(Collection c) {
        throw new UnsupportedOperationException();
    }

    public int size() {
        return hashSet.size();
    }

    /**
     * The arrays come back in insertion order.
     */
    public Object[] toArray() {
        return orderedElements.toArray();
    }

    public Object[] toArray(Object[] objects) {
        return orderedElements.toArray(objects);
    }
}
