package com.bralevo.odbms;

/**
 * A database identified by name, host and port.
 * Instances are created by DatabaseFactory implementations.
 */
public interface Database {

    /**
     * The name of the database.
     */
    public String getName();

    /**
     * The host on which this database is deployed.
     */
    public String getHost();

    /**
     * The port on which this database is registered.
     */
    public int getPort();

    /**
     * normalized URL
     */
    public String getNormalizedURL();
}
