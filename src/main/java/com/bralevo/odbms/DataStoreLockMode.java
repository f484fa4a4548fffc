package com.bralevo.odbms;

/**
 * Locking modes for objects in the datastore.
 */
public final class DataStoreLockMode {

    /**
     * No lock mode.
     */
    public static final DataStoreLockMode NOLOCK = new DataStoreLockMode((short) 0, "NOLOCK");

    /**
     * Read lock mode.
     */
    public static final DataStoreLockMode RLOCK = new DataStoreLockMode((short) 3, "RLOCK");

    /**
     * Update lock mode.
     */
    public static final DataStoreLockMode ULOCK = new DataStoreLockMode((short) 2, "ULOCK");

    /**
     * Write lock mode.
     */
    public static final DataStoreLockMode WLOCK = new DataStoreLockMode((short) 1, "WLOCK");

    /**
     * Intention write lock mode.
     */
    public static final DataStoreLockMode IWLOCK = new DataStoreLockMode((short) 4, "IWLOCK");

    /**
     * Intention read lock mode.
     */
    public static final DataStoreLockMode IRLOCK = new DataStoreLockMode((short) 5, "IRLOCK");

    /**
     * Recursive intention write lock mode.
     */
    public static final DataStoreLockMode RIWLOCK = new DataStoreLockMode((short) 6, "RIWLOCK");

    /**
     * Recursive intention read lock mode.
     */
    public static final DataStoreLockMode RIRLOCK = new DataStoreLockMode((short) 11, "RIRLOCK");

    /**
     * Unknown lock
     */
    public static final DataStoreLockMode UNKNOWN = new DataStoreLockMode((short) 12, "<unknown>");

    /**
     * The lock codes double as indexes, so the table has UNKNOWN.LOCK + 1 slots, that is 13.
     * UNKNOWN must be declared above this line: static initializers run in text order, and
     * otherwise UNKNOWN would still be null here.
     */
    private static final DataStoreLockMode[] LOCKS = new DataStoreLockMode[UNKNOWN.LOCK + 1];

    final short LOCK;

    final String NAME;

    static {
        // Codes 7 to 10 get no entry. A new mode needs a code below UNKNOWN's, or the table size
        // changes.
        LOCKS[NOLOCK.LOCK] = NOLOCK;
        LOCKS[RLOCK.LOCK] = RLOCK;
        LOCKS[ULOCK.LOCK] = ULOCK;
        LOCKS[WLOCK.LOCK] = WLOCK;
        LOCKS[IRLOCK.LOCK] = IRLOCK;
        LOCKS[IWLOCK.LOCK] = IWLOCK;
        LOCKS[RIWLOCK.LOCK] = RIWLOCK;
        LOCKS[RIRLOCK.LOCK] = RIRLOCK;
        LOCKS[UNKNOWN.LOCK] = UNKNOWN;
    }

    private DataStoreLockMode(short lock, String name) {
        LOCK = lock;
        NAME = name;
    }

    /**
     * Get the lock mode corresponding to a value returned by
     * DataStoreLockMode.getLOCK().
     */
    public static DataStoreLockMode getLockMode(short lock) {
        // The bound excludes the last slot, so 12 still maps to UNKNOWN through the else branch.
        // Negative codes and codes above 12 also give UNKNOWN.
        if (lock >= 0 && lock < LOCKS.length - 1) {
            return LOCKS[lock];
        } else {
            return UNKNOWN;

        }
    }

    /**
     * Equality uses the code alone, which also makes instances created by deserialization equal to
     * the constants.
     */
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (obj instanceof DataStoreLockMode) {
            return ((DataStoreLockMode) obj).LOCK == this.LOCK;
        } else {
            return false;
        }
    }

    /**
     * Hash is the code itself, so it matches equals.
     */
    public int hashCode() {
        return LOCK;
    }

    /**
     * Get the short value used to represent this datastore lock mode.
     * This is used for comparison of values but does not indicate the precedence of
     * the values.
     */
    public short getLOCK() {
        return LOCK;
    }

    /**
     * String representation of this lock mode.
     */
    public String toString() {
        return NAME;
    }

}
