package com.bralevo.jpa;

/**
 * A handle to a specific database. Represents an entry point for a datastore connection.
 */
public interface Database extends com.bralevo.odbms.Database {

    /**
     * Redeclared from the extended odbms Database interface with the same signature.
     */
    public String getName();
    
    public String getHost();
    
    public int getPort();
    
    public String getNormalizedURL();
}
