// Stand-in for the database server: in-memory, for tests and local runs only.
package stubs.dbserver;

import java.util.LinkedHashMap;
import java.util.Map;

/** A session's transaction: its writes and deletes, visible to itself until commit. */
public final class Transaction {
    /** Transaction id the client sent (a LOID), or 0 before a begin. */
    long id;
    String name = "";
    boolean active;
    /** Set by TR_COMMIT1: prepared for a two-phase commit. */
    boolean prepared;
    /** Participants logged by TR_COMLOG. */
    String[] participants = new String[0];
    /** Written objects by LOID; a null value marks a delete. */
    private final Map<Long, StoredObject> writes = new LinkedHashMap<Long, StoredObject>();

    public long getId() {
        return id;
    }

    public boolean isActive() {
        return active;
    }

    /** True when this transaction wrote or deleted the object. */
    public boolean touches(long loid) {
        return writes.containsKey(Long.valueOf(loid));
    }

    /** The object as this transaction wrote it; null when deleted or not touched. */
    public StoredObject written(long loid) {
        return writes.get(Long.valueOf(loid));
    }

    /** The writes and deletes, in order; a null value marks a delete. */
    public Map<Long, StoredObject> getWrites() {
        return writes;
    }

    void put(StoredObject o) {
        writes.put(Long.valueOf(o.loid), o);
    }

    void delete(long loid) {
        writes.put(Long.valueOf(loid), null);
    }

    void clear() {
        writes.clear();
        prepared = false;
        participants = new String[0];
    }
}
