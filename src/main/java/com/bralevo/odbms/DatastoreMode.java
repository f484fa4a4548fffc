package com.bralevo.odbms;

/**
 * Datastore mode values.
 */
public class DatastoreMode {

    /**
     * Multi-user mode.
     */
    public final static DatastoreMode MULTIUSER = new DatastoreMode("multi-user");

    /**
     * Unstartable mode.
     */
    public final static DatastoreMode UNSTARTABLE = new DatastoreMode("unstartable");

    /**
     * DBA-only single-connection mode.
     */
    public final static DatastoreMode DBAONLY_SINGLE = new DatastoreMode("DBA-only single-connection");

    /**
     * DBA-only multi-connection mode.
     */
    public final static DatastoreMode DBAONLY_MULTI = new DatastoreMode("DBA-only multi-connection");

    /**
     * Read-only mode.
     */
    public final static DatastoreMode READ_ONLY = new DatastoreMode("read-only");

    private String mode;

    private DatastoreMode(String mode) {
        this.mode = mode;
    }

    /**
     * A string representation of this <code>Object</code>.
     */
    public String toString() {
        // Returns the human-readable mode label.
        return mode;
    }

}
