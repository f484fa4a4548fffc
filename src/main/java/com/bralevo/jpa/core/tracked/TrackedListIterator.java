/*
 * Forwards moves and index queries to the wrapped list iterator. set and add call owner.preWrite
 * first, so the owner is told before the list changes; remove comes from TrackedIterator.
 */
package com.bralevo.jpa.core.tracked;

import java.util.ListIterator;

/**
 * Wrapper used to track changes made through a list iterator of a tracked list.
 */
public class TrackedListIterator extends TrackedIterator implements ListIterator {

    TrackedListIterator(TrackedCollection owner, ListIterator iterator) {
        super(owner, iterator);
    }

    /**
     * The cast holds because the only constructor takes a ListIterator.
     */
    private ListIterator listIterator() {
        return (ListIterator) iterator;
    }

    public boolean hasPrevious() {
        return listIterator().hasPrevious();
    }

    public Object previous() {
        return listIterator().previous();
    }

    public int nextIndex() {
        return listIterator().nextIndex();
    }

    public int previousIndex() {
        return listIterator().previousIndex();
    }

    public void set(Object o) {
        owner.preWrite();
        listIterator().set(o);
    }

    public void add(Object o) {
        owner.preWrite();
        listIterator().add(o);
    }
}
