package com.bralevo.jpa;

import java.util.List;

import javax.persistence.TypedQuery;

/**
 * Typed query that can be run against a chosen subset of databases.
 */
public interface BralevoQuery<T> extends TypedQuery<T>{
    
    /**
     * Get list of results from given databases.
     * @param dbs the databases to query
     * @return java.util.List containing results
     */
    public List<T> getResultList(Database[] dbs);
    
    /**
     * Get single result from given databases.
     * @param dbs the databases to query
     * @return the single result
     */
    public T getSingleResult(Database[] dbs);
    
    /**
     * Invoked to set this query as cursor query. Cursor queries allow you to load
     * huge amount of data from the database to the client JVM and do not load everything
     * into the memory at once. Instead objects are loaded in chunks of configured size.
     * @param cursor
     */
    public void setCursorQuery(boolean cursor);
    
    /**
     * Size of the the chunk of the objects loaded to the client JVM.
     * @param fetchBlockSize
     */
    public void setFetchSize(int fetchBlockSize);
}
