/*
 * Maps integer lock-state bit masks onto four shared constants, each holding one bit (1, 2, 4, 8)
 * and a display name. getLockState picks a constant from a mask, and equality and hashing go by
 * that bit.
 */
package com.bralevo.odbms;

/**
 * Values returned for the state of a database lock.
 */
public class DatastoreLockState {

    final private String NAME;

    private int status = 0;

    /** Transaction running. */
    public final static DatastoreLockState LOCK_RUNNING = new DatastoreLockState("LOCK_RUNNING", 1);

    /** Transaction waiting for lock. */
    public final static DatastoreLockState LOCK_WAITING = new DatastoreLockState("LOCK_WAITING", 2);

    /** Transient lock state. */
    public final static DatastoreLockState LOCK_TRANSIENT = new DatastoreLockState("LOCK_TRANSIENT", 4);

    /** Persistent lock state. */
    public final static DatastoreLockState LOCK_PERSISTENT = new DatastoreLockState("LOCK_PERSISTENT", 8);

    private static final DatastoreLockState[] states = new DatastoreLockState[]{
        LOCK_RUNNING,
        LOCK_RUNNING,
        LOCK_RUNNING,
        LOCK_RUNNING,};

    private DatastoreLockState(String name, int status) {
        NAME = name;
        this.status = status;
    }

    /**
     * Tests the bits from lowest to highest and returns the first one that is set. A mask of 5
     * (running and transient) yields LOCK_RUNNING, and 12 yields LOCK_TRANSIENT. A mask with none
     * of the four bits, such as 0 or 16, yields null.
     */
    public static DatastoreLockState getLockState(int lockstate) {

        if ((lockstate & LOCK_RUNNING.status) != 0) {
            return LOCK_RUNNING;
        }
        else if ((lockstate & LOCK_WAITING.status) != 0) {
            return LOCK_WAITING;
        }
        else if ((lockstate & LOCK_TRANSIENT.status) != 0) {
            return LOCK_TRANSIENT;
        }
        else if ((lockstate & LOCK_PERSISTENT.status) != 0) {
            return LOCK_PERSISTENT;
        }
        return null;
    }

    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (o instanceof DatastoreLockState) {
            // Compares by status bit, matching hashCode, so the name plays no part.
            if (((DatastoreLockState) o).status == this.status) {
                return true;
            }
            return false;
        }
        return false;
    }

    public int hashCode() {
        return status;
    }

    public String toString() {
        return NAME;
    }

    public int getStatus() {
        return status;
    }
}
