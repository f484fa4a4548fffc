package com.bralevo.jpa.core;

import java.util.List;
import java.util.Set;

/**
 * This interface defines how PersistenceCapability objects
 * are tracked by an EntityManager. Different EntityManagers can have
 * different implementations or use the same implementation.
 * 
 *
 */
public interface LoidToObjectMap {

	/**
	 * Add an object to the map. <code>add()</code> should be used when
	 * an object is created, either explicit by <code>EntityManager.persist()</code>
	 * or implicit by <code>EntityManager.find()</code>
	 * @param loid id of the entity
	 * @param pc instance that represents the parameter loid
	 */
	public void add(long loid, PersistenceCapable pc);
	
	/**
	 * Substitute the current value in the map with the specified object.
	 * <code>put()</code> should be used when state manger of an already existent
	 *  PC changes e.g. HollowToFull.
	 * @param loid
	 * @param pc
	 */
	public void put(long loid, PersistenceCapable pc);

	/**
	 * Remove entity from the cache
	 * @param pc the entity to be removed
	 */
	public void evict(PersistenceCapable pc);
	
	/**
	 * Add an object to a collection of inserted objects.
	 * During flush/commit the list of inserted objects is used
	 * to determine which objects to be inserted.
	 * @param pc instance to be inserted
	 */
	public void addToInsertedObjects(PersistenceCapable pc);
	
	/**
	 * This list is used to check during a flush or a commit which of the objects
	 * in the cache are dirty.
	 * @param pc instance to be updated
	 */
	public void addToDirtyObjects(PersistenceCapable pc);
	
	/**
	 * Adds an instance to a collection of removed objects.
	 * @param pc instance to be removed
	 */
	public void addToRemovedObjects(PersistenceCapable pc);
	
	/**
	 * Add entity to collection that needs to be verified during flush.
	 * @param pc instance to be verified
	 */
	public void addToToBeVerifiedObjects(PersistenceCapable pc);
	
	/**
	 * @param loid id of the entity
	 * @return the instance for the given loid or null if the object does not exist. A hollow instance should always be returned
	 */
	public PersistenceCapable get(long loid);
	
	/**
	 * Clears all the transient collections and removes removed objects from the cache
	 */
	public void clearAfterFlush();
	
	/**
	 * Clears all the transient collections and evicts all persistent entities
	 */
	public void clearAfterCommit();
	
	/**
	 * Clears all the transient collections and evicts all modified entities
	 */
	public void clearAfterRollback();
	
	/**
	 * Clearing the cache and all transient collections of objects
	 */
	public void clearAfterClear();
	
	/**
	 * @return all inserted instances
	 */
	public List<PersistenceCapable> getInsertedObjects();
	
	/**
	 * @return all modified instances
	 */
	public List<PersistenceCapable> getDirtyObjects();
	
	/**
	 * @return all instances marked to be removed
	 */
	public List<PersistenceCapable> getRemovedObjects();
	
	/**
	 * @return all instances to be verified
	 */
	public Set<PersistenceCapable> getToBeVerifiedObjects();
	
	/**
	 *  Remove entity from collection of inserted instances
	 * @param pc instance that has been made persistent
	 */
	public void removeFromInsertedObjects(PersistenceCapable pc);
	
	/**
	 * Remove entity from collection of modified instances
	 * @param pc instance that has been written to the database
	 */
	public void removeFromDirtyObjects(PersistenceCapable pc);
	
	/**
	 * Remove entity from collection of removed instances
	 * @param pc instance that has been deleted from the database
	 */
	public void removeFromRemovedObjects(PersistenceCapable pc);
	
	/**
	 * @return number of objects in the cache
	 */
	public int size();

	/**
	 * @return number of instances that have been inserted or updated
	 */
	public int getNumModifiedObjects();
}
