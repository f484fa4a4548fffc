/*
 * A fixed set of two datastore types, personal and group, whose toString gives the label; the
 * private constructor stops other instances from being made.
 */
package com.bralevo.odbms;

/**
 * Datastore type values.
 */
public class DatastoreType {

    /**
     * Personal datastore type.
     */
    public final static DatastoreType PERSONAL = new DatastoreType("Personal");

    /**
     * Group datastore type.
     */
    public final static DatastoreType GROUP = new DatastoreType("Group");

    private String type;

    private DatastoreType(String type) {
        this.type = type;
    }

    public String toString() {
        return type;
    }

}
