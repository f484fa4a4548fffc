// Stand-in for the database server: in-memory, for tests and local runs only.
package stubs.dbserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The databases this server knows, by name, for as long as it runs. */
public final class Registry {

    private final Map<String, StoredDatabase> databases = new LinkedHashMap<String, StoredDatabase>();
    private int nextDbid = 1;

    /** The database of that name, or null. A "name@host[:port]" form is read as "name". */
    public synchronized StoredDatabase get(String name) {
        return databases.get(plainName(name));
    }

    public synchronized List<StoredDatabase> all() {
        return new ArrayList<StoredDatabase>(databases.values());
    }

    /** Makes a new database; null when the name is taken. */
    synchronized StoredDatabase make(String name) {
        String n = plainName(name);
        if (databases.containsKey(n)) {
            return null;
        }
        StoredDatabase db = new StoredDatabase(n, nextDbid++);
        databases.put(n, db);
        return db;
    }

    synchronized StoredDatabase remove(String name) {
        return databases.remove(plainName(name));
    }

    static String plainName(String name) {
        if (name == null) {
            return "";
        }
        int at = name.indexOf('@');
        return at < 0 ? name : name.substring(0, at);
    }
}
