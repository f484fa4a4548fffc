// Stand-in for the database server: in-memory, for tests and local runs only.
// A database session, written from what the RPC classes in com.bralevo.odbms.net send and parse.
package stubs.dbserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One client connection on a session port: CONNECT first, then RPCs until DISCON or close. */
public final class Session implements Runnable {

    // error codes of com.bralevo.odbms.DatastoreErrorCodes
    static final int SM_LOCK_TIMEDOUT = 2903;
    static final int NET_NOT_IN_USERLIST = 3031;
    static final int OM_DB_NOT_STARTED = 4082;
    /** The code the client reads as "object not found" on OBJ_RD and OBJ_DELETE. */
    static final int OBJECT_NOT_FOUND = 1030;
    static final int SCH_CLASS_DEFINED = 6001;
    static final int SCH_CLASS_UNDEFINED = 6002;
    static final int SCH_NO_SUCH_INDEX = 6021;
    static final int SCH_INDEX_CONFLICT = 6073;
    static final int ACT_NOT_IMPLEMENTED = 6408;
    static final int UT_SS_LOGIN_ERROR = 7081;
    static final int UT_DBA_PRIVILEGE = 7245;

    /** Seconds a conflicting lock request waits when the database sets no lock_wait_timeout. */
    static final int DEFAULT_LOCK_WAIT_TIMEOUT = 3;
    static final short WLOCK = 1;

    static final int PROTOCOL_VERSION = 0x323;
    static final int LAYOUT_VERSION = 801;

    private static int nextConnectionId = 1;

    private final Server server;
    private final Socket socket;
    private final String dbName;
    private InputStream in;
    private OutputStream out;
    private StoredDatabase db;
    private final Transaction tx = new Transaction();
    /** Locks this session holds: LOID to lock mode. Guarded by the database's monitor. */
    private final Map<Long, Short> locks = new LinkedHashMap<Long, Short>();
    private final int connectionId;
    private String user = "";
    private String sessionName = "";
    private String clientHost = "";
    private int clientPid;
    private boolean readOnly;
    private volatile boolean ended;

    Session(Server server, Socket socket, String dbName) {
        this.server = server;
        this.socket = socket;
        this.dbName = dbName;
        synchronized (Session.class) {
            connectionId = nextConnectionId++;
        }
    }

    /** The database this session is connected to (null before CONNECT succeeds). */
    public StoredDatabase getDatabase() {
        return db;
    }

    /** This session's transaction (its writes are visible to itself only). */
    public Transaction getTransaction() {
        return tx;
    }

    /** Ends the session: drops its transaction and closes its socket. */
    void end() {
        ended = true;
        try {
            socket.close();
        } catch (IOException e) {
            // closing anyway
        }
    }

    public void run() {
        try {
            in = socket.getInputStream();
            out = socket.getOutputStream();
            while (!ended) {
                byte[] frame;
                try {
                    frame = Wire.read(in, Wire.SESSION_FRAME);
                } catch (IOException e) {
                    break;
                }
                Wire.Frame f = new Wire.Frame(frame);
                byte[] reply = dispatch(f);
                if (reply != null) {
                    out.write(reply);
                    out.flush();
                }
                if (f.function == 2 && f.type != 4) {
                    break;
                }
            }
        } catch (IOException e) {
            // the client went away: the session ends
        } catch (RuntimeException e) {
            server.log("session error: " + e);
        } finally {
            close();
        }
    }

    private void close() {
        ended = true;
        if (db != null) {
            synchronized (db) {
                db.sessions.remove(this);
            }
            releaseLocks();
        }
        synchronized (this) {
            tx.clear();
            tx.active = false;
        }
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
        QueryEngine.sessionEnded(this);
        server.sessionClosed(this);
    }

    private byte[] dispatch(Wire.Frame f) throws IOException {
        if (f.type == 4) {
            if (f.function == 83) {
                return read(f);
            }
            if (f.function == 85) {
                return lock(f);
            }
            return error(f.function, ACT_NOT_IMPLEMENTED, "type 4 function " + f.function);
        }
        if (f.function != 1 && db == null) {
            if (f.function == 2) {
                return Wire.reply(2, 0, null, null, 0L, null);
            }
            return error(f.function, NET_NOT_IN_USERLIST, "not connected");
        }
        switch (f.function) {
            case 1:
                return connect(f);
            case 2:
                return Wire.reply(2, 0, null, null, 0L, null);
            case 6:
                return deleteObject(f);
            case 9: // TR_COMMIT1: prepare
                tx.prepared = true;
                return Wire.reply(9, 0, null, null, 0L, null);
            case 11:
                return commitLog(f);
            case 14: // TR_GETINFO: participants of a pending transaction (none pend here)
                return Wire.reply(14, 0, null, null, 0L, null);
            case 15: // TR_INFO: pending transactions (none)
                return Wire.reply(15, 0, null, null, 0L, null);
            case 16: // TR_PARTCNT
                return Wire.reply(16, 0, new int[] {0}, null, 0L, null);
            case 20: // TR_COUNT: in-doubt transactions (the stand-in has none)
                return Wire.reply(20, 0, new int[] {0}, null, 0L, null);
            case 30:
                return Wire.reply(30, 0, null, null, db.reserveLoids(f.intAt(0)), null);
            case 31:
                return Wire.reply(31, 0, null, null, db.classLoid(Wire.string(f.var())), null);
            case 32:
                return insertClass(f);
            case 33:
                return deleteClass(f);
            case 34:
            case 35:
                return fieldIndex(f);
            case 68:
                return groupWrite(f);
            case 86:
            case 87:
                return begin(f);
            case 88:
            case 89: // TR_COMMIT, TR_DONELOG (the writes are already applied at TR_COMMIT)
                if (f.function == 88) {
                    commit();
                }
                return Wire.reply(f.function, 0, null, null, 0L, null);
            case 90:
                rollback();
                return Wire.reply(90, 0, null, null, 0L, null);
            case 109: // TR_DONE_RECOVERY
                return Wire.reply(109, 0, null, null, 0L, null);
            case 111: // TR_GETCOORD: no other coordinators
                return Wire.reply(111, 0, new int[] {0}, null, 0L, null);
            case 117:
                return utGeneric(f);
            case 138:
                return groupRead(f);
            case 0xa3: // GET_DBSTATUS
                return Wire.reply(0xa3, 0, null, null, 0L, null);
            case 183:
                sessionName = Wire.string(f.var());
                return Wire.reply(183, 0, null, null, 0L, null);
            case QueryEngine.QRY_EXECUTE:
            case QueryEngine.QRY_FETCH:
            case QueryEngine.QRY_CLOSE:
                return QueryEngine.handle(this, db, tx, f, f.function == QueryEngine.QRY_EXECUTE ? Wire.read(in, f.numV) : null);
            default:
                return error(f.function, ACT_NOT_IMPLEMENTED, "function " + f.function);
        }
    }

    // ---- connect ----

    private byte[] connect(Wire.Frame f) {
        StoredDatabase d = server.getRegistry().get(dbName);
        if (d == null) {
            return error(1, Utilities.UT_DB_NOT_FOUND, "database " + dbName + " does not exist");
        }
        ByteBuffer v = f.var();
        String u = Wire.string(v);
        v.getInt();
        int addrLen = socket.getInetAddress().getAddress().length;
        v.position(v.position() + 2 * addrLen + 4 + 16);
        String session = Wire.string(v);
        String host = Wire.string(v);
        Wire.string(v);
        Wire.string(v);
        Wire.string(v);
        String password = Wire.string(v);
        boolean ro;
        synchronized (d) {
            if (!d.created || !d.started) {
                return error(1, OM_DB_NOT_STARTED, "database " + d.name + " is not started");
            }
            StoredDatabase.User known = d.users.get(u);
            if (known != null) {
                if (!known.accepts(password)) {
                    return error(1, UT_SS_LOGIN_ERROR, "wrong password for user " + u);
                }
                ro = known.readOnly;
            } else if (d.publicAccess != null && u.length() > 0) {
                ro = "r".equals(d.publicAccess);
            } else {
                return error(1, NET_NOT_IN_USERLIST, "user " + u + " may not use " + d.name);
            }
            if (d.mode.startsWith("dbaonly") && (known == null || !known.dba)) {
                return error(1, UT_DBA_PRIVILEGE, "database " + d.name + " is in DBA-only mode");
            }
            d.sessions.add(this);
        }
        db = d;
        user = u;
        sessionName = session;
        clientHost = host;
        clientPid = f.intAt(2);
        readOnly = ro;
        int access = 1 | (ro ? 0 : 2);
        int batch = f.intAt(4);
        byte[] var = null;
        if (batch > 0) {
            long first = d.reserveLoids(batch);
            tx.id = first;
            var = ByteBuffer.allocate(8).putLong(first).array();
        }
        int[] ints = {access, "personal".equals(d.type) ? 2 : 1, 0, 0, 0, PROTOCOL_VERSION,
            LAYOUT_VERSION, d.getSchemaVersion()};
        server.log("session " + connectionId + ": " + u + " connected to " + d.name);
        return Wire.reply(1, 0, ints, new short[] {(short) d.dbid}, 0L, var);
    }

    // ---- schema ----

    private byte[] insertClass(Wire.Frame f) {
        String name = Wire.string(f.var());
        long have = db.classLoid(name);
        if (have != 0 && have != f.loid) {
            return error(32, SCH_CLASS_DEFINED, "class " + name + " is defined");
        }
        db.insertClass(name, f.loid);
        return Wire.reply(32, 0, null, null, 0L, null);
    }

    private byte[] deleteClass(Wire.Frame f) {
        String name = Wire.string(f.var());
        if (!db.deleteClass(name)) {
            return error(33, SCH_CLASS_UNDEFINED, "class " + name + " is not defined");
        }
        return Wire.reply(33, 0, null, null, 0L, null);
    }

    /** SCH_CRTIDX (34) and SCH_REMIDX (35): an index on one field, without a name. */
    private byte[] fieldIndex(Wire.Frame f) {
        StoredDatabase.Index x = new StoredDatabase.Index();
        x.classLoid = f.loid;
        x.mask = f.intAt(0);
        x.fieldNames.add(Wire.string(f.var()));
        x.fieldLoids.add(Long.valueOf(0));
        int err = f.function == 34 ? addIndex(x) : removeIndex(x);
        return err == 0 ? Wire.reply(f.function, 0, null, null, 0L, null)
                : error(f.function, err, "index on " + x.fieldNames.get(0));
    }

    private int addIndex(StoredDatabase.Index x) {
        synchronized (db) {
            if (findIndex(x) != null) {
                return SCH_INDEX_CONFLICT;
            }
            db.indexes.add(x);
        }
        return 0;
    }

    private int removeIndex(StoredDatabase.Index x) {
        synchronized (db) {
            StoredDatabase.Index have = findIndex(x);
            if (have == null) {
                return SCH_NO_SUCH_INDEX;
            }
            db.indexes.remove(have);
        }
        return 0;
    }

    /** An index with the same name, or on the same class and fields. Caller holds the db lock. */
    private StoredDatabase.Index findIndex(StoredDatabase.Index x) {
        for (int i = 0; i < db.indexes.size(); i++) {
            StoredDatabase.Index y = db.indexes.get(i);
            if (x.name != null && x.name.equals(y.name)) {
                return y;
            }
            if (x.name == null && y.classLoid == x.classLoid && y.fieldNames.equals(x.fieldNames)) {
                return y;
            }
        }
        return null;
    }

    // ---- transactions ----

    private byte[] begin(Wire.Frame f) {
        ByteBuffer v = f.var();
        v.getLong();
        String name = Wire.string(v);
        synchronized (this) {
            tx.clear();
            tx.active = true;
            tx.id = f.loid;
            tx.name = name;
        }
        return Wire.reply(f.function, 0, new int[] {db.getSchemaVersion()}, new short[] {0}, 0L, null);
    }

    private byte[] commitLog(Wire.Frame f) throws IOException {
        int n = f.intAt(0);
        byte[] names = Wire.read(in, Math.max(f.numV, 0));
        String[] parts = new String[n];
        for (int i = 0; i < n && (i + 1) * 256 <= names.length; i++) {
            ByteBuffer b = ByteBuffer.wrap(names, i * 256, 256);
            parts[i] = Wire.string(b);
        }
        tx.participants = parts;
        return Wire.reply(11, 0, null, null, 0L, null);
    }

    private void commit() {
        synchronized (this) {
            db.apply(tx);
            tx.clear();
            tx.active = false;
        }
        releaseLocks();
    }

    private void rollback() {
        synchronized (this) {
            tx.clear();
            tx.active = false;
        }
        releaseLocks();
    }

    /** Drops this session's locks and wakes the lock requests that wait on them. */
    private void releaseLocks() {
        synchronized (db) {
            locks.clear();
            db.notifyAll();
        }
    }

    private void holdLock(long loid, short mode) {
        synchronized (db) {
            if (mode > 0) {
                locks.put(Long.valueOf(loid), Short.valueOf(mode));
            }
        }
    }

    /**
     * Takes the locks once no other session holds a conflicting one (a write lock conflicts with
     * any lock, read locks go together). With {@code wait} it waits for the holders' commit or
     * rollback, up to the database's lock_wait_timeout in seconds; false when it gives up.
     */
    private boolean acquire(long[] loids, short[] modes, boolean wait) {
        synchronized (db) {
            long deadline = 0;
            while (conflict(loids, modes)) {
                if (deadline == 0) {
                    String t = db.parameters.get("lock_wait_timeout");
                    deadline = System.currentTimeMillis()
                            + 1000L * (t == null ? DEFAULT_LOCK_WAIT_TIMEOUT : Integer.parseInt(t.trim()));
                }
                long left = deadline - System.currentTimeMillis();
                if (!wait || left <= 0) {
                    return false;
                }
                try {
                    db.wait(left);
                } catch (InterruptedException e) {
                    return false;
                }
            }
            for (int i = 0; i < loids.length; i++) {
                holdLock(loids[i], modes[i]);
            }
            return true;
        }
    }

    /** True when another session holds a lock that one of the requested locks conflicts with. */
    private boolean conflict(long[] loids, short[] modes) {
        for (int i = 0; i < db.sessions.size(); i++) {
            Session other = db.sessions.get(i);
            for (int j = 0; j < loids.length && other != this; j++) {
                Short held = other.locks.get(Long.valueOf(loids[j]));
                if (held != null && modes[j] > 0 && (held.shortValue() == WLOCK || modes[j] == WLOCK)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static byte[] lockTimedOut(int function, long loid) {
        return concat(Wire.type4(function, SM_LOCK_TIMEDOUT, false, 0, null),
                Wire.errorStack(SM_LOCK_TIMEDOUT, "lock on object " + loid + " timed out"));
    }

    // ---- objects ----

    /** OBJ_RD (83, type 4): one object, its meta info and body in the frame or streamed after it. */
    private byte[] read(Wire.Frame f) {
        short lock = f.buf.getShort(18);
        long loid = f.buf.getLong(32);
        StoredObject o = db == null ? null : db.visible(loid, tx);
        ByteBuffer b = ByteBuffer.allocate(52);
        if (o == null) {
            return concat(Wire.type4(83, OBJECT_NOT_FOUND, false, 0, null),
                    Wire.errorStack(OBJECT_NOT_FOUND, "object " + loid + " not found"));
        }
        if (!acquire(new long[] {loid}, new short[] {lock}, (f.buf.getInt(20) & 1) != 0)) {
            return lockTimedOut(83, loid);
        }
        b.putInt(o.body.length);
        b.put((byte) 0);
        b.put((byte) (o.schema ? 1 : 0));
        b.putShort(lock);
        b.putInt(0);
        b.put(o.stsOm);
        b.put(o.stsSm);
        b.putShort(o.ndx);
        b.putInt(o.body.length);
        b.putLong(o.loid);
        b.putInt(o.clsId);
        b.putLong(o.clsLoid);
        b.putLong(o.parLoid);
        b.putInt(0);
        boolean streaming = 12 + 52 + o.body.length > Wire.SESSION_FRAME;
        if (streaming) {
            return concat(Wire.type4(83, 0, true, 1, b.array()), o.body);
        }
        return Wire.type4(83, 0, false, 1, concat(b.array(), o.body));
    }

    /** OBJ_LOCK and OBJ_GLOCK (85, type 4): 20-byte records {loid, class loid, lock, options}. */
    private byte[] lock(Wire.Frame f) throws IOException {
        int n = f.ints[0];
        byte[] recs;
        if (f.streaming) {
            recs = Wire.read(in, n * 20);
        } else {
            recs = new byte[n * 20];
            System.arraycopy(f.buf.array(), 12, recs, 0, n * 20);
        }
        ByteBuffer b = ByteBuffer.wrap(recs);
        long[] loids = new long[n];
        short[] modes = new short[n];
        for (int i = 0; i < n; i++) {
            loids[i] = b.getLong(i * 20);
            modes[i] = b.getShort(i * 20 + 16);
        }
        if (!acquire(loids, modes, n == 0 || (b.getShort(18) & 1) != 0)) {
            return lockTimedOut(85, loids[0]);
        }
        if (f.streaming) {
            return concat(Wire.type4(85, 0, true, n, null), recs);
        }
        return Wire.type4(85, 0, false, n, recs);
    }

    /** OBJ_DELETE (6): the header LOID names the object. */
    private byte[] deleteObject(Wire.Frame f) {
        synchronized (this) {
            if (db.visible(f.loid, tx) == null) {
                return error(6, OBJECT_NOT_FOUND, "object " + f.loid + " not found");
            }
            tx.delete(f.loid);
            holdLock(f.loid, (short) 1);
        }
        return Wire.reply(6, 0, null, null, 0L, null);
    }

    /**
     * OBJ_GWRITE (68): chunks of 40-byte records, each followed by its padded body or a 4-byte
     * timestamp. The reply has no frame: {n, 0, error, 0} then n longs: failed, 0, not found, 0.
     */
    private byte[] groupWrite(Wire.Frame f) throws IOException {
        int options = f.intAt(2);
        boolean checkOnly = (options & 0x200) != 0;
        boolean deleteOp = (options & 0x1000) != 0;
        boolean compare = (options & 0x800) != 0;
        int remaining = f.intAt(0);
        int chunkSize = f.intAt(1);
        List<Long> failed = new ArrayList<Long>();
        List<Long> notFound = new ArrayList<Long>();
        synchronized (this) {
            QueryLayout schema = new QueryLayout(db, tx);
            while (remaining > 0 && chunkSize > 0) {
                ByteBuffer c = ByteBuffer.wrap(Wire.read(in, chunkSize));
                int count = c.getInt();
                int next = c.getInt();
                c.getInt();
                boolean last = c.get() != 0;
                c.position(16);
                for (int i = 0; i < count; i++) {
                    byte stsOm = c.get();
                    byte stsSm = c.get();
                    short ndx = c.getShort();
                    int len = c.getInt();
                    long loid = c.getLong();
                    int clsId = c.getInt();
                    long clsLoid = c.getLong();
                    long parLoid = c.getLong();
                    int flags = c.get();
                    int pad = c.get();
                    short lock = c.getShort();
                    byte[] body = new byte[Math.max(len, 0)];
                    c.get(body);
                    c.position(c.position() + pad);
                    Long key = Long.valueOf(loid);
                    StoredObject have = db.visible(loid, tx);
                    boolean tsOnly = checkOnly || (((flags & 8) != 0 || deleteOp) && compare);
                    if (tsOnly) {
                        if (have == null) {
                            notFound.add(key);
                            continue;
                        }
                        Integer ts = schema.timestamp(have);
                        if (ts != null && ts.intValue() != ByteBuffer.wrap(body).getInt(0)) {
                            failed.add(key);
                            continue;
                        }
                    }
                    if (checkOnly) {
                        continue;
                    }
                    if ((flags & 8) != 0 || deleteOp) {
                        if (have == null) {
                            notFound.add(key);
                        } else {
                            tx.delete(loid);
                            holdLock(loid, lock);
                        }
                        continue;
                    }
                    StoredObject o = new StoredObject(loid, stsOm, stsSm, ndx, clsId, clsLoid, parLoid,
                            (flags & 2) != 0, body);
                    if ((flags & 1) == 0 && have == null) {
                        notFound.add(key);
                        continue;
                    }
                    if ((flags & 4) != 0 && have != null) {
                        Integer oldTs = schema.timestamp(have);
                        Integer newTs = schema.timestamp(o);
                        if (oldTs != null && newTs != null && oldTs.intValue() != newTs.intValue() - 1) {
                            failed.add(key);
                            continue;
                        }
                    }
                    tx.put(o);
                    holdLock(loid, lock);
                }
                remaining -= count;
                chunkSize = last ? 0 : next;
            }
        }
        int n = failed.isEmpty() && notFound.isEmpty() ? 0 : failed.size() + notFound.size() + 2;
        ByteBuffer r = ByteBuffer.allocate(16 + n * 8);
        r.putInt(n).putInt(0).putInt(0).putInt(0);
        if (n > 0) {
            for (int i = 0; i < failed.size(); i++) {
                r.putLong(failed.get(i).longValue());
            }
            r.putLong(0);
            for (int i = 0; i < notFound.size(); i++) {
                r.putLong(notFound.get(i).longValue());
            }
            r.putLong(0);
        }
        return r.array();
    }

    /**
     * OBJ_GREAD (138): the reply is a stream of chunks, each {n, size, error, hasSchema} and then
     * 4-aligned records: 36 bytes of meta info, lock, options, then the body (len -1: not found).
     * A chunk body never exceeds the client's buffer size; a body may go on in the next chunk.
     */
    private byte[] groupRead(Wire.Frame f) throws IOException {
        int lock = f.intAt(0) & 0xFFFF;
        int count = f.intAt(1);
        int cap = f.intAt(2) & ~3;
        int inFrame = Math.min(count, 26);
        ByteBuffer loids = ByteBuffer.allocate(count * 8);
        loids.put(f.buf.array(), f.varOffset, inFrame * 8);
        if (count > inFrame) {
            loids.put(Wire.read(in, (count - inFrame) * 8));
        }
        loids.flip();
        long[] wanted = new long[count];
        short[] modes = new short[count];
        for (int i = 0; i < count; i++) {
            wanted[i] = loids.getLong(i * 8);
            modes[i] = db.visible(wanted[i], tx) == null ? 0 : (short) lock;
        }
        if (!acquire(wanted, modes, true)) {
            return concat(ByteBuffer.allocate(16).putInt(0).putInt(16).putInt(SM_LOCK_TIMEDOUT).array(),
                    Wire.errorStack(SM_LOCK_TIMEDOUT, "lock on " + count + " objects timed out"));
        }
        ChunkWriter w = new ChunkWriter(cap);
        for (int i = 0; i < count; i++) {
            long loid = loids.getLong();
            StoredObject o = db.visible(loid, tx);
            w.startRecord();
            ByteBuffer meta = ByteBuffer.allocate(40);
            if (o == null) {
                meta.putInt(0).putInt(-1).putLong(loid);
                w.put(meta.array());
                continue;
            }
            meta.put(o.stsOm).put(o.stsSm).putShort(o.ndx).putInt(o.body.length).putLong(o.loid)
                    .putInt(o.clsId).putLong(o.clsLoid).putLong(o.parLoid).putShort((short) lock)
                    .putShort((short) 0);
            w.put(meta.array());
            w.putBody(o.body);
        }
        return w.finish();
    }

    /** Packs GREAD records into chunks of at most {@code cap} body bytes. */
    private static final class ChunkWriter {
        private final int cap;
        private final ByteArrayOutputStream all = new ByteArrayOutputStream();
        private ByteBuffer chunk;
        private int count;

        ChunkWriter(int cap) {
            this.cap = cap;
            chunk = ByteBuffer.allocate(cap);
        }

        void startRecord() {
            int pad = (4 - chunk.position() % 4) % 4;
            if (chunk.position() + pad + 40 > cap) {
                flush();
            } else {
                chunk.position(chunk.position() + pad);
            }
            count++;
        }

        void put(byte[] meta) {
            chunk.put(meta);
        }

        void putBody(byte[] body) {
            int off = 0;
            while (off < body.length) {
                if (!chunk.hasRemaining()) {
                    flush();
                    count = 1;
                }
                int n = Math.min(chunk.remaining(), body.length - off);
                chunk.put(body, off, n);
                off += n;
            }
        }

        private void flush() {
            ByteBuffer h = ByteBuffer.allocate(16);
            h.putInt(count).putInt(16 + chunk.position()).putInt(0).put((byte) 0);
            all.write(h.array(), 0, 16);
            all.write(chunk.array(), 0, chunk.position());
            chunk = ByteBuffer.allocate(cap);
            count = 0;
        }

        byte[] finish() {
            if (count > 0 || all.size() == 0) {
                flush();
            }
            return all.toByteArray();
        }
    }

    // ---- UT_GENERIC ----

    private byte[] utGeneric(Wire.Frame f) throws IOException {
        int op = f.intAt(0);
        byte[] inline = f.inlineVar();
        byte[] payload = f.numV > inline.length ? concat(inline, Wire.read(in, f.numV - inline.length)) : inline;
        ByteBuffer p = ByteBuffer.wrap(payload);
        switch (op) {
            case 5: // request polling
                return Wire.reply(117, 0, null, null, 0L, null);
            case 6:
                return Wire.reply(117, 0, null, null, 0L, server.activity(db));
            case 22: {
                String name = new String(payload, 4, p.getInt(0));
                int vl = p.getInt(4 + name.getBytes().length);
                String value = new String(payload, 8 + name.getBytes().length, vl);
                synchronized (db) {
                    db.parameters.put(name, value);
                }
                return Wire.reply(117, 0, null, null, 0L, null);
            }
            case 23:
            case 24: {
                StoredDatabase.Index x = readIndex(p);
                int err = op == 23 ? addIndex(x) : removeIndex(x);
                return err == 0 ? Wire.reply(117, 0, null, null, 0L, null)
                        : error(117, err, "index " + (x.name != null ? x.name : x.fieldNames.toString()));
            }
            case 25:
                return Wire.reply(117, 0, null, null, 0L, indexes(p.getLong(0)));
            default:
                return error(117, ACT_NOT_IMPLEMENTED, "UT_GENERIC operation " + op);
        }
    }

    /** Reads an index in the layout of IndexDescriptionImpl.serializeTo. */
    private static StoredDatabase.Index readIndex(ByteBuffer p) {
        StoredDatabase.Index x = new StoredDatabase.Index();
        x.classLoid = p.getLong();
        int nl = p.getInt();
        x.name = nl == 0 ? null : text(p, nl);
        x.mask = p.getInt();
        int fields = p.getInt();
        for (int i = 0; i < fields; i++) {
            x.fieldNames.add(text(p, p.getInt()));
            x.fieldLoids.add(Long.valueOf(p.getLong()));
            p.getInt();
            p.getInt();
        }
        x.indexLoid = p.getLong();
        return x;
    }

    private static String text(ByteBuffer p, int len) {
        byte[] b = new byte[len];
        p.get(b);
        return new String(b);
    }

    /** The indexes of one class (all indexes for LOID 0), as RPC_GET_COMPOUND_INDEX reads them. */
    private byte[] indexes(long classLoid) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        int n = 0;
        synchronized (db) {
            for (int i = 0; i < db.indexes.size(); i++) {
                StoredDatabase.Index x = db.indexes.get(i);
                if (classLoid != 0 && x.classLoid != classLoid) {
                    continue;
                }
                n++;
                ByteBuffer b = ByteBuffer.allocate(1024);
                b.putLong(x.classLoid);
                byte[] nm = x.name == null ? new byte[0] : x.name.getBytes();
                b.putInt(nm.length).put(nm);
                b.putInt(x.mask);
                b.putInt(x.fieldNames.size());
                for (int j = 0; j < x.fieldNames.size(); j++) {
                    byte[] fn = x.fieldNames.get(j).getBytes();
                    b.putInt(fn.length).put(fn).putLong(x.fieldLoids.get(j).longValue()).putInt(0).putInt(0);
                }
                b.putLong(x.indexLoid);
                o.write(b.array(), 0, b.position());
            }
        }
        return concat(ByteBuffer.allocate(4).putInt(n).array(), o.toByteArray());
    }

    // ---- activity info ----

    /** This session's lock records (24 bytes each) for UT_GENERIC op 6. */
    synchronized int lockRecords(ByteArrayOutputStream o) {
        synchronized (db) {
            for (Map.Entry<Long, Short> e : locks.entrySet()) {
                ByteBuffer b = ByteBuffer.allocate(24);
                b.putLong(e.getKey().longValue()).putShort(e.getValue().shortValue());
                b.putShort((short) 0).putLong(tx.id).putInt(0);
                o.write(b.array(), 0, 24);
            }
            return locks.size();
        }
    }

    /** The transaction record (52 bytes) when a transaction is active, else null. */
    synchronized byte[] transactionRecord() {
        if (!tx.active) {
            return null;
        }
        ByteBuffer b = ByteBuffer.allocate(52);
        b.putLong(tx.id);
        Wire.fixed(b, tx.name, 32);
        synchronized (db) {
            b.putInt(tx.prepared ? 1 : 0).putInt(locks.size()).putInt(connectionId);
        }
        return b.array();
    }

    /** The connection record (916 bytes). */
    byte[] connectRecord() {
        ByteBuffer b = ByteBuffer.allocate(916);
        b.putInt(connectionId).putInt(0);
        Wire.fixed(b, "localhost", 256);
        b.putInt(clientPid);
        Wire.fixed(b, clientHost, 256);
        Wire.fixed(b, db.name, 286);
        Wire.fixed(b, user, 32);
        Wire.fixed(b, sessionName, 32);
        b.putShort((short) 0);
        b.putLong(tx.active ? tx.id : 0L);
        b.putInt(PROTOCOL_VERSION);
        b.putInt(ip(socket.getLocalAddress().getAddress()));
        b.putInt(ip(socket.getInetAddress().getAddress()));
        b.putShort((short) socket.getLocalPort());
        b.putShort((short) socket.getPort());
        Wire.fixed(b, " ", 16);
        return b.array();
    }

    private static int ip(byte[] a) {
        return a.length == 4 ? ByteBuffer.wrap(a).getInt() : 0;
    }

    // ---- helpers ----

    private static byte[] error(int function, int code, String detail) {
        return concat(Wire.reply(function, code, new int[] {0, 0, 0}, null, 0L, null),
                Wire.errorStack(code, detail));
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
