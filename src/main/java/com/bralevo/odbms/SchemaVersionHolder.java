package com.bralevo.odbms;

public class SchemaVersionHolder {

    /**
     * Sum of the two stored versions, recomputed on each set; for example 3 and 4 give 7.
     */
    volatile int schemaVersion = 0;
    final int[] schemaVersions = new int[2];
    volatile boolean disabled = false;

    /**
     * Returns true if the expected version matches the current schema version,
     * or if version validation has been disabled.
     */

    public final boolean validate(int expectedVersion) {
        if (expectedVersion != schemaVersion && !disabled) {
            return false;
        }
        return true;
    }

    public final void disableVersionValidation() {
        disabled = true;
    }

    public final synchronized void setSchemaVersion(int index, int v, boolean forceCheck) {
    // An unset slot (0) accepts any value; a changed nonzero value throws only when forceCheck is
    // set and checking is on.
    if (!disabled && forceCheck && schemaVersions[index] != v && schemaVersions[index] != 0) {
        throw new DatastoreException("SCHEMA_MODIFICATION_DETECTED");
    }
        schemaVersions[index] = v;
        schemaVersion = schemaVersions[0] + schemaVersions[1];
    }
}
