// Stand-in for the database server: in-memory, for tests and local runs only.
// The expression stream is read as com.bralevo.odbms.query.DatastoreQuery and
// com.bralevo.odbms.net.CompiledQuery write it: a predicate list is n (flags, operator) pairs
// followed by the operands of each predicate in prefix order; 0x100 in the flags starts a new OR
// term (the client sends the WHERE clause in disjunctive normal form).
package stubs.dbserver;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Parsed query expressions and their evaluation over stored objects. */
abstract class QueryExpr {

    /** Raised for a stream or an operator the stand-in cannot read. */
    static final class BadQuery extends RuntimeException {
        final int code;

        BadQuery(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    // DatastoreErrorCodes
    static final int QRY_BAD_OP = 5401;
    static final int QRY_BAD_ATTRIBUTE = 5402;

    // node type codes
    static final int FIELD = 3002;
    static final int EXPRESSION = 5002;
    static final int VARIABLE = 6001;
    static final int ITERATOR = 7001;
    static final int SELF = 8001;

    /** Evaluation state: the layouts and the variable bindings (0 is the candidate, "this"). */
    static final class Ctx {
        final QueryLayout layout;
        final Map<Integer, Object> vars = new HashMap<Integer, Object>();

        Ctx(QueryLayout layout) {
            this.layout = layout;
        }

        Object var(int id) {
            return vars.get(Integer.valueOf(id));
        }
    }

    abstract Object eval(Ctx c);

    // ------------------------------------------------------------------ nodes

    static final class Lit extends QueryExpr {
        final Object value;

        Lit(Object value) {
            this.value = value;
        }

        Object eval(Ctx c) {
            return value;
        }
    }

    static final class FieldRef extends QueryExpr {
        final int varId;
        final int smType;
        final long rootLoid;
        final String[] path;

        FieldRef(int varId, int smType, long rootLoid, String[] path) {
            this.varId = varId;
            this.smType = smType;
            this.rootLoid = rootLoid;
            this.path = path;
        }

        Object eval(Ctx c) {
            Object cur = c.var(varId);
            for (int i = 0; i < path.length; i++) {
                cur = step(c, cur, i == 0 ? rootLoid : 0, path[i]);
            }
            return cur;
        }

        private static Object step(Ctx c, Object from, long loid, String name) {
            if (from instanceof List) {
                List<Object> out = new ArrayList<Object>();
                List<?> l = (List<?>) from;
                for (int i = 0; i < l.size(); i++) {
                    Object v = step(c, l.get(i), loid, name);
                    if (v instanceof List) {
                        out.addAll((List<?>) v);
                    } else if (v != null) {
                        out.add(v);
                    }
                }
                return out;
            }
            if (!(from instanceof QueryLayout.Ref)) {
                return null;
            }
            StoredObject o = c.layout.object(((QueryLayout.Ref) from).loid);
            if (o == null) {
                return null;
            }
            QueryLayout.Attr a = c.layout.attr(c.layout.cls(o.clsLoid), loid, name);
            return a == null ? null : QueryLayout.read(o.body, a);
        }
    }

    static final class VarRef extends QueryExpr {
        final int varId;
        final int typeCode;

        VarRef(int varId, int typeCode) {
            this.varId = varId;
            this.typeCode = typeCode;
        }

        Object eval(Ctx c) {
            return c.var(varId);
        }
    }

    /** The candidate object itself (a projection of "this"). */
    static final class Self extends QueryExpr {
        Object eval(Ctx c) {
            return c.var(0);
        }
    }

    /** "var in (collection)": binds each element of the collection in turn. */
    static final class Iter extends QueryExpr {
        final int varId;
        final long classLoid;
        final QueryExpr collection;

        Iter(int varId, long classLoid, QueryExpr collection) {
            this.varId = varId;
            this.classLoid = classLoid;
            this.collection = collection;
        }

        Object eval(Ctx c) {
            return collection.eval(c);
        }
    }

    /** Arithmetic and string operators of odbms.query.SubExpression. */
    static final class Arith extends QueryExpr {
        final int op;
        final QueryExpr lhs;
        final QueryExpr rhs;

        Arith(int op, QueryExpr lhs, QueryExpr rhs) {
            this.op = op;
            this.lhs = lhs;
            this.rhs = rhs;
        }

        Object eval(Ctx c) {
            Object b = rhs.eval(c);
            if (op < 2000) {
                if (b == null) {
                    return null;
                }
                switch (op) {
                    case 1001:
                        return b;
                    case 1002:
                        return b instanceof Double ? (Object) Double.valueOf(-((Double) b).doubleValue())
                                : (Object) Long.valueOf(-((Number) b).longValue());
                    case 1003:
                        return b instanceof Double ? (Object) Double.valueOf(Math.abs(((Double) b).doubleValue()))
                                : (Object) Long.valueOf(Math.abs(((Number) b).longValue()));
                    case 1004:
                        return Long.valueOf(~((Number) b).longValue());
                    case 1007:
                        return b.toString().toLowerCase();
                    case 1008:
                        return b.toString().toUpperCase();
                    default:
                        throw new BadQuery(QRY_BAD_OP, "operator " + op);
                }
            }
            Object a = lhs.eval(c);
            if (op == 2006) {
                return (a == null ? "" : a.toString()) + (b == null ? "" : b.toString());
            }
            if (!(a instanceof Number) || !(b instanceof Number)) {
                return null;
            }
            if (a instanceof Double || b instanceof Double) {
                double x = ((Number) a).doubleValue();
                double y = ((Number) b).doubleValue();
                switch (op) {
                    case 2001: return Double.valueOf(x + y);
                    case 2002: return Double.valueOf(x - y);
                    case 2003: return Double.valueOf(x * y);
                    case 2004: return Double.valueOf(x / y);
                    case 2005: return Double.valueOf(x % y);
                    default: throw new BadQuery(QRY_BAD_OP, "operator " + op);
                }
            }
            long x = ((Number) a).longValue();
            long y = ((Number) b).longValue();
            switch (op) {
                case 2001: return Long.valueOf(x + y);
                case 2002: return Long.valueOf(x - y);
                case 2003: return Long.valueOf(x * y);
                case 2004: return y == 0 ? null : Long.valueOf(x / y);
                case 2005: return y == 0 ? null : Long.valueOf(x % y);
                default: throw new BadQuery(QRY_BAD_OP, "operator " + op);
            }
        }
    }

    /** One predicate: a comparison, a unary test or a quantifier. */
    static final class Pred {
        final int flags;
        final int op;
        QueryExpr lhs;
        QueryExpr rhs;

        Pred(int flags, int op) {
            this.flags = flags;
            this.op = op;
        }

        boolean newTerm() {
            return (flags & 0x100) != 0;
        }

        boolean test(Ctx c) {
            switch (op) {
                case 18: case 19:
                    return isEmpty(rhs.eval(c)) == (op == 18);
                case 20: case 21:
                    return quantify(c);
                default:
                    return compare(c.layout, op, lhs.eval(c), rhs.eval(c));
            }
        }

        private boolean quantify(Ctx c) {
            Iter it = (Iter) lhs;
            Object coll = it.eval(c);
            List<?> elems = asList(coll);
            Integer key = Integer.valueOf(it.varId);
            Object saved = c.vars.get(key);
            try {
                for (int i = 0; i < elems.size(); i++) {
                    c.vars.put(key, elems.get(i));
                    boolean r = rhs.eval(c) == Boolean.TRUE;
                    if (op == 21 && r) {
                        return true;
                    }
                    if (op == 20 && !r) {
                        return false;
                    }
                }
            } finally {
                c.vars.put(key, saved);
            }
            return op == 20;
        }
    }

    /** A predicate list in disjunctive normal form: the where clause or a quantifier's body. */
    static final class Body extends QueryExpr {
        final List<Pred> preds = new ArrayList<Pred>();

        Object eval(Ctx c) {
            return Boolean.valueOf(test(c));
        }

        boolean test(Ctx c) {
            boolean term = true;
            for (int i = 0; i < preds.size(); i++) {
                Pred p = preds.get(i);
                if (i > 0 && p.newTerm()) {
                    if (term) {
                        return true;
                    }
                    term = true;
                }
                if (term) {
                    term = p.test(c);
                }
            }
            return term;
        }
    }

    // ------------------------------------------------------------------ operators

    static boolean isEmpty(Object v) {
        return v == null || (v instanceof List && ((List<?>) v).isEmpty())
                || (v instanceof String && ((String) v).length() == 0);
    }

    static List<?> asList(Object v) {
        if (v == null) {
            return new ArrayList<Object>();
        }
        if (v instanceof List) {
            return (List<?>) v;
        }
        List<Object> l = new ArrayList<Object>();
        l.add(v);
        return l;
    }

    /** The comparison operators of odbms.query.Operator, by query type code. */
    static boolean compare(QueryLayout layout, int op, Object a, Object b) {
        switch (op) {
            case 0: return eq(a, b);
            case 1: return !eq(a, b);
            case 2: { Integer r = cmp(a, b); return r != null && r.intValue() < 0; }
            case 3: { Integer r = cmp(a, b); return r != null && r.intValue() <= 0; }
            case 4: { Integer r = cmp(a, b); return r != null && r.intValue() > 0; }
            case 5: { Integer r = cmp(a, b); return r != null && r.intValue() >= 0; }
            case 6: return matches(a, b);
            case 7: return !matches(a, b);
            case 8: return isa(layout, a, b, true);
            case 9: return !isa(layout, a, b, true);
            case 22: return isa(layout, a, b, false);
            case 23: return !isa(layout, a, b, false);
            case 10: return intersects(a, b);
            case 11: return !intersects(a, b);
            case 12: return contains(asList(a), asList(b));
            case 13: return !contains(asList(a), asList(b));
            case 14: return contains(asList(b), asList(a));
            case 15: return !contains(asList(b), asList(a));
            case 16: return contains(asList(a), asList(b)) && contains(asList(b), asList(a));
            case 17: return !(contains(asList(a), asList(b)) && contains(asList(b), asList(a)));
            default:
                throw new BadQuery(QRY_BAD_OP, "operator " + op);
        }
    }

    static boolean eq(Object a, Object b) {
        if (a instanceof String && b == null) {
            return ((String) a).length() == 0;
        }
        if (b instanceof String && a == null) {
            return ((String) b).length() == 0;
        }
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof List || b instanceof List) {
            if (!(a instanceof List) || !(b instanceof List)) {
                return false;
            }
            List<?> x = (List<?>) a;
            List<?> y = (List<?>) b;
            if (x.size() != y.size()) {
                return false;
            }
            for (int i = 0; i < x.size(); i++) {
                if (!eq(x.get(i), y.get(i))) {
                    return false;
                }
            }
            return true;
        }
        Integer r = cmp(a, b);
        return r != null ? r.intValue() == 0 : a.equals(b);
    }

    /** Orders two values of one kind; null when they cannot be ordered. */
    static Integer cmp(Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        if (a instanceof Number && b instanceof Number) {
            if (a instanceof Double || b instanceof Double) {
                return Integer.valueOf(Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue()));
            }
            long x = ((Number) a).longValue();
            long y = ((Number) b).longValue();
            return Integer.valueOf(x < y ? -1 : x == y ? 0 : 1);
        }
        if (a instanceof String && b instanceof String) {
            int r = ((String) a).compareTo((String) b);
            return Integer.valueOf(r < 0 ? -1 : r == 0 ? 0 : 1);
        }
        if (a instanceof QueryLayout.Ref && b instanceof QueryLayout.Ref) {
            long x = ((QueryLayout.Ref) a).loid;
            long y = ((QueryLayout.Ref) b).loid;
            return Integer.valueOf(x < y ? -1 : x == y ? 0 : 1);
        }
        return null;
    }

    static boolean intersects(Object a, Object b) {
        List<?> x = asList(a);
        List<?> y = asList(b);
        for (int i = 0; i < x.size(); i++) {
            for (int j = 0; j < y.size(); j++) {
                if (eq(x.get(i), y.get(j))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** True when every element of {@code part} is in {@code whole}. */
    static boolean contains(List<?> whole, List<?> part) {
        for (int i = 0; i < part.size(); i++) {
            boolean found = false;
            for (int j = 0; j < whole.size() && !found; j++) {
                found = eq(whole.get(j), part.get(i));
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    private static boolean isa(QueryLayout layout, Object a, Object b, boolean exact) {
        if (!(a instanceof QueryLayout.Ref) || !(b instanceof QueryLayout.Ref)) {
            return false;
        }
        StoredObject o = layout.object(((QueryLayout.Ref) a).loid);
        if (o == null) {
            return false;
        }
        long cls = ((QueryLayout.Ref) b).loid;
        return exact ? o.clsLoid == cls : layout.isA(o.clsLoid, cls);
    }

    /**
     * MATCHES: the client's wildcard syntax (jpa/cobra/JpqlToCobraWildCardConverter): '*' any
     * run of characters, '?' one character, '\' makes the next character literal.
     */
    static boolean matches(Object value, Object pattern) {
        if (pattern == null) {
            return false;
        }
        String s = value == null ? "" : value.toString();
        String p = pattern.toString();
        List<Character> chars = new ArrayList<Character>();
        List<Boolean> literal = new ArrayList<Boolean>();
        for (int i = 0; i < p.length(); i++) {
            char ch = p.charAt(i);
            if (ch == '\\' && i + 1 < p.length()) {
                chars.add(Character.valueOf(p.charAt(++i)));
                literal.add(Boolean.TRUE);
            } else {
                chars.add(Character.valueOf(ch));
                literal.add(Boolean.FALSE);
            }
        }
        int n = s.length();
        int m = chars.size();
        // can[j]: the first i characters of s match the first j pattern items
        boolean[] can = new boolean[m + 1];
        can[0] = true;
        for (int j = 1; j <= m; j++) {
            can[j] = can[j - 1] && isStar(chars, literal, j - 1);
        }
        for (int i = 1; i <= n; i++) {
            boolean[] next = new boolean[m + 1];
            for (int j = 1; j <= m; j++) {
                char pc = chars.get(j - 1).charValue();
                if (isStar(chars, literal, j - 1)) {
                    next[j] = next[j - 1] || can[j];
                } else if ((pc == '?' && !literal.get(j - 1).booleanValue()) || pc == s.charAt(i - 1)) {
                    next[j] = can[j - 1];
                }
            }
            can = next;
        }
        return can[m];
    }

    private static boolean isStar(List<Character> chars, List<Boolean> literal, int j) {
        return chars.get(j).charValue() == '*' && !literal.get(j).booleanValue();
    }

    // ------------------------------------------------------------------ reading the stream

    /** Reads expression nodes from a compiled query stream. */
    static final class Reader {
        final ByteBuffer buf;

        Reader(ByteBuffer buf) {
            this.buf = buf;
        }

        /** A predicate list: n (flags, operator) pairs, then each predicate's operands. */
        Body body(int n) {
            Body body = new Body();
            for (int i = 0; i < n; i++) {
                int flags = buf.getInt();
                int op = buf.getInt();
                body.preds.add(new Pred(flags, op));
            }
            for (int i = 0; i < n; i++) {
                Pred p = body.preds.get(i);
                if (p.op == 18 || p.op == 19) {
                    p.rhs = node();
                } else if (p.op == 20 || p.op == 21) {
                    p.lhs = node();
                    p.rhs = node();
                    if (!(p.lhs instanceof Iter) || !(p.rhs instanceof Body)) {
                        throw new BadQuery(QRY_BAD_OP, "quantifier without iterator and body");
                    }
                } else if ((p.op >= 0 && p.op <= 17) || p.op == 22 || p.op == 23) {
                    p.lhs = node();
                    p.rhs = node();
                } else {
                    throw new BadQuery(QRY_BAD_OP, "operator " + p.op);
                }
            }
            return body;
        }

        /** One node: short cardinality, int type, int length, payload, then its children. */
        QueryExpr node() {
            int card = buf.getShort();
            int type = buf.getInt();
            int len = buf.getInt();
            byte[] data = new byte[Math.max(len, 0)];
            buf.get(data);
            ByteBuffer d = ByteBuffer.wrap(data);
            switch (type) {
                case FIELD: {
                    int varId = d.getInt();
                    int smType = d.getInt();
                    long loid = d.getLong();
                    d.getInt(); // flags: the root field's index
                    int end = d.position();
                    while (end < data.length && data[end] != 0) {
                        end++;
                    }
                    String path = new String(data, d.position(), end - d.position());
                    String[] parts = path.split("\t");
                    for (int i = 0; i < parts.length; i++) {
                        int cast = parts[i].indexOf(')');
                        if (parts[i].startsWith("(") && cast > 0) {
                            parts[i] = parts[i].substring(cast + 1);
                        }
                    }
                    return new FieldRef(varId, smType, loid, parts);
                }
                case ITERATOR: {
                    int varId = d.getInt();
                    long cls = d.getLong();
                    return new Iter(varId, cls, node());
                }
                case EXPRESSION:
                    return body(d.getInt());
                case VARIABLE:
                    return new VarRef(d.getInt(), d.getInt());
                case SELF:
                    return new Self();
                default:
                    break;
            }
            if ((type >= 1001 && type <= 1008) || (type >= 2001 && type <= 2006)) {
                QueryExpr lhs = card >= 2 ? node() : null;
                QueryExpr rhs = node();
                return new Arith(type, lhs, rhs);
            }
            if (card != 0) {
                throw new BadQuery(QRY_BAD_OP, "node type " + type);
            }
            return new Lit(literal(type, data));
        }
    }

    /** A literal by its query type code (odbms/query literals and transcribers' toQueryLiteral). */
    static Object literal(int type, byte[] data) {
        ByteBuffer d = ByteBuffer.wrap(data);
        switch (type) {
            case 1: case 9:
                return data.length >= 8 ? (Object) Long.valueOf(d.getLong()) : null;
            case 2:
                return data.length >= 8 ? (Object) Double.valueOf(d.getDouble()) : null;
            case 3:
                return data.length == 0 ? null : cString(data, 0, data.length);
            case 4:
                return data.length >= 8 ? QueryLayout.Ref.of(d.getLong()) : null;
            case 8:
                return data.length >= 1 ? Long.valueOf(data[0] != 0 ? 1 : 0) : null;
            case 6:
                return data.length < 8 ? null : array(d);
            default:
                throw new BadQuery(QRY_BAD_OP, "literal type " + type);
        }
    }

    /** An array literal: int element type (a query type code), int count, the elements. */
    private static List<Object> array(ByteBuffer d) {
        int elem = d.getInt();
        int n = d.getInt();
        List<Object> out = new ArrayList<Object>();
        for (int i = 0; i < n; i++) {
            switch (elem) {
                case 0: out.add(Long.valueOf(d.getInt())); break;
                case 1: out.add(Long.valueOf(d.getInt() & 0xFFFFFFFFL)); break;
                case 2: out.add(Long.valueOf(d.getShort())); break;
                case 3: out.add(Double.valueOf(d.getFloat())); break;
                case 4: out.add(Double.valueOf(d.getDouble())); break;
                case 5: {
                    int len = d.getInt();
                    byte[] s = new byte[len];
                    d.get(s);
                    out.add(cString(s, 0, s.length));
                    break;
                }
                case 6: out.add(Long.valueOf(d.get())); break;
                case 7: out.add(Long.valueOf(d.get() & 0xFF)); break;
                case 8: out.add(Long.valueOf(d.getShort() & 0xFFFF)); break;
                case 10: out.add(QueryLayout.Ref.of(d.getLong())); break;
                case 14: case 15: out.add(Long.valueOf(d.getInt())); break;
                case 12: case 13: case 16: case 17: out.add(Long.valueOf(d.getLong())); break;
                default:
                    throw new BadQuery(QRY_BAD_OP, "array literal element type " + elem);
            }
        }
        return out;
    }

    static String cString(byte[] b, int from, int len) {
        int n = 0;
        while (n < len && b[from + n] != 0) {
            n++;
        }
        return new String(b, from, n, QueryLayout.UTF8);
    }
}
