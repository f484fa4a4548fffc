/*
 * Pairs a Database with a short dbid and a connection index to stand for one opened datastore.
 * DatastoreManagerFactory sets the index after configuring the connection, and equality and
 * hashing use only the dbid.
 */
package com.bralevo.odbms;

import java.io.Serializable;

public class DatastoreInfo implements Serializable,Cloneable {
    /**
     * controlady polaczenie
     * 0 - glowna baza
     * 1 - baza dodatkowa
     */
    private int connectionIndex = -1;

    private Database database;
    private short dbid;

    public DatastoreInfo(Database database, short dbid) {
        this.database = database;
        this.dbid = dbid;
    }

    public short getDBID() {
        return dbid;
    }

    public void setDBID(short newid) {
        dbid = newid;
    }

    public Database getDatabase() {
        return database;
    }

    /**
     * Two infos with the same dbid are equal whatever their Database, which keeps equals
     * consistent with hashCode.
     */
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (o instanceof DatastoreInfo) {
            if (dbid == ((DatastoreInfo) o).dbid) {
                return true;
            }
            return false;
        }
        return false;
    }

    public String toString() {
        return (database.toString() + "{dbid=" + dbid + "}");
    }

    public int hashCode() {
        return (int) dbid;
    }

    public int getConnectionIndex() {
        return connectionIndex;
    }

    /**
     * The index stays -1 until set. DatastoreManagerFactory gives 0 to the primary and gives each
     * later datastore its position in the connection list.
     */
    public void setConnectionIndex(int connectionIndex) {
        this.connectionIndex = connectionIndex;
    }


}
