// Stand-in for the database server: in-memory, for tests and local runs only.
// Query evaluation, written from com.bralevo.odbms.net.CompiledQuery (the request stream),
// RPC_QRY_EXECUTE, RPC_QRY_FETCH, RPC_QRY_CLOSE (framing and rows) and net/TypeManager (the
// encoding of projected values).
package stubs.dbserver;

import java.io.ByteArrayOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Evaluates QRY_EXECUTE (174) over the objects one transaction sees (committed state plus its own
 * writes), keeps cursor results for QRY_FETCH (177) and drops them on QRY_CLOSE (178).
 * <p>
 * A reply is one 256-byte frame with ints {numRows, resultId[, numColumns]}, followed by numVBytes
 * of results: for a projection first three ints per column (type id, repetition factor,
 * properties), then the rows; otherwise the LOIDs as longs.
 */
public final class QueryEngine {

    static final int QRY_EXECUTE = 174;
    static final int QRY_FETCH = 177;
    static final int QRY_CLOSE = 178;

    // DatastoreErrorCodes
    static final int QRY_NO_CLASS = 5411;
    static final int QRY_BAD_OPTIONS = 5421;
    static final int CSR_RELS_CURSOR = 5504;

    /** The result of one query: its column descriptors and encoded rows. */
    static final class Result {
        final int[] typeIds;
        final int[] repFactors;
        final List<byte[]> rows;

        Result(int[] typeIds, int[] repFactors, List<byte[]> rows) {
            this.typeIds = typeIds;
            this.repFactors = repFactors;
            this.rows = rows;
        }

        boolean isProjection() {
            return typeIds != null;
        }
    }

    /** Open cursor results by session (any object that stands for one) and result id. */
    private static final Map<Object, Map<Integer, Result>> CURSORS =
            new WeakHashMap<Object, Map<Integer, Result>>();
    private static int nextResultId = 1;

    private QueryEngine() {
    }

    /**
     * The entry point for the session's query dispatch.
     *
     * @param owner   the session; cursors belong to it
     * @param db      the session's database
     * @param tx      the session's transaction (may be null or inactive: committed state only)
     * @param request the request frame
     * @param stream  the variable bytes that followed the frame (QRY_EXECUTE: the compiled query)
     * @return the bytes to send back
     */
    public static byte[] handle(Object owner, StoredDatabase db, Transaction tx, Wire.Frame request,
                                byte[] stream) {
        try {
            switch (request.function) {
                case QRY_EXECUTE:
                    return execute(owner, db, tx, request, stream);
                case QRY_FETCH:
                    return fetch(owner, request);
                case QRY_CLOSE:
                    close(owner, request.intAt(0));
                    return Wire.reply(request.function, 0, new int[] {0}, null, 0L, null);
                default:
                    return error(request.function, QueryExpr.QRY_BAD_OP, "not a query request");
            }
        } catch (QueryExpr.BadQuery e) {
            return error(request.function, e.code, e.getMessage());
        } catch (BufferUnderflowException e) {
            return error(request.function, QueryExpr.QRY_BAD_OP, "compiled query too short");
        } catch (RuntimeException e) {
            return error(request.function, QueryExpr.QRY_BAD_OP, String.valueOf(e));
        }
    }

    // ------------------------------------------------------------------ requests

    private static byte[] execute(Object owner, StoredDatabase db, Transaction tx, Wire.Frame request,
                                  byte[] stream) {
        int clauses = request.intAt(3);
        int maxObjects = request.intAt(4);
        int batch = request.intAt(5);
        byte[] bytes = stream != null ? stream : new byte[0];
        if (bytes.length < request.numV) {
            throw new QueryExpr.BadQuery(QueryExpr.QRY_BAD_OP, "compiled query too short");
        }
        Query q = parse(ByteBuffer.wrap(bytes, 0, Math.max(request.numV, 0)), clauses);
        Result r = evaluate(q, new QueryLayout(db, tx), maxObjects);
        int id;
        synchronized (CURSORS) {
            id = nextResultId++;
            if (batch >= 0) {
                Map<Integer, Result> mine = CURSORS.get(owner);
                if (mine == null) {
                    mine = new HashMap<Integer, Result>();
                    CURSORS.put(owner, mine);
                }
                mine.put(Integer.valueOf(id), r);
            }
        }
        int to = batch >= 0 ? Math.min(batch, r.rows.size()) : r.rows.size();
        return rows(request.function, r, id, 0, to);
    }

    private static byte[] fetch(Object owner, Wire.Frame request) {
        int id = request.intAt(0);
        int start = Math.max(request.intAt(1), 0);
        int batch = request.intAt(2);
        Result r;
        synchronized (CURSORS) {
            Map<Integer, Result> mine = CURSORS.get(owner);
            r = mine == null ? null : mine.get(Integer.valueOf(id));
        }
        if (r == null) {
            return error(request.function, CSR_RELS_CURSOR, "no open query result " + id);
        }
        int from = Math.min(start, r.rows.size());
        int to = batch < 0 ? r.rows.size() : (int) Math.min((long) from + batch, r.rows.size());
        return rows(request.function, r, id, from, to);
    }

    private static void close(Object owner, int id) {
        synchronized (CURSORS) {
            Map<Integer, Result> mine = CURSORS.get(owner);
            if (mine != null) {
                mine.remove(Integer.valueOf(id));
            }
        }
    }

    /** Drops the cursor results of a session that ended. */
    public static void sessionEnded(Object owner) {
        synchronized (CURSORS) {
            CURSORS.remove(owner);
        }
    }

    // ------------------------------------------------------------------ replies

    private static byte[] rows(int function, Result r, int id, int from, int to) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (r.isProjection()) {
            ByteBuffer d = ByteBuffer.allocate(r.typeIds.length * 12);
            for (int i = 0; i < r.typeIds.length; i++) {
                d.putInt(r.typeIds[i]);
                d.putInt(r.repFactors[i]);
                d.putInt(0);
            }
            out.write(d.array(), 0, d.capacity());
        }
        for (int i = from; i < to; i++) {
            byte[] row = r.rows.get(i);
            out.write(row, 0, row.length);
        }
        byte[] var = out.toByteArray();
        int[] ints = r.isProjection() ? new int[] {to - from, id, r.typeIds.length}
                : new int[] {to - from, id};
        byte[] frame = Wire.reply(Wire.SESSION_FRAME, 2, function, 0, ints, null, 0L, null, var.length);
        return Session.concat(frame, var);
    }

    private static byte[] error(int function, int code, String detail) {
        return Session.concat(Wire.reply(function, code, new int[] {0, 0}, null, 0L, null),
                Wire.errorStack(code, detail));
    }

    // ------------------------------------------------------------------ the compiled query

    /** A compiled query, read. */
    static final class Query {
        long candidate;
        boolean subclasses = true;
        long[] candidateObjects;
        QueryExpr.Body where;
        List<QueryExpr> orderBy = new ArrayList<QueryExpr>();
        List<Boolean> descending = new ArrayList<Boolean>();
        List<QueryExpr> projection;
    }

    /** Reads the clauses CompiledQuery writes: FROM, then WHERE, ORDER BY, projection. */
    static Query parse(ByteBuffer b, int clauses) {
        Query q = new Query();
        QueryExpr.Reader reader = new QueryExpr.Reader(b);
        int n = clauses > 0 ? clauses : Integer.MAX_VALUE;
        for (int c = 0; c < n && b.remaining() >= 10; c++) {
            b.getLong(); // clause length (not relied on: FROM with candidates counts it differently)
            int type = b.getShort();
            switch (type) {
                case 1: {
                    b.getShort();
                    int kind = b.getShort();
                    q.candidate = b.getLong();
                    if (kind == 2) {
                        long count = b.getLong();
                        q.candidateObjects = new long[(int) count];
                        for (int i = 0; i < count; i++) {
                            q.candidateObjects[i] = b.getLong();
                        }
                    } else {
                        q.subclasses = (b.getInt() & (1 << 28)) != 0;
                    }
                    break;
                }
                case 2:
                    q.where = reader.body(b.getInt());
                    break;
                case 6: {
                    int count = b.getInt();
                    for (int i = 0; i < count; i++) {
                        q.descending.add(Boolean.valueOf(b.get() != 0));
                    }
                    for (int i = 0; i < count; i++) {
                        q.orderBy.add(reader.node());
                    }
                    break;
                }
                case 5: {
                    int count = b.getInt();
                    q.projection = new ArrayList<QueryExpr>();
                    for (int i = 0; i < count; i++) {
                        q.projection.add(reader.node());
                    }
                    break;
                }
                default:
                    throw new QueryExpr.BadQuery(QueryExpr.QRY_BAD_OP, "clause type " + type);
            }
        }
        if (q.candidate == 0) {
            throw new QueryExpr.BadQuery(QRY_NO_CLASS, "no candidate class");
        }
        return q;
    }

    // ------------------------------------------------------------------ evaluation

    static Result evaluate(Query q, QueryLayout layout, int maxObjects) {
        if (q.candidate != StoredDatabase.CLASS_CLASS && q.candidate != StoredDatabase.ATTRIBUTE_CLASS
                && layout.cls(q.candidate) == null) {
            throw new QueryExpr.BadQuery(QRY_NO_CLASS, "no class " + q.candidate);
        }
        List<StoredObject> candidates = new ArrayList<StoredObject>();
        if (q.candidateObjects != null) {
            Set<Long> seen = new HashSet<Long>();
            for (int i = 0; i < q.candidateObjects.length; i++) {
                StoredObject o = layout.object(q.candidateObjects[i]);
                if (o != null && seen.add(Long.valueOf(o.loid)) && layout.isA(o.clsLoid, q.candidate)) {
                    candidates.add(o);
                }
            }
        } else {
            List<StoredObject> all = layout.visibleObjects();
            for (int i = 0; i < all.size(); i++) {
                StoredObject o = all.get(i);
                if (o.clsLoid == q.candidate || (q.subclasses && layout.isA(o.clsLoid, q.candidate))) {
                    candidates.add(o);
                }
            }
        }

        QueryExpr.Ctx ctx = new QueryExpr.Ctx(layout);
        final List<Object[]> matched = new ArrayList<Object[]>();
        for (int i = 0; i < candidates.size(); i++) {
            StoredObject o = candidates.get(i);
            ctx.vars.clear();
            ctx.vars.put(Integer.valueOf(0), new QueryLayout.Ref(o.loid));
            if (q.where != null && !q.where.test(ctx)) {
                continue;
            }
            Object[] keys = new Object[q.orderBy.size()];
            for (int k = 0; k < keys.length; k++) {
                keys[k] = q.orderBy.get(k).eval(ctx);
            }
            Object[] cols = null;
            if (q.projection != null) {
                cols = new Object[q.projection.size()];
                for (int k = 0; k < cols.length; k++) {
                    cols[k] = q.projection.get(k).eval(ctx);
                }
            }
            matched.add(new Object[] {Long.valueOf(o.loid), keys, cols});
        }

        if (!q.orderBy.isEmpty()) {
            final List<Boolean> desc = q.descending;
            Collections.sort(matched, new Comparator<Object[]>() {
                public int compare(Object[] x, Object[] y) {
                    Object[] kx = (Object[]) x[1];
                    Object[] ky = (Object[]) y[1];
                    for (int k = 0; k < kx.length; k++) {
                        int r = order(kx[k], ky[k]);
                        if (r != 0) {
                            return desc.get(k).booleanValue() ? -r : r;
                        }
                    }
                    return 0;
                }
            });
        }
        int limit = maxObjects > 0 ? Math.min(maxObjects, matched.size()) : matched.size();

        List<byte[]> rows = new ArrayList<byte[]>();
        if (q.projection == null) {
            for (int i = 0; i < limit; i++) {
                rows.add(ByteBuffer.allocate(8).putLong(((Long) matched.get(i)[0]).longValue()).array());
            }
            return new Result(null, null, rows);
        }
        int ncol = q.projection.size();
        int[] typeIds = new int[ncol];
        int[] reps = new int[ncol];
        for (int k = 0; k < ncol; k++) {
            int[] t = columnType(q.projection.get(k), q.candidate, layout, matched, k);
            typeIds[k] = t[0];
            reps[k] = t[1];
        }
        for (int i = 0; i < limit; i++) {
            Object[] cols = (Object[]) matched.get(i)[2];
            ByteArrayOutputStream row = new ByteArrayOutputStream();
            for (int k = 0; k < ncol; k++) {
                byte[] v = encode(typeIds[k], reps[k], cols[k]);
                row.write(v, 0, v.length);
            }
            rows.add(row.toByteArray());
        }
        return new Result(typeIds, reps, rows);
    }

    /** Sort order: nulls first, then the value order of QueryExpr.cmp. */
    static int order(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        Integer r = QueryExpr.cmp(a, b);
        return r == null ? 0 : r.intValue();
    }

    /** The type id (net/TypeManager index) and repetition factor of a projected column. */
    private static int[] columnType(QueryExpr e, long candidate, QueryLayout layout,
                                    List<Object[]> matched, int col) {
        if (e instanceof QueryExpr.Self) {
            return new int[] {10, 1};
        }
        if (e instanceof QueryExpr.VarRef) {
            return new int[] {((QueryExpr.VarRef) e).typeCode, 1};
        }
        if (e instanceof QueryExpr.FieldRef) {
            QueryExpr.FieldRef f = (QueryExpr.FieldRef) e;
            int card = 1;
            if (f.varId == 0) {
                QueryLayout.Attr a = staticAttr(f, candidate, layout);
                if (a != null) {
                    card = a.card;
                }
            }
            if (f.smType == 5 || f.smType == 19) {
                return new int[] {5, f.smType == 19 ? -2 : 1};
            }
            return new int[] {f.smType, card == 1 ? 1 : card};
        }
        // computed values: by what they gave
        boolean dbl = false;
        for (int i = 0; i < matched.size(); i++) {
            Object v = ((Object[]) matched.get(i)[2])[col];
            if (v instanceof String) {
                return new int[] {5, 1};
            }
            dbl |= v instanceof Double;
        }
        return new int[] {dbl ? 4 : 12, 1};
    }

    /** The attribute a field path ends at, followed through the declared domains. */
    private static QueryLayout.Attr staticAttr(QueryExpr.FieldRef f, long candidate, QueryLayout layout) {
        QueryLayout.Cls c = layout.cls(candidate);
        QueryLayout.Attr a = null;
        for (int i = 0; i < f.path.length && c != null; i++) {
            a = layout.attr(c, i == 0 ? f.rootLoid : 0, f.path[i]);
            if (a == null) {
                return null;
            }
            c = i + 1 < f.path.length ? layout.cls(a.domain) : null;
        }
        return a;
    }

    /** One projected value in the net/TypeManager encoding. */
    static byte[] encode(int typeId, int rep, Object v) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (rep == 1) {
            scalar(out, typeId, v);
        } else {
            List<?> l = QueryExpr.asList(v);
            ByteBuffer h = ByteBuffer.allocate(8);
            h.putInt(typeId);
            h.putInt(l.size());
            out.write(h.array(), 0, 8);
            for (int i = 0; i < l.size(); i++) {
                scalar(out, typeId, l.get(i));
            }
        }
        return out.toByteArray();
    }

    private static void scalar(ByteArrayOutputStream out, int typeId, Object v) {
        ByteBuffer b;
        switch (typeId) {
            case 0: case 1:
                b = ByteBuffer.allocate(4).putInt((int) longOf(v));
                break;
            case 2: case 8:
                b = ByteBuffer.allocate(2).putShort((short) longOf(v));
                break;
            case 3:
                b = ByteBuffer.allocate(4).putFloat((float) doubleOf(v));
                break;
            case 4:
                b = ByteBuffer.allocate(8).putDouble(doubleOf(v));
                break;
            case 5: {
                byte[] s = (v == null ? "" : v.toString()).getBytes(QueryLayout.UTF8);
                b = ByteBuffer.allocate(4 + s.length + 1);
                b.putInt(s.length + 1);
                b.put(s);
                b.put((byte) 0);
                break;
            }
            case 6: case 7:
                b = ByteBuffer.allocate(1).put((byte) longOf(v));
                break;
            case 10: case 12: case 13: case 16:
                b = ByteBuffer.allocate(8).putLong(longOf(v));
                break;
            default:
                return; // the client's TypeManager reads nothing for these types
        }
        out.write(b.array(), 0, b.capacity());
    }

    private static long longOf(Object v) {
        if (v instanceof QueryLayout.Ref) {
            return ((QueryLayout.Ref) v).loid;
        }
        return v instanceof Number ? ((Number) v).longValue() : 0L;
    }

    private static double doubleOf(Object v) {
        return v instanceof Number ? ((Number) v).doubleValue() : 0.0;
    }
}
