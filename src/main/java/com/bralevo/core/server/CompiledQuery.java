package com.bralevo.core.server;

import com.bralevo.core.jdo.ImmutableQueryDetails;

/**
 * This represents a query that is ready to run.
 */
public interface CompiledQuery {

    /**
     * Unique identifier for the compiled query.
     */
    public int getId();

    /**
     * Sets the value that getId returns, which the contract above requires to be unique among
     * compiled queries.
     */
    public void setId(int id);

    /**
     * Get the immutable query details.
     */
    public ImmutableQueryDetails getQueryDetails();

    /**
     * Get a bit set where a given bit is true if that class index
     * needs to be evicted if that class or any of its superclasses
     * is changed.
     */
    public int[] getEvictionClassBits();

    /**
     * Get an array of class indexes that are valid for this query. Or null
     * if all classes are valid.
     */
    public int[] getClassIndexes();

    /**
     * True if this query will only return a single result.
     */
    public boolean isUnique();

    /**
     * True if this query produces a projection.
     */
    public boolean isProjectionQuery();

    /**
     * Boolean flag whose meaning comes from the implementing query.
     */
    public boolean isDefaultResult();

    /**
     * Get the index of the first 'this' column in the query's result
     * rows or 0 if there are none.
     */
    public int getFirstThisIndex();

    public int[] getResultTypeCodes();

    /**
     * Identifiers of the query parameters, for the params arrays that callers pass with this
     * query.
     */
    public String[] getParamIdentifiers();
    
    /**
     * Type name of the query's root, as reported by the implementation.
     */
    public String getRootTypeName();

}
