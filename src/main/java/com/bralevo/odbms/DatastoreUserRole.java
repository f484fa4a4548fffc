package com.bralevo.odbms;

/**
 * Datastore user role values.
 */
public class DatastoreUserRole {

    /** Normal user role. */
    public final static DatastoreUserRole NORMAL = new DatastoreUserRole("normal");
    /** Database Administrator role. */
    public final static DatastoreUserRole DBA = new DatastoreUserRole("dba");

    private String role;

    private DatastoreUserRole(String role) {
        this.role = role;
    }

    public String toString() {
        return role;
    }

}
