package com.bralevo.odbms;

import com.bralevo.odbms.net.LoidUtil;

import java.io.Serializable;

/**
 * A LOID as a value, with the datastore it belongs to when one is known.
 * Two instances are equal when their LOIDs are, whatever their datastore info.
 */
public final class DatastoreLoid implements Serializable {

    private final long value;
    /**
     * info is null when the one-argument constructor is used.
     */
    private final DatastoreInfo info;

    public DatastoreLoid(long value) {
        this(value, null);
    }

    public DatastoreLoid(long value, DatastoreInfo info) {
        this.value = value;
        this.info = info;
    }

    public long value() {
        return value;
    }

    public DatastoreInfo getDatastoreInfo() {
        return info;
    }

    public static String asString(long loid) {
        return LoidUtil.asString(loid);
    }

    public static long asValue(String loid) {
        return LoidUtil.valueOf(loid);
    }

    public boolean equals(Object o) {
        // info is left out, so the same LOID is equal with or without datastore info, or with
        // different datastore info.
        return o instanceof DatastoreLoid && ((DatastoreLoid) o).value == value;
    }

    public int hashCode() {
        // The hash depends only on value, as equals does, so the two stay consistent.
        return LoidUtil.hashCode(value);
    }

    public String toString() {
        return asString(value);
    }
}
