package com.bralevo.jpa;

import javax.persistence.EntityManager;

/**
 * Entity manager with support for several databases and control over flushing.
 */
public interface BralevoEntityManager extends EntityManager {
    public void markDirty(Object pc);

    /**
     * Threshold used to decide when to flush.
     */
    public int getFlushThreshold();

    public void setFlushThreshold(int threshold);

    /**
     * Sets the database to use when no database is named explicitly.
     */
    public void setDefaultDatabase(Database database);

    /**
     * Persists the entity into the given database instead of the default one.
     */
    public void persist(Database database, Object entity);

    /**
     * Returns the database the given persistent object belongs to.
     */
    public Database getDatabase(Object pc);

    public Database getDefaultDatabase();

    /**
     * Gets set of databases which will be queried. Null returned if all databases are used.
     * @return the databases to query, or null for all databases
     */
    public Database[] getDefaultQueryDatabases();

    /**
     * Sets which set of databases should be queried. May be null if all databases should be used to execute query.
     * @param queriedDatabases the databases to query, or null for all databases
     */
    public void setDefaultQueryDatabases(Database[] queriedDatabases);
}
