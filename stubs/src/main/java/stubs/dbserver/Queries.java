// Stand-in for the database server: in-memory, for tests and local runs only.
package stubs.dbserver;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The single dispatch point for QRY_EXECUTE (174), QRY_FETCH (177) and QRY_CLOSE (178).
 * <p>
 * For now it answers only queries made of a FROM clause alone (the candidate class, with or
 * without subclasses, or a list of candidate LOIDs): the extent queries the client itself runs on
 * the system classes "class" and "attribute" (locateAllClasses, preFetchAttributes). Every query
 * with a WHERE, ORDER BY or projection clause is answered with an error.
 * <p>
 * A query evaluator plugs in at {@link #evaluate}: it gets the compiled query (all of the
 * request's numVBytes, in the layout of com.bralevo.odbms.net.CompiledQuery), and evaluates it
 * over {@code session.getDatabase().extent(classLoid, session.getTransaction())}, decoding bodies
 * with {@link SchemaView}. Result sets are kept per session for QRY_FETCH and QRY_CLOSE.
 */
final class Queries {

    static final int QRY_EXECUTE = 174;
    static final int QRY_FETCH = 177;
    static final int QRY_CLOSE = 178;

    /** ACT_NOT_IMPLEMENTED of DatastoreErrorCodes. */
    static final int NOT_IMPLEMENTED = 6408;
    /** CSR_NOEXIST of DatastoreErrorCodes: no such result set. */
    static final int CSR_NOEXIST = 5501;

    /** Result sets of cursor queries, by session. */
    private static final Map<Session, Map<Integer, long[]>> RESULTS = new HashMap<Session, Map<Integer, long[]>>();
    private static int nextResultId = 1;

    private Queries() {
    }

    /** Answers one query request; {@code stream} holds the compiled query of a QRY_EXECUTE. */
    static byte[] handle(Session session, Wire.Frame request, byte[] stream) {
        try {
            if (request.function == QRY_EXECUTE) {
                long[] loids = evaluate(session, request.intAt(3), ByteBuffer.wrap(stream));
                int max = request.intAt(4);
                if (max > 0 && loids.length > max) {
                    loids = Arrays.copyOf(loids, max);
                }
                int batch = request.intAt(5);
                int resultId = 0;
                if (batch > 0 && loids.length > batch) {
                    synchronized (RESULTS) {
                        resultId = nextResultId++;
                        results(session).put(Integer.valueOf(resultId), loids);
                    }
                    loids = Arrays.copyOf(loids, batch);
                }
                return rows(QRY_EXECUTE, loids, resultId);
            }
            Integer id = Integer.valueOf(request.intAt(0));
            synchronized (RESULTS) {
                long[] all = results(session).get(id);
                if (request.function == QRY_CLOSE) {
                    results(session).remove(id);
                    return Wire.reply(QRY_CLOSE, 0, null, null, 0L, null);
                }
                if (all == null) {
                    throw new QueryError(CSR_NOEXIST, "no result set " + id);
                }
                int start = Math.min(Math.max(request.intAt(1), 0), all.length);
                int n = Math.min(Math.max(request.intAt(2), 0), all.length - start);
                return rows(QRY_FETCH, Arrays.copyOfRange(all, start, start + n), id.intValue());
            }
        } catch (QueryError e) {
            return Session.concat(
                    Wire.reply(request.function, e.code, new int[] {0, 0, 0}, null, 0L, null),
                    Wire.errorStack(e.code, e.getMessage()));
        }
    }

    /** Drops the result sets of a session that ended. */
    static void sessionEnded(Session session) {
        synchronized (RESULTS) {
            RESULTS.remove(session);
        }
    }

    /**
     * Evaluates a compiled query with {@code clauses} clauses and returns the LOIDs it selects.
     * Only a lone FROM clause is understood for now.
     */
    static long[] evaluate(Session session, int clauses, ByteBuffer q) throws QueryError {
        if (clauses != 1) {
            throw new QueryError(NOT_IMPLEMENTED, "the stand-in evaluates no WHERE, ORDER BY or projection clauses yet");
        }
        q.getLong();
        q.getShort();
        q.getShort();
        short kind = q.getShort();
        long candidate = q.getLong();
        StoredDatabase db = session.getDatabase();
        Transaction tx = session.getTransaction();
        List<Long> out = new ArrayList<Long>();
        if (kind == 2) {
            long n = q.getLong();
            for (long i = 0; i < n; i++) {
                long loid = q.getLong();
                StoredObject o = db.visible(loid, tx);
                if (o != null && o.clsLoid == candidate) {
                    out.add(Long.valueOf(loid));
                }
            }
        } else {
            boolean subclasses = (q.getInt() & (1 << 28)) != 0;
            List<Long> classes = new ArrayList<Long>();
            classes.add(Long.valueOf(candidate));
            if (subclasses) {
                SchemaView schema = db.schema(tx);
                List<StoredObject> all = db.extent(StoredDatabase.CLASS_CLASS, tx);
                for (int i = 0; i < all.size(); i++) {
                    if (all.get(i).loid != candidate && inherits(schema, all.get(i).loid, candidate, 0)) {
                        classes.add(Long.valueOf(all.get(i).loid));
                    }
                }
            }
            for (int c = 0; c < classes.size(); c++) {
                List<StoredObject> ext = db.extent(classes.get(c).longValue(), tx);
                for (int i = 0; i < ext.size(); i++) {
                    out.add(Long.valueOf(ext.get(i).loid));
                }
            }
        }
        long[] r = new long[out.size()];
        for (int i = 0; i < r.length; i++) {
            r[i] = out.get(i).longValue();
        }
        return r;
    }

    private static boolean inherits(SchemaView schema, long cls, long ancestor, int depth) {
        long[] sup = schema.superclasses(cls);
        for (int i = 0; i < sup.length && depth < 32; i++) {
            if (sup[i] == ancestor || inherits(schema, sup[i], ancestor, depth + 1)) {
                return true;
            }
        }
        return false;
    }

    /** A reply of LOID rows: the frame with {numRows, resultId}, then the LOIDs after it. */
    private static byte[] rows(int function, long[] loids, int resultId) {
        ByteBuffer b = ByteBuffer.allocate(loids.length * 8);
        for (int i = 0; i < loids.length; i++) {
            b.putLong(loids[i]);
        }
        return Session.concat(Wire.reply(Wire.SESSION_FRAME, 2, function, 0,
                new int[] {loids.length, resultId}, null, 0L, null, loids.length * 8), b.array());
    }

    private static Map<Integer, long[]> results(Session session) {
        Map<Integer, long[]> m = RESULTS.get(session);
        if (m == null) {
            m = new HashMap<Integer, long[]>();
            RESULTS.put(session, m);
        }
        return m;
    }

    /** A query the stand-in cannot answer, with its error code. */
    static final class QueryError extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        QueryError(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
