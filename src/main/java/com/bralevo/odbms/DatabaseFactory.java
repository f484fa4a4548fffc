package com.bralevo.odbms;

/**
 * Factory creating Database instances.
 */
public interface DatabaseFactory {

    /**
     * Implementations decide the concrete Database type returned for the name, host and port.
     */
    public Database newDatabaseInstance(String dbname, String dbhost, int dbport);
}
