/*
 * Maps loids to persistent objects through weak references, so being in the cache does not keep an
 * object alive. It also keeps unit-of-work collections of inserted, dirty, removed and
 * to-be-verified objects. Collected entries are dropped lazily: most methods first drain the
 * reference queue through processQueue. The flush, commit, rollback and clear hooks empty the
 * collections and notify each object's StateManagerImpl. Only clearAfterClear also empties the
 * map.
 */
package com.bralevo.jpa.core;

import com.bralevo.jpa.util.LongToObjectMap;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WeakRefCache implements LoidToObjectMap {

	/**
	 * Weak references to the cached objects, keyed by loid.
	 */
	LongToObjectMap<WeakReferenceWithLongKey> map = new LongToObjectMap<>();

    /** List of modified objects. */
    List<PersistenceCapable> dirtyObjects = new ArrayList<>();

    /**
     * Lists allow duplicates, so adding the same object twice counts twice in
     * getNumModifiedObjects.
     */
    List<PersistenceCapable> insertedObjects = new ArrayList<>();
    List<PersistenceCapable> removedObjects = new ArrayList<>();
    /**
     * A set, so repeated adds keep one entry. addToDirtyObjects takes an object out of it.
     */
    HashSet<PersistenceCapable> toBeVerifiedObjects = new HashSet<>();

	/**
	 * Each WeakReferenceWithLongKey is queued here after its object is collected. processQueue
	 * reads the queue.
	 */
	ReferenceQueue referenceQueue = new ReferenceQueue();

	/**
	 * Same as put, but also records the object as inserted.
	 */
	public void add(long loid, PersistenceCapable pc) {
		processQueue();
		map.put(loid, new WeakReferenceWithLongKey(loid, pc, referenceQueue));
        insertedObjects.add(pc);
	}

	public void put(long loid, PersistenceCapable pc) {
		processQueue();
		map.put(loid, new WeakReferenceWithLongKey(loid, pc, referenceQueue));
	}

	/**
	 * Removes by the object's own id. It neither drains the queue nor touches the unit-of-work
	 * collections.
	 */
	public void evict(PersistenceCapable pc) {
		map.remove(pc._vjpaGetId());
	}

	/**
	 * Returns null both for an unknown loid and for an entry whose object has been collected.
	 */
	public PersistenceCapable get(long loid) {
		processQueue();
		WeakReference<PersistenceCapable> pc = map.get(loid);
		return (pc == null ? null : pc.get());
	}

	@Override
	public void clearAfterFlush() {
		// Only the three lists get afterFlush. toBeVerifiedObjects is neither notified nor cleared
		// here.
		for (PersistenceCapable pc: dirtyObjects) {
			((StateManagerImpl)pc._vjpaGetStateManager()).afterFlush();
		}
		for (PersistenceCapable pc: insertedObjects) {
			((StateManagerImpl)pc._vjpaGetStateManager()).afterFlush();
		}
		for (PersistenceCapable pc: removedObjects) {
			((StateManagerImpl)pc._vjpaGetStateManager()).afterFlush();
		}
		dirtyObjects.clear();
		insertedObjects.clear();
		removedObjects.clear();
		processQueue();
	}

	@Override
	public void clearAfterCommit() {
		dirtyObjects.clear();
        insertedObjects.clear();
        removedObjects.clear();
        toBeVerifiedObjects.clear();
		int size = map.size();
		// Copies the references into an array sized to the map, then skips collected objects and
		// objects with no state manager.
		WeakReferenceWithLongKey[] references = map.valuesToArray(new WeakReferenceWithLongKey[size]);
		for (int i = 0; i < size; i++) {
			PersistenceCapable pc = references[i].get();
			if (pc != null && pc._vjpaGetStateManager() != null) {
				((StateManagerImpl)pc._vjpaGetStateManager()).afterCommit();
			}
		}
		processQueue();
	}

	@Override
	public void clearAfterRollback() {
		dirtyObjects.clear();
        insertedObjects.clear();
        removedObjects.clear();
        toBeVerifiedObjects.clear();
		int size = map.size();
		WeakReferenceWithLongKey[] references = map.valuesToArray(new WeakReferenceWithLongKey[size]);
		for (int i = 0; i < size; i++) {
			PersistenceCapable pc = references[i].get();
			if (pc != null && pc._vjpaGetStateManager() != null) {
				((StateManagerImpl)pc._vjpaGetStateManager()).afterRollback();
			}
		}
		processQueue();
	}

	@Override
	public void clearAfterClear() {
		dirtyObjects.clear();
        insertedObjects.clear();
        removedObjects.clear();
        toBeVerifiedObjects.clear();
		int size = map.size();
		WeakReferenceWithLongKey[] references = map.valuesToArray(new WeakReferenceWithLongKey[size]);
		for (int i = 0; i < size; i++) {
			PersistenceCapable pc = references[i].get();
			if (pc != null && pc._vjpaGetStateManager() != null) {
				((StateManagerImpl)pc._vjpaGetStateManager()).detach();
			}
		}
		// Emptying the map means later queued references find no current entry, so processQueue
		// will skip them.
		map.clear();
	}

	@Override
	public void addToDirtyObjects(PersistenceCapable pc) {
		processQueue();
		dirtyObjects.add(pc);
        toBeVerifiedObjects.remove(pc);
	}

	@Override
	public void addToInsertedObjects(PersistenceCapable pc) {
		processQueue();
		insertedObjects.add(pc);
	}

	@Override
	public void addToRemovedObjects(PersistenceCapable pc) {
		processQueue();
		removedObjects.add(pc);
	}

	@Override
	public void addToToBeVerifiedObjects(PersistenceCapable pc) {
		processQueue();
		toBeVerifiedObjects.add(pc);
	}

	@Override
	public List<PersistenceCapable> getInsertedObjects() {
		return insertedObjects;
	}

	@Override
	public List<PersistenceCapable> getDirtyObjects() {
		return dirtyObjects;
	}

	@Override
	public List<PersistenceCapable> getRemovedObjects() {
		return removedObjects;
	}

	@Override
	public Set<PersistenceCapable> getToBeVerifiedObjects() {
		return toBeVerifiedObjects;
	}

	@Override
	public void removeFromInsertedObjects(PersistenceCapable pc) {
		insertedObjects.remove(pc);
	}

	@Override
	public void removeFromDirtyObjects(PersistenceCapable pc) {
		dirtyObjects.remove(pc);
	}

	@Override
	public void removeFromRemovedObjects(PersistenceCapable pc) {
		removedObjects.remove(pc);
	}

    @Override
    public int getNumModifiedObjects() {
        // Plain sum of the three list sizes. toBeVerifiedObjects is not counted.
        return dirtyObjects.size() + insertedObjects.size() + removedObjects.size();
    }

	public int size() {
		processQueue();
		return map.size();
	}

	private void processQueue() {
		WeakReferenceWithLongKey ref;
		while ((ref = (WeakReferenceWithLongKey)referenceQueue.poll()) != null) {
			WeakReferenceWithLongKey current = map.get(ref.loid);
			// A queued reference may already have been replaced for the same loid. For example,
			// loid 7 is put with A and then with B, and A is collected: the current entry still
			// holds live B, so it is kept.
			if (current != null && current.get() == null) {
				map.remove(ref.loid);
			}
		}
	}

	/**
	 * Carries the loid so that a reference taken from the queue can be traced back to its map key.
	 */
	private static class WeakReferenceWithLongKey extends WeakReference<PersistenceCapable> {
		public final long loid;
		public WeakReferenceWithLongKey(long loid, PersistenceCapable pc, ReferenceQueue queue) {
			super(pc, queue);
			this.loid = loid;
		}
	}
}
