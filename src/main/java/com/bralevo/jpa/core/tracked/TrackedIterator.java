package com.bralevo.jpa.core.tracked;

import java.util.Iterator;

/**
 * Wrapper used to track removals made through an iterator of a tracked collection.
 */
public class TrackedIterator implements Iterator {

    /**
     * The collection whose attribute is marked changed.
     */
    final TrackedCollection owner;

    final Iterator iterator;

    TrackedIterator(TrackedCollection owner, Iterator iterator) {
        this.owner = owner;
        this.iterator = iterator;
    }

    public boolean hasNext() {
        return iterator.hasNext();
    }

    public Object next() {
        return iterator.next();
    }

    public void remove() {
        // preWrite runs first, so the owner is marked changed before the collection differs. Reads
        // are not tracked.
        owner.preWrite();
        iterator.remove();
    }
}
