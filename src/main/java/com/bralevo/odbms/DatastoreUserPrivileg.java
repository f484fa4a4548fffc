/*
 * A fixed pair of user privilege values, read and read/write, compared by identity because equals
 * is not overridden; toString gives the label.
 */
package com.bralevo.odbms;

/**
 * Datastore user privilege values.
 */
public class DatastoreUserPrivileg {

    /** Read access only. */
    public final static DatastoreUserPrivileg READ = new DatastoreUserPrivileg("read");
    /** Read/write access. */
    public final static DatastoreUserPrivileg READ_WRITE = new DatastoreUserPrivileg("read/write");

    private String privileg;

    private DatastoreUserPrivileg(String privileg) {
        this.privileg = privileg;
    }

    public String toString() {
        return privileg;
    }

}
