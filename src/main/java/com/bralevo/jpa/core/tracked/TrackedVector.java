/*
 * A Vector holding either plain values or references to persistent entities, and telling an owning
 * state manager when its contents change. Value collections are filled at construction; reference
 * collections hold only an array of entity ids until the first read, when preRead loads them in
 * one group read and appends them. Write methods go through preWrite, which loads pending ids
 * first and then marks the owner's attribute dirty. The state field governs both paths, and after
 * disconnect it makes reads or writes throw. The list operations are overridden as synchronized
 * methods, so each check-then-act runs under the vector's lock.
 */
package com.bralevo.jpa.core.tracked;

import com.bralevo.jpa.core.GroupReadHelper;
import com.bralevo.jpa.core.PersistenceCapable;
import com.bralevo.jpa.core.StateManagerImpl;
import com.bralevo.jpa.core.metadata.AttributeMetaData;

import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Spliterator;
import java.util.Vector;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import javax.persistence.LockModeType;
import javax.persistence.PersistenceException;

public class TrackedVector extends Vector implements TrackedCollection {

    private static final long serialVersionUID = 8072441245506530076L;
    
    /**
     * NOT_RESOLVED means only loids are held. RESOLVING covers internal filling. isResolved counts
     * both RESOLVED and DISCONNECTED_READ_ONLY as resolved.
     */
    private TrackedCollection.ResolvedState state;
    
    // ids of referenced entities, loaded lazily on first read
    private long[] loids;

    /**
     * Supplies the entity manager for loading and receives markDirty calls. It is null after clone
     * or disconnect, and then preWrite neither loads nor marks dirty.
     */
    private StateManagerImpl owner;

    /**
     * Attribute index handed to the owner's markDirty so it knows which attribute changed.
     */
    private final int absAttrNo;

    public TrackedVector(StateManagerImpl owner, int absAttrNo, Object values, AttributeMetaData.Category category) {
		this.owner = owner;
        this.absAttrNo = absAttrNo;
        // For categories other than COLLECTION_REFERENCES, values must be an Object[], copied in
        // through super.add so no write hook runs. References must arrive as a long[] and leave
        // the vector empty until first read.
        if(category != AttributeMetaData.Category.COLLECTION_REFERENCES) {
            this.state = TrackedCollection.ResolvedState.RESOLVING;
            Object[] vals = (Object[]) values;
            for(int i = 0; i < vals.length; i++ ) {
                super.add(vals[i]);
            }
            this.state = TrackedCollection.ResolvedState.RESOLVED;
        } else {
            this.loids = (long[]) values;
            this.state = TrackedCollection.ResolvedState.NOT_RESOLVED;
        }
	}

    /**
     * Builds an already resolved vector from col. A null col fails in addAll with a
     * NullPointerException.
     */
    public TrackedVector(StateManagerImpl owner, int absAttrNo, Collection<?> col) {
        this.state = TrackedCollection.ResolvedState.RESOLVING;
        super.addAll(col);
        this.owner = owner;
        this.absAttrNo = absAttrNo;
        this.state = TrackedCollection.ResolvedState.RESOLVED;
    }
    
    public boolean isResolved() {
        return state == TrackedCollection.ResolvedState.RESOLVED || state == TrackedCollection.ResolvedState.DISCONNECTED_READ_ONLY;
    }
    
    /**
     * Returns the pending ids, or null once they were loaded or dropped by disconnect, and always
     * null for value collections.
     */
    public long[] getUnresolvedLoids() {
        return this.loids;
    }

    /**
     * Rejects writes in either disconnected state. Otherwise it loads pending ids before the
     * mutation. Without that, adding x to an unresolved vector would give [x] and a later read
     * would append the loaded entities after it, leaving the order wrong and the ids still
     * pending.
     */
    public synchronized void preWrite() {        
        if (state == TrackedCollection.ResolvedState.DISCONNECTED_NOT_RESOLVED)
            throw new PersistenceException("Changing map/collection elements of disconnected entities not allowed.");
        if (state == TrackedCollection.ResolvedState.DISCONNECTED_READ_ONLY )
            throw new PersistenceException("This map/collection is disconnected from it's entity, access it through the field/property of the entity directly");
        // A write arriving while state is RESOLVING neither loads again nor marks dirty.
        if(state != TrackedCollection.ResolvedState.RESOLVING) {
            if(owner != null) {                
                preRead();
                owner.markDirty(this.absAttrNo);
            }
        }
    }

    private void preRead() {
        preRead(LockModeType.NONE);
    }
    
    /**
     * Loads at most once: only NOT_RESOLVED triggers the group read with the given lock mode, and
     * other states pass through unchanged. The entities are appended in the order returned, the
     * ids are dropped, and state ends RESOLVED. This method is not synchronized itself; the list
     * methods call it while holding the lock.
     */
    public void preRead(LockModeType lockMode) {
        if (state == TrackedCollection.ResolvedState.DISCONNECTED_NOT_RESOLVED)
            throw new PersistenceException("Accessing elements of unresolved disconnected map/collection not allowed.");
        if(state == TrackedCollection.ResolvedState.NOT_RESOLVED) {
            state = TrackedCollection.ResolvedState.RESOLVING;
            if(loids != null) {
                PersistenceCapable[] pcs;
                try {
                    pcs = GroupReadHelper.read(this.loids, this.owner.getEntityManager(), false, lockMode);
                } catch (RuntimeException e) {
                    state = TrackedCollection.ResolvedState.NOT_RESOLVED;
                    throw e;
                }
                // Sizes the backing array for the id count before the loop appends the loaded
                // entities.
                super.ensureCapacity(this.loids.length);
                for( int i = 0; i < pcs.length; i++ ) {
                    super.add(pcs[i]);
                }
                // Dropping the ids after appending keeps a second call from loading them again.
                loids = null;
            }
            state = TrackedCollection.ResolvedState.RESOLVED;
        } 
    }

    public synchronized boolean add(final Object o) {
		preWrite();
		return super.add(o);
	}
    
    public synchronized void addElement(final Object o) {
        preWrite();
        super.addElement(o);
    }

	public synchronized void add(final int index, final Object element) {
		preWrite();
		super.add(index, element);
	}

	public synchronized boolean addAll(final Collection c) {
		preWrite();
		return super.addAll(c);
	}

    public synchronized boolean addAll(final int index, final Collection c) {
		preWrite();
		return super.addAll(index, c);
	}
    
    /**
     * Even capacity loads pending ids, since loading grows the backing array.
     */
    public synchronized int capacity() {
        preRead();
        return super.capacity();
    }
    
    public synchronized void copyInto(Object[] arr) {
        preRead();
        super.copyInto(arr);
    }

    public synchronized void clear() {
		preWrite();
		super.clear();
	}

    public synchronized boolean contains(final Object o) {
		preRead();
		return super.contains(o);
	}

	public synchronized boolean containsAll(final Collection c) {
		preRead();
		return super.containsAll(c);
	}
    
    public synchronized Object elementAt(final int idx) {
        preRead();
        return super.elementAt(idx);
    }
    
    public synchronized Enumeration elements() {
        preRead();
        return super.elements();
    }

    public synchronized void ensureCapacity(int minCapacity) {
        preRead();
        super.ensureCapacity(minCapacity);
    }

    public synchronized Object firstElement() {
        preRead();
        return super.firstElement();
    }
    
    public synchronized Object get(final int index) {
		preRead();
		return super.get(index);
	}

    public synchronized int indexOf(Object o) {
        preRead();
        return super.indexOf(o);
    }
    
    public synchronized int indexOf(Object o, int startIdx) {
        preRead();
        return super.indexOf(o, startIdx);
    }
    
    public synchronized void insertElementAt(Object o, int idx) {
        preWrite();
        super.insertElementAt(o, idx);
    }

    public synchronized boolean isEmpty() {
		preRead();
		return super.isEmpty();
	}

	public synchronized Iterator iterator() {
		preRead();
		return new TrackedIterator(this, super.iterator());
	}

    public synchronized int lastIndexOf(Object o) {
        preRead();
        return super.lastIndexOf(o);
    }
    
    public synchronized int lastIndexOf(Object o, int idx) {
        preRead();
        return super.lastIndexOf(o, idx);
    }
    
    public synchronized Object lastElement() {
        preRead();
        return super.lastElement();
    }
    
	public synchronized ListIterator listIterator() {
		preRead();
		return new TrackedListIterator(this, super.listIterator());
	}

	public synchronized ListIterator listIterator(final int index) {
		preRead();
		return new TrackedListIterator(this, super.listIterator(index));
	}

    public synchronized boolean remove(final Object o) {
		preWrite();
		return super.remove(o);
	}

    public synchronized Object remove(final int index) {
		preWrite();
		return super.remove(index);
	}

    public synchronized boolean removeAll(final Collection c) {
		preWrite();
		return super.removeAll(c);
	}

    public synchronized void removeAllElements() {
        preWrite();
        super.removeAllElements();
    }

    /**
     * Like every write method, this marks the attribute dirty before knowing whether anything
     * changes, so a predicate that matches nothing still dirties it. The same holds for removeAll
     * and retainAll.
     */
    public synchronized boolean removeIf(final Predicate filter) {
        preWrite();
        return super.removeIf(filter);
    }

    public synchronized void forEach(final Consumer action) {
        preRead();
        super.forEach(action);
    }

    public synchronized Spliterator spliterator() {
        preRead();
        return super.spliterator();
    }

    public synchronized void replaceAll(final UnaryOperator operator) {
        preWrite();
        super.replaceAll(operator);
    }

    public synchronized void sort(final Comparator c) {
        preWrite();
        super.sort(c);
    }

	public synchronized boolean retainAll(final Collection c) {
		preWrite();
		return super.retainAll(c);
	}

    public synchronized boolean removeElement(final Object o) {
        preWrite();
        return super.removeElement(o);
    }

    public synchronized void removeElementAt(final int index) {
        preWrite();
        super.removeElementAt(index);
    }
    
    public synchronized Object set(final int index, final Object element) {
		preWrite();
		return super.set(index, element);
	}

    public synchronized void setElementAt(Object element, int index) {
        preWrite();
        super.setElementAt(element, index);
    }
    
    /**
     * Growing pads the vector with nulls, and shrinking drops trailing elements; either way the
     * attribute is marked dirty.
     */
    public synchronized void setSize(int sz) {
        preWrite();
        super.setSize(sz);
    }
    
	public synchronized int size() {
		preRead();
		return super.size();
	}

	/**
	 * The view is wrapped in TrackedSubList, together with this vector.
	 */
	public synchronized List subList(final int fromIndex, final int toIndex) {
		preRead();
		return new TrackedSubList(this, super.subList(fromIndex, toIndex));
	}

	public synchronized Object[] toArray() {
		preRead();
		return super.toArray();
	}

	public synchronized Object[] toArray(final Object[] a) {
		preRead();
		return super.toArray(a);
	}
	
	public synchronized void trimToSize() {
        preRead();
	    super.trimToSize();
	}

    public synchronized String toString() {
        preRead();
        return super.toString();
    }

    /**
     * Loads pending ids first, so comparison and hashing see the loaded entities rather than an
     * empty vector.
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
	 * Loads first so the copy holds entities. Clearing owner means writes to the copy never dirty
	 * the original entity. The copy keeps the same state and absAttrNo.
	 */
	public synchronized Object clone() {
		preRead();
        TrackedVector result = (TrackedVector) super.clone();
        result.owner = null;
        return result;
	}

    /**
     * With resolve, pending ids are loaded and the vector stays readable and writable, without
     * dirty tracking. Without resolve, the ids are dropped: an unresolved vector becomes
     * DISCONNECTED_NOT_RESOLVED and rejects reads and writes. Any other state turns
     * DISCONNECTED_READ_ONLY only if makeReadOnly is set, which rejects writes but allows reads.
     */
    public void disconnect(boolean resolve, boolean makeReadOnly) {
        if(resolve) { 
            this.preRead();
        } else {
            this.loids = null;
            if(this.state == ResolvedState.NOT_RESOLVED) {
                this.state = ResolvedState.DISCONNECTED_NOT_RESOLVED;
            } else if(makeReadOnly) {
                this.state = ResolvedState.DISCONNECTED_READ_ONLY;
            } 
        }
        // Cleared last because loading needs the owner's entity manager.
        this.owner = null;
    }
}
