package com.bralevo.odbms.model;

/**
 * Defines all datastore schema state constants.
 */
public final class DatastoreSchemaObjectConstants {

    static final int CLEAN_STATE = 0;
    static final int NEW_STATE = 1;
    static final int EVOLVED_STATE = 2;
    /**
     * The shown code compares states with ==, never as bit flags.
     */
    static final int DELETED_STATE = 4;
}
