package com.bralevo.jpa.core;

import com.bralevo.jpa.Database;

/**
 * Joins the odbms database type with the jpa Database interface so that URL parsing can return it.
 */
public class DatabaseImpl extends com.bralevo.odbms.DatabaseImpl implements
        Database {

    /**
     * Constructs a new instance representing a connection to a VOD database.
     *
     * @param dbname The name of the VOD database.
     * @param dbhost The host where the VOD database is located.
     * @param dbport The port where the VOD database listens in.
     */
    public DatabaseImpl(String dbname, String dbhost, int dbport) {
        super(dbname, dbhost, dbport);
    }
}
