package com.bralevo.odbms;

/**
 * Extends <code>DatastoreInfo</code> with a second database and its DBID.
 */

public final class FTSDatastoreInfo extends DatastoreInfo {

    private Database database2;
    private short dbid2;


    /**
     * Can't be instantiated externally!
     *
     * @param adminDatabase The first database.
     * @param dbid1 The DBID of the first database.
     * @param database2 The second database.
     * @param dbid2 The DBID of the second database.
     */
    FTSDatastoreInfo(final Database adminDatabase, final short dbid1, final Database database2, final short dbid2) {
        super(adminDatabase, dbid1);

        this.database2 = database2;
        this.dbid2 = dbid2;
    }

    /**
     * Uses the second name only, which agrees with equals because equal objects share that name.
     */
    public int hashCode() {
        return database2.getName().hashCode();
    }

    /**
     * Equality is decided by host and name of both databases; the DBIDs are ignored.
     */
    public boolean equals(final Object o) {
        if (o instanceof FTSDatastoreInfo) {
            final FTSDatastoreInfo di = (FTSDatastoreInfo) o;
            if (di.getDatabase2().getHost().equals(getDatabase2().getHost())
                    && di.getDatabase2().getName().equals(getDatabase2().getName())
                    && di.getDatabase().getHost().equals(getDatabase().getHost())
                    && di.getDatabase().getName().equals(getDatabase().getName())) {
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Cloning is not supported.
     *
     * @return Never returns normally.
     * @throws CloneNotSupportedException always.
     */
    public Object cloneMe() throws CloneNotSupportedException {
        // Always throws, unlike the normal cloning path, so code that clones datastore info cannot
        // copy this type.
        throw new CloneNotSupportedException();
    }

    public Database getDatabase2() {
        return database2;
    }

    /**
     * Sets the DBID of the second database.
     * Method is not exposed.
     *
     * @param dbid The new DBID.
     */
    void setDbid2 (short dbid) {
        this.dbid2 = dbid;
    }

    /**
     * Returns the DBID of the second database.
     * Method is not exposed.
     *
     * @return dbid2 The DBID of the second database.
     */
    short getDbid2() {
        return dbid2;
    }
}
