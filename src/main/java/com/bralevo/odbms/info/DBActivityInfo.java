package com.bralevo.odbms.info;

/**
 * Holds the lock, transaction and connection snapshots of one database; the fields share their
 * type names, so inside this class those names refer to the fields.
 */
public class DBActivityInfo {
    DBLockInfo[] DBLockInfo;
    DBTransactionInfo[] DBTransactionInfo;
    DBConnectInfo[] DBConnectInfo;

    public DBActivityInfo() {
    }

    /**
     * The arrays are stored as given, not copied, so changes made by the caller show through the
     * getters.
     */
    public DBActivityInfo(
        DBLockInfo[] dblinfo,
        DBTransactionInfo[] dbtinfo,
        DBConnectInfo[] dbcinfo) {
        this.DBLockInfo = dblinfo;
        this.DBTransactionInfo = dbtinfo;
        this.DBConnectInfo = dbcinfo;
    }

    /**
     *  Sets an Object array of DBTransactionInfo objects
     */
    public void setTransactionInfo(DBTransactionInfo[] dbtinfo) {
        this.DBTransactionInfo = dbtinfo;
    }

    /**
     *  Sets an Object array of DBLockInfo objects
     */
    public void setLockInfo(DBLockInfo[] dblinfo) {
        this.DBLockInfo = dblinfo;
    }

    /**
     *  Sets an Object array of DBConnectInfo objects
     */
    public void setConnectInfo(DBConnectInfo[] dbcinfo) {
        this.DBConnectInfo = dbcinfo;
    }

    /**
     *  Gets an Object array of DBLockInfo objects
     */
    public DBLockInfo[] getDBLockInfo() {
        return DBLockInfo;
    }

    /**
     *  Gets an Object array of DBTransactionInfo objects
     */
    public DBTransactionInfo[] getDBTransactionInfo() {
        return DBTransactionInfo;
    }

    /**
     *  Gets an Object array of DBConnectInfo objects
     */
    public DBConnectInfo[] getDBConnectInfo() {
        return DBConnectInfo;
    }

}
