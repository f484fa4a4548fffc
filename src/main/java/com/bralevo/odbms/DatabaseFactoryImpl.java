/*
 * Creates a DatabaseImpl, passing the given name, host and port unchanged.
 */
package com.bralevo.odbms;

public class DatabaseFactoryImpl implements DatabaseFactory {

    public Database newDatabaseInstance(
            String dbname, String dbhost, int dbport) {
        return new DatabaseImpl(dbname, dbhost, dbport);
    }

}
