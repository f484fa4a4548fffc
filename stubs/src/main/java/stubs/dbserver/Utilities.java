// Stand-in for the database server: in-memory, for tests and local runs only.
// Runs the utility command strings that com.bralevo.odbms.admin.operation.* build.
package stubs.dbserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Executes one utility command against the registry. */
final class Utilities {

    // Error codes of com.bralevo.odbms.DatastoreErrorCodes used here.
    static final int UT_DB_NOT_FOUND = 7001;
    static final int UT_DB_ALREADY_STARTED = 7008;
    static final int UT_UNKNOWN_UTILITY = 7010;
    static final int UT_DB_EXISTS = 7011;
    static final int UT_INVALID_PARAMETER = 7012;
    static final int UT_ER_VOLUME_EXISTS = 7039;
    static final int UT_ER_UNAUTHORIZED_ACCESS = 7044;
    static final int UT_ER_DB_INUSE = 7045;
    static final int UT_ER_USER_NOTFOUND = 7047;
    static final int UT_ER_USER_FOUND = 7048;
    static final int UT_ER_USER_IS_DBA = 7049;
    static final int UT_DB_IS_UNSTARTABLE = 7092;
    static final int UT_ER_DBDIR_EXISTS = 7096;
    static final int TARGET_DB_NOT_CREATED = 7122;
    static final int UT_NO_REPLICA_ENTRY = 7220;
    static final int UT_IS_ALREADY_A_REPLICA_DB = 7221;
    static final int UT_OBJECT_NOT_IN_DB1 = 7224;
    static final int UT_OBJECT_NOT_IN_DB2 = 7225;
    static final int UT_OBJECT_VALUES_DIFFERENT = 7226;
    static final int UT_DBA_PRIVILEGE = 7245;
    static final int OM_DB_NOT_STARTED = 4082;

    /** A failed command: the error code and a line of detail for the error stack. */
    static final class Failure extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        Failure(int code, String detail) {
            super(detail);
            this.code = code;
        }
    }

    /** Parsed options of one command. */
    private static final class Options {
        final Set<String> flags = new HashSet<String>();
        final Map<String, String> values = new HashMap<String, String>();
        final List<String> classes = new ArrayList<String>();
        final List<String> positional = new ArrayList<String>();

        boolean has(String flag) {
            return flags.contains(flag);
        }

        String value(String opt, String dflt) {
            String v = values.get(opt);
            return v == null ? dflt : v;
        }
    }

    private final Registry registry;

    Utilities(Registry registry) {
        this.registry = registry;
    }

    /** Runs {@code command} on database {@code dbName}; throws Failure on an error. */
    void run(String dbName, String command) throws Failure {
        String[] toks = command.trim().length() == 0 ? new String[0] : command.split(" ", -1);
        if (toks.length == 0) {
            throw new Failure(UT_UNKNOWN_UTILITY, "empty command");
        }
        String cmd = toks[0];
        String[] rest = Arrays.copyOfRange(toks, 1, toks.length);
        if (cmd.equals("makedb")) {
            makedb(dbName, parse(rest, "-g -p", "-owner -password", false));
        } else if (cmd.equals("createdb")) {
            createdb(dbName, parse(rest, "-i -il", "-username -password", false));
        } else if (cmd.equals("removedb")) {
            removedb(dbName, parse(rest, "-rmdir -f", "-username -password", false));
        } else if (cmd.equals("startdb")) {
            startdb(dbName, parse(rest, "", "-username -password", false));
        } else if (cmd.equals("stopdb")) {
            stopdb(dbName, parse(rest, "-f -s -st", "-username -password", false));
        } else if (cmd.equals("addvol")) {
            addvol(dbName, parse(rest, "-i", "-n -p -s -e -username -password", false));
        } else if (cmd.equals("dbuser")) {
            dbuser(dbName, parse(rest, "-add -delete -chpasswd -P",
                    "-n -passwd -opasswd -m -role -username -password", false));
        } else if (cmd.equals("dbinfo")) {
            dbinfo(dbName, parse(rest, "-m -0 -1 -d -r", "-username -password", false));
        } else if (cmd.equals("vcopydb") || cmd.equals("createreplica")) {
            copy(dbName, parse(rest, "-i -optimize -nolock -nocreate -nocopy",
                    "-threads -batchsize -username -password", true), cmd.equals("createreplica"));
        } else if (cmd.equals("removereplica")) {
            removereplica(dbName, parse(rest, "-rmdir -f -noremove", "-username -password", false));
        } else if (cmd.equals("comparedbsadvanced")) {
            compare(dbName, parse(rest, "-value -fullcompare -advanced", "-username -password", true));
        } else if (cmd.equals("ftstool")) {
            ftstool(dbName, parse(rest, "-enable -disable -forcedisable -stopsync",
                    "-p -username -password", false));
        } else if (cmd.equals("reorgDB")) {
            Options o = parse(rest, "", "-username -password", false);
            authorize(existing(dbName), o);
        } else {
            throw new Failure(UT_UNKNOWN_UTILITY, "unknown utility " + cmd);
        }
    }

    // ---- commands ----

    private void makedb(String dbName, Options o) throws Failure {
        if (Registry.plainName(dbName).length() == 0) {
            throw new Failure(UT_INVALID_PARAMETER, "no database name");
        }
        StoredDatabase db = registry.make(dbName);
        if (db == null) {
            throw new Failure(UT_ER_DBDIR_EXISTS, "database " + dbName + " already exists");
        }
        db.type = o.has("-p") ? "personal" : "group";
        db.owner = o.value("-owner", System.getProperty("user.name"));
        db.users.put(db.owner, new StoredDatabase.User(o.value("-password", ""), true, false));
    }

    private void createdb(String dbName, Options o) throws Failure {
        StoredDatabase db = existing(dbName);
        authorize(db, o);
        synchronized (db) {
            if (db.created && !o.has("-i")) {
                throw new Failure(UT_DB_EXISTS, "database " + db.name + " is already created");
            }
            db.created = true;
            db.started = !"unstartable".equals(db.mode);
        }
        if (o.has("-i")) {
            db.clearStore();
        }
    }

    private void removedb(String dbName, Options o) throws Failure {
        StoredDatabase db = existing(dbName);
        authorize(db, o);
        endSessions(db, o.has("-f"));
        registry.remove(db.name);
        unlinkReplica(db);
    }

    private void startdb(String dbName, Options o) throws Failure {
        StoredDatabase db = created(dbName);
        authorize(db, o);
        synchronized (db) {
            if ("unstartable".equals(db.mode)) {
                throw new Failure(UT_DB_IS_UNSTARTABLE, "database " + db.name + " is unstartable");
            }
            if (db.started) {
                throw new Failure(UT_DB_ALREADY_STARTED, "database " + db.name + " is already started");
            }
            db.started = true;
        }
    }

    private void stopdb(String dbName, Options o) throws Failure {
        StoredDatabase db = created(dbName);
        authorize(db, o);
        synchronized (db) {
            if (!db.started) {
                throw new Failure(OM_DB_NOT_STARTED, "database " + db.name + " is not started");
            }
            db.started = false;
        }
        if (o.has("-f")) {
            endSessions(db, true);
        }
    }

    private void addvol(String dbName, Options o) throws Failure {
        StoredDatabase db = existing(dbName);
        authorize(db, o);
        String vol = o.value("-n", "");
        if (vol.length() == 0) {
            throw new Failure(UT_INVALID_PARAMETER, "no volume name");
        }
        synchronized (db) {
            for (int i = 0; i < db.volumes.size(); i++) {
                if (db.volumes.get(i).startsWith(vol + " ")) {
                    throw new Failure(UT_ER_VOLUME_EXISTS, "volume " + vol + " exists");
                }
            }
            db.volumes.add(vol + " " + o.value("-p", vol) + " " + o.value("-s", "") + " "
                    + o.value("-e", "") + (o.has("-i") ? " init" : ""));
        }
    }

    private void dbuser(String dbName, Options o) throws Failure {
        StoredDatabase db = existing(dbName);
        authorize(db, o);
        String user = o.value("-n", "");
        synchronized (db) {
            if (o.has("-P")) {
                if (o.has("-add")) {
                    db.publicAccess = o.value("-m", "rw");
                } else if (o.has("-delete")) {
                    db.publicAccess = null;
                } else {
                    throw new Failure(UT_INVALID_PARAMETER, "-P needs -add or -delete");
                }
                return;
            }
            if (user.length() == 0) {
                throw new Failure(UT_INVALID_PARAMETER, "no user name");
            }
            StoredDatabase.User u = db.users.get(user);
            if (o.has("-add")) {
                if (u != null) {
                    throw new Failure(UT_ER_USER_FOUND, "user " + user + " exists");
                }
                String mode = o.value("-m", "rw");
                if (!mode.equals("r") && !mode.equals("rw")) {
                    throw new Failure(UT_INVALID_PARAMETER, "mode " + mode);
                }
                db.users.put(user, new StoredDatabase.User(o.value("-passwd", ""),
                        "DBA".equals(o.value("-role", "NORMAL")), mode.equals("r")));
            } else if (o.has("-delete")) {
                if (u == null) {
                    throw new Failure(UT_ER_USER_NOTFOUND, "no user " + user);
                }
                if (user.equals(db.owner)) {
                    throw new Failure(UT_ER_USER_IS_DBA, "user " + user + " owns the database");
                }
                db.users.remove(user);
            } else if (o.has("-chpasswd")) {
                if (u == null) {
                    throw new Failure(UT_ER_USER_NOTFOUND, "no user " + user);
                }
                if (!u.password.equals(o.value("-opasswd", ""))) {
                    throw new Failure(UT_ER_UNAUTHORIZED_ACCESS, "old password does not match");
                }
                u.password = o.value("-passwd", "");
            } else {
                throw new Failure(UT_INVALID_PARAMETER, "dbuser needs -add, -delete or -chpasswd");
            }
        }
    }

    private void dbinfo(String dbName, Options o) throws Failure {
        StoredDatabase db = existing(dbName);
        authorize(db, o);
        String mode;
        if (o.has("-m")) {
            mode = "multiuser";
        } else if (o.has("-0")) {
            mode = "unstartable";
        } else if (o.has("-1")) {
            mode = "dbaonly-single";
        } else if (o.has("-d")) {
            mode = "dbaonly-multi";
        } else if (o.has("-r")) {
            mode = "readonly";
        } else {
            throw new Failure(UT_INVALID_PARAMETER, "dbinfo needs a mode");
        }
        synchronized (db) {
            db.mode = mode;
        }
    }

    /** vcopydb and createreplica: the RPC's database is the target, the last word the source. */
    private void copy(String dbName, Options o, boolean replica) throws Failure {
        if (o.positional.size() != 1) {
            throw new Failure(UT_INVALID_PARAMETER, "no source database");
        }
        StoredDatabase src = existing(o.positional.get(0));
        authorize(src, o);
        if (replica && (src.replica != null || src.replicaOf != null)) {
            throw new Failure(UT_IS_ALREADY_A_REPLICA_DB, "database " + src.name + " is already in a replica pair");
        }
        StoredDatabase target = registry.get(dbName);
        if (target == null && o.has("-nocreate")) {
            throw new Failure(TARGET_DB_NOT_CREATED, "database " + dbName + " is not created");
        }
        if (target != null && replica && !o.has("-nocreate")) {
            throw new Failure(UT_ER_DBDIR_EXISTS, "database " + dbName + " already exists");
        }
        if (target == src) {
            throw new Failure(UT_INVALID_PARAMETER, "source and target are the same database");
        }
        if (target == null) {
            target = registry.make(dbName);
            if (target == null) {
                throw new Failure(UT_ER_DBDIR_EXISTS, "database " + dbName + " already exists");
            }
            synchronized (src) {
                target.type = src.type;
                target.owner = src.owner;
                for (Map.Entry<String, StoredDatabase.User> e : src.users.entrySet()) {
                    StoredDatabase.User u = e.getValue();
                    target.users.put(e.getKey(), new StoredDatabase.User(u.password, u.dba, u.readOnly));
                }
                target.publicAccess = src.publicAccess;
            }
            target.created = true;
            target.started = true;
        }
        if (!(replica && o.has("-nocopy"))) {
            target.copyFrom(src);
        }
        if (replica) {
            src.replica = target.name;
            target.replicaOf = src.name;
            src.replicationEnabled = true;
            target.replicationEnabled = true;
        }
    }

    private void removereplica(String dbName, Options o) throws Failure {
        StoredDatabase db = existing(dbName);
        authorize(db, o);
        if (db.replicaOf == null && db.replica == null) {
            throw new Failure(UT_NO_REPLICA_ENTRY, "database " + db.name + " has no replica entry");
        }
        if (!o.has("-noremove")) {
            endSessions(db, o.has("-f"));
            registry.remove(db.name);
        }
        unlinkReplica(db);
    }

    /** comparedbsadvanced: compares the RPC's database with the one named last. */
    private void compare(String dbName, Options o) throws Failure {
        if (o.positional.size() != 1) {
            throw new Failure(UT_INVALID_PARAMETER, "no database to compare with");
        }
        StoredDatabase db1 = existing(o.positional.get(0));
        StoredDatabase db2 = existing(dbName);
        authorize(db2, o);
        Map<Long, StoredObject> one = index(db1, o.classes);
        Map<Long, StoredObject> two = index(db2, o.classes);
        for (Long loid : one.keySet()) {
            StoredObject b = two.get(loid);
            if (b == null) {
                throw new Failure(UT_OBJECT_NOT_IN_DB2, "object " + loid + " is not in " + db2.name);
            }
            if (o.has("-value") && !one.get(loid).sameAs(b)) {
                throw new Failure(UT_OBJECT_VALUES_DIFFERENT, "object " + loid + " differs");
            }
        }
        for (Long loid : two.keySet()) {
            if (!one.containsKey(loid)) {
                throw new Failure(UT_OBJECT_NOT_IN_DB1, "object " + loid + " is not in " + db1.name);
            }
        }
        if (!db1.classTable().equals(db2.classTable())) {
            throw new Failure(UT_OBJECT_VALUES_DIFFERENT, "the class tables differ");
        }
    }

    private void ftstool(String dbName, Options o) throws Failure {
        StoredDatabase db = existing(dbName);
        authorize(db, o);
        synchronized (db) {
            if (o.has("-enable")) {
                db.replicationEnabled = true;
            } else if (o.has("-disable") || o.has("-forcedisable")) {
                db.replicationEnabled = false;
            } else if (o.has("-stopsync")) {
                db.replicationSync = false;
            } else if (o.values.containsKey("-p")) {
                db.replicationPolling = "0".equals(o.values.get("-p"));
            } else {
                throw new Failure(UT_INVALID_PARAMETER, "ftstool needs an operation");
            }
        }
    }

    // ---- helpers ----

    private Map<Long, StoredObject> index(StoredDatabase db, List<String> classes) {
        Map<Long, StoredObject> out = new HashMap<Long, StoredObject>();
        QueryLayout schema = new QueryLayout(db, null);
        List<StoredObject> all = db.committedObjects();
        for (int i = 0; i < all.size(); i++) {
            StoredObject so = all.get(i);
            if (classes.isEmpty() || schema.cls(so.clsLoid) != null && classes.contains(schema.cls(so.clsLoid).name)) {
                out.put(Long.valueOf(so.loid), so);
            }
        }
        return out;
    }

    private void unlinkReplica(StoredDatabase db) {
        StoredDatabase other = db.replicaOf != null ? registry.get(db.replicaOf)
                : db.replica != null ? registry.get(db.replica) : null;
        if (other != null) {
            other.replica = null;
            other.replicaOf = null;
        }
        db.replica = null;
        db.replicaOf = null;
    }

    private void endSessions(StoredDatabase db, boolean force) throws Failure {
        List<Session> open;
        synchronized (db) {
            open = new ArrayList<Session>(db.sessions);
        }
        if (!open.isEmpty() && !force) {
            throw new Failure(UT_ER_DB_INUSE, "database " + db.name + " has " + open.size() + " open sessions");
        }
        for (int i = 0; i < open.size(); i++) {
            open.get(i).end();
        }
    }

    private StoredDatabase existing(String dbName) throws Failure {
        StoredDatabase db = registry.get(dbName);
        if (db == null) {
            throw new Failure(UT_DB_NOT_FOUND, "database " + dbName + " does not exist");
        }
        return db;
    }

    private StoredDatabase created(String dbName) throws Failure {
        StoredDatabase db = existing(dbName);
        if (!db.created) {
            throw new Failure(UT_DB_NOT_FOUND, "database " + dbName + " is made but not created");
        }
        return db;
    }

    /** The -username/-password pair must name a DBA of the database. */
    private static void authorize(StoredDatabase db, Options o) throws Failure {
        String user = o.value("-username", "");
        String password = o.value("-password", "");
        StoredDatabase.User u;
        synchronized (db) {
            u = db.users.get(user);
        }
        if (u == null || !u.accepts(password)) {
            throw new Failure(UT_ER_UNAUTHORIZED_ACCESS, "user " + user + " may not run utilities on " + db.name);
        }
        if (!u.dba) {
            throw new Failure(UT_DBA_PRIVILEGE, "user " + user + " is not a DBA of " + db.name);
        }
    }

    /**
     * Splits the words after the command. Flags stand alone, valued options take the next word
     * (which may be empty, or the two characters "" for an empty value), "-classes" takes words up
     * to the next option, and other words are positional when {@code positional} allows them.
     */
    private static Options parse(String[] toks, String flags, String valued, boolean positional)
            throws Failure {
        Set<String> f = new HashSet<String>(Arrays.asList(flags.split(" ")));
        Set<String> v = new HashSet<String>(Arrays.asList(valued.split(" ")));
        Options o = new Options();
        for (int i = 0; i < toks.length; i++) {
            String t = toks[i];
            if (t.length() == 0) {
                continue;
            }
            if (f.contains(t)) {
                o.flags.add(t);
            } else if (v.contains(t)) {
                String val = i + 1 < toks.length ? toks[++i] : "";
                o.values.put(t, "\"\"".equals(val) ? "" : val);
            } else if (t.equals("-classes") && positional) {
                while (i + 1 < toks.length && !toks[i + 1].startsWith("-")) {
                    o.classes.add(toks[++i]);
                }
            } else if (positional && !t.startsWith("-")) {
                o.positional.add(t);
            } else {
                throw new Failure(UT_INVALID_PARAMETER, "invalid parameter " + t);
            }
        }
        return o;
    }
}
