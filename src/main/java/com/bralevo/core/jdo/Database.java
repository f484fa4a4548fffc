package com.bralevo.core.jdo;

/**
 * A handle to a specific database.
 */
public interface Database {

    /**
     * Name of the database on its server.
     */
    public String getName();

    /**
     * Host of the server serving this database.
     */
    public String getHost();
    
    public int getPort();
    
    public String getNormalizedURL();
}
