// Stand-in for the database server: in-memory, for tests and local runs only.
package stubs.dbserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One database of the registry: what the utilities set (type, owner, users, mode, volumes,
 * replication) and the object store (committed objects and the class name table).
 * Every method that touches the store is synchronized on this object.
 */
public final class StoredDatabase {

    /** LOID of the system class "class". */
    public static final long CLASS_CLASS = 1L;
    /** LOID of the system class "attribute". */
    public static final long ATTRIBUTE_CLASS = 2L;

    static final class User {
        String password;
        boolean dba;
        boolean readOnly;

        User(String password, boolean dba, boolean readOnly) {
            this.password = password;
            this.dba = dba;
            this.readOnly = readOnly;
        }

        /** A user made without a password accepts any; otherwise the password must match. */
        boolean accepts(String given) {
            return password == null || password.length() == 0 || password.equals(given);
        }
    }

    /** An index as the client described it (RPC_CREATE_INDEX or RPC_SCH_CRTIDX). */
    static final class Index {
        long classLoid;
        String name;
        int mask;
        List<String> fieldNames = new ArrayList<String>();
        List<Long> fieldLoids = new ArrayList<Long>();
        long indexLoid;
    }

    final String name;
    final int dbid;
    String type;
    String owner;
    boolean created;
    boolean started;
    /** multiuser, unstartable, dbaonly-single, dbaonly-multi or readonly. */
    String mode = "multiuser";
    final Map<String, User> users = new LinkedHashMap<String, User>();
    /** Public access: null when off, else "r" or "rw". */
    String publicAccess;
    final List<String> volumes = new ArrayList<String>();
    boolean replicationEnabled;
    boolean replicationPolling;
    boolean replicationSync = true;
    /** Name of the database this one replicates, or null. */
    String replicaOf;
    /** Name of this database's replica, or null. */
    String replica;
    final Map<String, String> parameters = new LinkedHashMap<String, String>();
    final List<Index> indexes = new ArrayList<Index>();
    final List<Session> sessions = new ArrayList<Session>();

    private long nextLoid;
    private int schemaVersion = 1;
    private final Map<Long, StoredObject> objects = new LinkedHashMap<Long, StoredObject>();
    private final Map<String, Long> classes = new LinkedHashMap<String, Long>();

    StoredDatabase(String name, int dbid) {
        this.name = name;
        this.dbid = dbid;
        this.nextLoid = ((long) dbid << 48) | 0x1000L;
    }

    public String getName() {
        return name;
    }

    public int getDbid() {
        return dbid;
    }

    /** "group" or "personal", as makedb recorded it. */
    public String getType() {
        return type;
    }

    // ---- LOIDs ----

    /** Reserves {@code count} LOIDs and returns the first. */
    synchronized long reserveLoids(int count) {
        long first = nextLoid;
        nextLoid += Math.max(count, 1);
        return first;
    }

    // ---- schema ----

    /** Goes up when committed class or attribute objects change. */
    public synchronized int getSchemaVersion() {
        return schemaVersion;
    }

    /** The LOID of the named class, or 0. "class" and "attribute" always resolve. */
    public synchronized long classLoid(String className) {
        if ("class".equals(className)) {
            return CLASS_CLASS;
        }
        if ("attribute".equals(className)) {
            return ATTRIBUTE_CLASS;
        }
        Long l = classes.get(className);
        return l == null ? 0L : l.longValue();
    }

    /** The class names and LOIDs the client inserted (system classes not included). */
    public synchronized Map<String, Long> classTable() {
        return new LinkedHashMap<String, Long>(classes);
    }

    synchronized void insertClass(String className, long loid) {
        classes.put(className, Long.valueOf(loid));
    }

    synchronized boolean deleteClass(String className) {
        return classes.remove(className) != null;
    }

    // ---- objects ----

    /** The committed object, or null. */
    public synchronized StoredObject committed(long loid) {
        return objects.get(Long.valueOf(loid));
    }

    /** The object as the given transaction sees it (its own writes first), or null. */
    public synchronized StoredObject visible(long loid, Transaction tx) {
        if (tx != null && tx.touches(loid)) {
            return tx.written(loid);
        }
        return objects.get(Long.valueOf(loid));
    }

    /** A snapshot of all committed objects, in insertion order. */
    public synchronized List<StoredObject> committedObjects() {
        return new ArrayList<StoredObject>(objects.values());
    }

    /**
     * All objects as a transaction sees them: the committed state, in insertion order, with the
     * transaction's writes and deletes laid over it.
     */
    public synchronized List<StoredObject> visibleObjects(Transaction tx) {
        Map<Long, StoredObject> view = new LinkedHashMap<Long, StoredObject>(objects);
        if (tx != null) {
            for (Map.Entry<Long, StoredObject> e : tx.getWrites().entrySet()) {
                if (e.getValue() == null) {
                    view.remove(e.getKey());
                } else {
                    view.put(e.getKey(), e.getValue());
                }
            }
        }
        return new ArrayList<StoredObject>(view.values());
    }

    /**
     * Applies a transaction's writes and deletes to the committed state. When that changes the
     * schema, each committed instance the transaction did not write is brought to its class's new
     * layout.
     */
    synchronized void apply(Transaction tx) {
        // the layouts the writes replace are read now: a layout reads its class objects lazily
        QueryLayout before = new QueryLayout(this, null);
        for (StoredObject o : objects.values()) {
            if (tx.touches(o.clsLoid)) {
                before.cls(o.clsLoid);
            }
        }
        boolean schema = false;
        for (Map.Entry<Long, StoredObject> e : tx.getWrites().entrySet()) {
            StoredObject old = objects.get(e.getKey());
            if (e.getValue() == null) {
                objects.remove(e.getKey());
                schema |= old != null && old.schema;
            } else {
                objects.put(e.getKey(), e.getValue());
                schema |= e.getValue().schema;
            }
        }
        if (schema) {
            schemaVersion++;
            QueryLayout after = new QueryLayout(this, null);
            for (Map.Entry<Long, StoredObject> e : objects.entrySet()) {
                StoredObject o = e.getValue();
                byte[] body = o.schema || tx.touches(o.loid) ? null
                        : QueryLayout.convert(o.body, before.cls(o.clsLoid), after.cls(o.clsLoid));
                if (body != null) {
                    e.setValue(new StoredObject(o.loid, o.stsOm, o.stsSm, o.ndx, o.clsId, o.clsLoid,
                            o.parLoid, false, body));
                }
            }
        }
    }

    /** Replaces this database's objects and classes by a copy of another's. */
    void copyFrom(StoredDatabase src) {
        Map<Long, StoredObject> o;
        Map<String, Long> c;
        synchronized (src) {
            o = new LinkedHashMap<Long, StoredObject>(src.objects);
            c = new LinkedHashMap<String, Long>(src.classes);
        }
        synchronized (this) {
            objects.clear();
            objects.putAll(o);
            classes.clear();
            classes.putAll(c);
            schemaVersion++;
        }
    }

    /** Drops all objects and classes (createdb -i). */
    synchronized void clearStore() {
        objects.clear();
        classes.clear();
        schemaVersion++;
    }
}
