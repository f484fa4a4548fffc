package com.bralevo.odbms;

/**
 * This class defines bit flag constants for datastore operation options.
 */

public final class Options {

    /**
     * Empty set of options.
     */
    public static final short NO_OPTIONS = 0;

    /**
     * Option to downgrade locks.
     */
    public static final short DOWNGRADE_LOCKS_OPTION = 1;

    /**
     * Used to tell the server not to wait on certain database locks if they can
     * not be acquired immediately.
     */
    public static final short NO_WAIT_OPTION = 2;

    /**
     * Option to check object timestamps.
     */
    public static final short CHECK_TIMESTAMPS_OPTION = 4;

    /**
     * Option to not send schema objects.
     */
    public static final short DONT_SEND_SCHEMA_OBJECTS = 8;

    /**
     * Whether you should only down grade a lock to the previous lock level.
     */
    public static final short DOWN_GRADE_LOCK_TO_PREVIOUS = 16;

    /**
     * Option to operate on the object only.
     */
    public static final short OBJECT_ONLY = 32;

}
