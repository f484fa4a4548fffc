/*
 * Wraps a sublist view so that each mutation first calls owner.preWrite, marking the owning
 * attribute dirty, before delegating to the view. Reads go straight to the view without preRead,
 * because TrackedLinkedList.subList loads the list before creating the view. Iterators and nested
 * sublists carry the same owner, so changes made at any depth report to the one tracked
 * collection.
 */
package com.bralevo.jpa.core.tracked;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Wrapper used to track modifications to a sublists.
 */
public class TrackedSubList implements List {

    /**
     * A view backed by the owner's list, so changes made here change the owner's contents.
     */
    final List subList;

    final TrackedCollection owner;

    /**
     * Package-private, so wrappers are created only by the tracked collections in this package.
     */
    TrackedSubList(TrackedCollection owner, List subList) {
        this.owner = owner;
        this.subList = subList;
    }

    public boolean add(Object o) {
        owner.preWrite();
        return subList.add(o);
    }

    public void add(int index, Object element) {
        owner.preWrite();
        subList.add(index, element);
    }

    public boolean addAll(Collection c) {
        owner.preWrite();
        return subList.addAll(c);
    }

    public boolean addAll(int index, Collection c) {
        owner.preWrite();
        return subList.addAll(index, c);
    }

    public void clear() {
        owner.preWrite();
        subList.clear();
    }

    /**
     * No preRead here; the view's contents were already loaded when it was made.
     */
    public boolean contains(Object o) {
        return subList.contains(o);
    }

    public boolean containsAll(Collection c) {
        return subList.containsAll(c);
    }

    public Object get(int index) {
        return subList.get(index);
    }

    public int indexOf(Object o) {
        return subList.indexOf(o);
    }

    public boolean isEmpty() {
        return subList.isEmpty();
    }

    public Iterator iterator() {
        return new TrackedIterator(owner, subList.iterator());
    }

    public int lastIndexOf(Object o) {
        return subList.lastIndexOf(o);
    }

    public ListIterator listIterator() {
        return new TrackedListIterator(owner, subList.listIterator());
    }

    public ListIterator listIterator(int index) {
        return new TrackedListIterator(owner, subList.listIterator(index));
    }

    public boolean remove(Object o) {
        owner.preWrite();
        return subList.remove(o);
    }

    public Object remove(int index) {
        owner.preWrite();
        return subList.remove(index);
    }

    public boolean removeAll(Collection c) {
        owner.preWrite();
        return subList.removeAll(c);
    }

    public boolean retainAll(Collection c) {
        owner.preWrite();
        return subList.retainAll(c);
    }

    public Object set(int index, Object element) {
        owner.preWrite();
        return subList.set(index, element);
    }

    public int size() {
        return subList.size();
    }

    /**
     * Nested views keep the top-level owner rather than this wrapper, so dirty marking always
     * reaches the state manager.
     */
    public List subList(int fromIndex, int toIndex) {
        return new TrackedSubList(owner, subList.subList(fromIndex, toIndex));
    }

    public Object[] toArray() {
        return subList.toArray();
    }

    public Object[] toArray(Object[] a) {
        return subList.toArray(a);
    }
}
