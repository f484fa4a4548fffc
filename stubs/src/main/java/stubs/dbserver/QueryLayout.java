// Stand-in for the database server: in-memory, for tests and local runs only.
// Written from what com.bralevo.odbms.model (SystemSchemaClass, DatastoreSchemaClassImpl,
// DatastoreSchemaFieldImpl) and odbms.net.NetObject store in class, attribute and object bodies.
package stubs.dbserver;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The object layouts a query needs, read from the class and attribute objects the client stored,
 * as one transaction sees them. A field's storage offset is the running sum of the storage lengths
 * of the attributes listed in its class object ("attrs"), in that order, which is how the client
 * lays out the bodies it writes. The system classes "class" (1) and "attribute" (2) are built in.
 */
final class QueryLayout {

    static final Charset UTF8 = Charset.forName("UTF-8");

    /** A LOID value (a reference). The null reference is represented by Java null. */
    static final class Ref {
        final long loid;

        Ref(long loid) {
            this.loid = loid;
        }

        static Ref of(long loid) {
            return loid == 0 ? null : new Ref(loid);
        }

        public boolean equals(Object o) {
            return o instanceof Ref && ((Ref) o).loid == loid;
        }

        public int hashCode() {
            return (int) (loid ^ (loid >>> 32));
        }

        public String toString() {
            return "Ref(" + loid + ")";
        }
    }

    /** One attribute, with its storage offset inside the bodies of one class. */
    static final class Attr {
        final long loid;
        final long baseLoid;
        final String name;
        final long domain;
        final int card;
        final int storLen;
        int offset;

        Attr(long loid, long baseLoid, String name, long domain, int card, int storLen) {
            this.loid = loid;
            this.baseLoid = baseLoid;
            this.name = name == null ? "" : name;
            this.domain = domain;
            this.card = card;
            this.storLen = storLen;
        }

        String simpleName() {
            int i = name.lastIndexOf("::");
            return i < 0 ? name : name.substring(i + 2);
        }
    }

    /** One class: name, superclasses and attributes in storage order. */
    static final class Cls {
        final long loid;
        final String name;
        final long[] supers;
        final List<Attr> attrs;

        Cls(long loid, String name, long[] supers, List<Attr> attrs) {
            this.loid = loid;
            this.name = name;
            this.supers = supers;
            this.attrs = attrs;
            int off = 0;
            for (int i = 0; i < attrs.size(); i++) {
                attrs.get(i).offset = off;
                off += attrs.get(i).storLen;
            }
        }
    }

    // Domain LOIDs of the primitive classes (model/PrimitiveSchemaClass) and their sizes.
    static final long O_4B = 4, O_U4B = 5, O_2B = 6, O_U2B = 7, O_1B = 8, O_U1B = 9, CHAR = 10,
            O_FLOAT = 11, O_DOUBLE = 12, O_BOOL = 17, O_BCD = 61, O_8B = 62, O_U8B = 63,
            O_DATE = 64, O_TIME = 65, O_TIMESTAMP = 66, O_INTERVAL = 67;

    /** Size of one element of a primitive domain, or 0 when the domain is not primitive. */
    static int primitiveSize(long domain) {
        switch ((int) domain) {
            case 4: case 5: case 11: case 64: case 65:
                return 4;
            case 6: case 7:
                return 2;
            case 8: case 9: case 10: case 17:
                return 1;
            case 12: case 62: case 63: case 66: case 67:
                return 8;
            case 61:
                return 10;
            default:
                return 0;
        }
    }

    static boolean isPrimitive(long domain) {
        return domain > 0 && domain < 1024 && primitiveSize(domain) > 0;
    }

    private static final Cls CLASS_CLASS;
    private static final Cls ATTRIBUTE_CLASS;

    static {
        List<Attr> c = new ArrayList<Attr>();
        c.add(new Attr(18, 0, "name", CHAR, -1, 8));
        c.add(new Attr(19, 0, "supclses", 1, -1, 8));
        c.add(new Attr(20, 0, "subclses", 1, -1, 8));
        c.add(new Attr(21, 0, "numattrs", O_4B, 1, 4));
        c.add(new Attr(22, 0, "attrs", 2, -1, 8));
        c.add(new Attr(23, 0, "nummeths", O_4B, 1, 4));
        c.add(new Attr(24, 0, "meths", 0, -1, 8));
        c.add(new Attr(25, 0, "defaultval", CHAR, -1, 8));
        c.add(new Attr(26, 0, "memlen", O_4B, 1, 4));
        c.add(new Attr(27, 0, "storlen", O_4B, 1, 4));
        c.add(new Attr(28, 0, "status", O_4B, 1, 4));
        c.add(new Attr(29, 0, "storseg", O_4B, 1, 4));
        c.add(new Attr(30, 0, "storcls", O_4B, 1, 4));
        c.add(new Attr(31, 0, "auxinfo", CHAR, -1, 8));
        c.add(new Attr(32, 0, "auxobj", 0, 1, 8));
        c.add(new Attr(33, 0, "prevvsn", O_U1B, 0, 8));
        CLASS_CLASS = new Cls(StoredDatabase.CLASS_CLASS, "class", new long[0], c);
        List<Attr> a = new ArrayList<Attr>();
        a.add(new Attr(34, 0, "name", CHAR, -1, 8));
        a.add(new Attr(35, 0, "attrid", 2, 1, 8));
        a.add(new Attr(36, 0, "classid", 1, 1, 8));
        a.add(new Attr(37, 0, "domain", 1, 1, 8));
        a.add(new Attr(38, 0, "repfactor", O_4B, 1, 4));
        a.add(new Attr(39, 0, "memlen", O_4B, 1, 4));
        a.add(new Attr(40, 0, "storlen", O_4B, 1, 4));
        a.add(new Attr(41, 0, "initval", O_U1B, -1, 8));
        a.add(new Attr(42, 0, "status", O_4B, 1, 4));
        a.add(new Attr(43, 0, "offset", O_4B, 1, 4));
        a.add(new Attr(44, 0, "auxinfo", O_U1B, -1, 8));
        a.add(new Attr(45, 0, "auxobj", 0, 1, 8));
        ATTRIBUTE_CLASS = new Cls(StoredDatabase.ATTRIBUTE_CLASS, "attribute", new long[0], a);
    }

    private final StoredDatabase db;
    private final Transaction tx;
    private final Map<Long, Cls> classes = new HashMap<Long, Cls>();
    private List<StoredObject> all;

    QueryLayout(StoredDatabase db, Transaction tx) {
        this.db = db;
        this.tx = tx;
    }

    StoredObject object(long loid) {
        return loid == 0 ? null : db.visible(loid, tx);
    }

    /** All objects the transaction sees, committed order first, its own new objects after. */
    List<StoredObject> visibleObjects() {
        if (all == null) {
            all = db.visibleObjects(tx);
        }
        return all;
    }

    /** The class of that LOID, or null when there is no such class object. */
    Cls cls(long loid) {
        if (loid == StoredDatabase.CLASS_CLASS) {
            return CLASS_CLASS;
        }
        if (loid == StoredDatabase.ATTRIBUTE_CLASS) {
            return ATTRIBUTE_CLASS;
        }
        Long key = Long.valueOf(loid);
        if (classes.containsKey(key)) {
            return classes.get(key);
        }
        Cls c = null;
        StoredObject o = object(loid);
        if (o != null && o.clsLoid == StoredDatabase.CLASS_CLASS) {
            List<Attr> attrs = new ArrayList<Attr>();
            long[] attrLoids = loids(o.body, 28);
            for (int i = 0; i < attrLoids.length; i++) {
                StoredObject a = object(attrLoids[i]);
                if (a == null || a.body.length < 44) {
                    // an attribute we cannot read: keep the slot so later offsets stay right
                    attrs.add(new Attr(attrLoids[i], 0, "", 0, 1, 0));
                    continue;
                }
                ByteBuffer b = ByteBuffer.wrap(a.body);
                attrs.add(new Attr(attrLoids[i], b.getLong(8), string(a.body, 0), b.getLong(24),
                        b.getInt(32), b.getInt(40)));
            }
            c = new Cls(loid, string(o.body, 0), loids(o.body, 8), attrs);
        }
        classes.put(key, c);
        return c;
    }

    /** The LOIDs of all class objects the transaction sees (system classes not included). */
    List<Long> allClassLoids() {
        List<Long> out = new ArrayList<Long>();
        List<StoredObject> objs = visibleObjects();
        for (int i = 0; i < objs.size(); i++) {
            if (objs.get(i).clsLoid == StoredDatabase.CLASS_CLASS) {
                out.add(Long.valueOf(objs.get(i).loid));
            }
        }
        return out;
    }

    /** True when {@code cls} is {@code ancestor} or one of its subclasses. */
    boolean isA(long cls, long ancestor) {
        return isA(cls, ancestor, 0);
    }

    private boolean isA(long cls, long ancestor, int depth) {
        if (cls == ancestor) {
            return true;
        }
        if (depth > 64) {
            return false;
        }
        Cls c = cls(cls);
        if (c == null) {
            return false;
        }
        for (int i = 0; i < c.supers.length; i++) {
            if (c.supers[i] != cls && isA(c.supers[i], ancestor, depth + 1)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The attribute of a class that a query names: by LOID (or the LOID of the field it inherits
     * from) when one is given, else by name, qualified or plain.
     */
    Attr attr(Cls c, long loid, String name) {
        if (c == null) {
            return null;
        }
        if (loid != 0) {
            for (int i = 0; i < c.attrs.size(); i++) {
                if (c.attrs.get(i).loid == loid) {
                    return c.attrs.get(i);
                }
            }
            for (int i = 0; i < c.attrs.size(); i++) {
                if (c.attrs.get(i).baseLoid == loid) {
                    return c.attrs.get(i);
                }
            }
        }
        if (name == null || name.length() == 0) {
            return null;
        }
        for (int i = 0; i < c.attrs.size(); i++) {
            if (c.attrs.get(i).name.equals(name)) {
                return c.attrs.get(i);
            }
        }
        int q = name.lastIndexOf("::");
        String simple = q < 0 ? name : name.substring(q + 2);
        for (int i = 0; i < c.attrs.size(); i++) {
            if (c.attrs.get(i).simpleName().equals(simple)) {
                return c.attrs.get(i);
            }
        }
        return null;
    }

    /** The timestamp in an object's "o_ts_timestamp" field, or null when its class has none. */
    Integer timestamp(StoredObject o) {
        Attr a = o == null || o.schema ? null : attr(cls(o.clsLoid), 0, "o_ts_timestamp");
        if (a == null || a.offset + 4 > o.body.length) {
            return null;
        }
        return Integer.valueOf(ByteBuffer.wrap(o.body).getInt(a.offset));
    }

    // ---- bringing bodies to a new layout ----

    /**
     * A body written for class layout {@code from}, laid out for {@code to}; null when the two
     * layouts are the same or one is missing. An attribute keeps its value when {@code to} has
     * an attribute of the same LOID, domain, cardinality and length; an added one is zero (null
     * for strings and references), and a dropped one goes. Dynamic data moves behind the new
     * fixed part, each piece padded to 4 bytes, as the client lays it out.
     */
    static byte[] convert(byte[] body, Cls from, Cls to) {
        if (from == null || to == null || sameLayout(from, to)) {
            return null;
        }
        int fixed = 0;
        for (int i = 0; i < to.attrs.size(); i++) {
            fixed += to.attrs.get(i).storLen;
        }
        fixed += (4 - fixed % 4) % 4;
        ByteBuffer in = ByteBuffer.wrap(body);
        ByteBuffer out = ByteBuffer.allocate(fixed + body.length);
        int end = fixed;
        for (int i = 0; i < to.attrs.size(); i++) {
            Attr a = to.attrs.get(i);
            Attr o = null;
            for (int j = 0; j < from.attrs.size() && o == null; j++) {
                Attr f = from.attrs.get(j);
                if (f.loid == a.loid && f.domain == a.domain && f.card == a.card && f.storLen == a.storLen
                        && f.offset + f.storLen <= body.length) {
                    o = f;
                }
            }
            if (o == null) {
                continue;
            }
            if (!dynamic(a)) {
                System.arraycopy(body, o.offset, out.array(), a.offset, a.storLen);
                continue;
            }
            int len = in.getInt(o.offset);
            int pos = in.getInt(o.offset + 4);
            out.putInt(a.offset, len).putInt(a.offset + 4, pos == 0 ? 0 : end);
            if (len > 0 && pos > 0 && pos + len <= body.length) {
                System.arraycopy(body, pos, out.array(), end, len);
                end += len + (4 - len % 4) % 4;
            }
        }
        return Arrays.copyOf(out.array(), end);
    }

    private static boolean sameLayout(Cls a, Cls b) {
        if (a.attrs.size() != b.attrs.size()) {
            return false;
        }
        for (int i = 0; i < a.attrs.size(); i++) {
            Attr x = a.attrs.get(i);
            Attr y = b.attrs.get(i);
            if (x.loid != y.loid || x.domain != y.domain || x.card != y.card || x.storLen != y.storLen) {
                return false;
            }
        }
        return true;
    }

    /** True when the attribute holds a (length, offset) pair that points at dynamic data. */
    private static boolean dynamic(Attr a) {
        int elemSize = isPrimitive(a.domain) ? primitiveSize(a.domain) : 8;
        return a.card != 1 && !(a.card > 1 && a.storLen == a.card * elemSize);
    }

    // ---- reading values out of bodies ----

    /**
     * The value of an attribute in a body: Long for integers and booleans, Double for floating
     * point, String for char strings, Ref for references, a List for arrays, null for null.
     */
    static Object read(byte[] body, Attr a) {
        if (a.offset < 0 || a.offset + Math.min(a.storLen, 8) > body.length || a.storLen == 0) {
            return null;
        }
        ByteBuffer b = ByteBuffer.wrap(body);
        int size = primitiveSize(a.domain);
        boolean prim = isPrimitive(a.domain);
        if (a.card == 1) {
            return prim ? element(b, a.offset, a.domain) : Ref.of(b.getLong(a.offset));
        }
        int elemSize = prim ? size : 8;
        if (a.card > 1 && a.storLen == a.card * elemSize) {
            if (a.domain == CHAR) {
                int n = 0;
                while (n < a.card && body[a.offset + n] != 0) {
                    n++;
                }
                return new String(body, a.offset, n, UTF8);
            }
            return elements(b, a.offset, a.card * elemSize, a.domain, prim, elemSize);
        }
        if (a.offset + 8 > body.length) {
            return null;
        }
        int len = b.getInt(a.offset);
        int pos = b.getInt(a.offset + 4);
        if (a.card == -2 && a.domain == CHAR) {
            return len <= 0 || pos < 0 || pos + len > body.length ? new ArrayList<Object>() : strings(b, pos);
        }
        if (a.domain == CHAR) {
            if (len <= 0) {
                return pos == 0 ? null : "";
            }
            if (pos < 0 || pos + len > body.length) {
                return null;
            }
            int n = len;
            while (n > 0 && body[pos + n - 1] == 0) {
                n--;
            }
            return new String(body, pos, n, UTF8);
        }
        if (len <= 0 || pos < 0 || pos + len > body.length) {
            return new ArrayList<Object>();
        }
        return elements(b, pos, len, a.domain, prim, elemSize);
    }

    /**
     * A list of strings (net.ListType): an int count, then each string as an int length that
     * counts its 0 terminator, its bytes, and padding to a multiple of 4.
     */
    private static List<Object> strings(ByteBuffer b, int pos) {
        List<Object> out = new ArrayList<Object>();
        int n = b.getInt(pos);
        int p = pos + 4;
        for (int i = 0; i < n; i++) {
            int len = b.getInt(p);
            out.add(QueryExpr.cString(b.array(), p + 4, len));
            p += 4 + len;
            p += (4 - p % 4) % 4;
        }
        return out;
    }

    private static List<Object> elements(ByteBuffer b, int pos, int len, long domain, boolean prim,
                                         int elemSize) {
        List<Object> out = new ArrayList<Object>();
        for (int p = pos; p + elemSize <= pos + len; p += elemSize) {
            out.add(prim ? element(b, p, domain) : Ref.of(b.getLong(p)));
        }
        return out;
    }

    private static Object element(ByteBuffer b, int p, long domain) {
        switch ((int) domain) {
            case 4:
                return Long.valueOf(b.getInt(p));
            case 5:
                return Long.valueOf(b.getInt(p) & 0xFFFFFFFFL);
            case 6:
                return Long.valueOf(b.getShort(p));
            case 7:
                return Long.valueOf(b.getShort(p) & 0xFFFF);
            case 8:
                return Long.valueOf(b.get(p));
            case 9: case 10: case 17:
                return Long.valueOf(b.get(p) & 0xFF);
            case 11:
                return Double.valueOf(b.getFloat(p));
            case 12:
                return Double.valueOf(b.getDouble(p));
            case 62: case 63: case 67:
                return Long.valueOf(b.getLong(p));
            case 64: case 65: {
                int v = b.getInt(p);
                return v == Integer.MIN_VALUE ? null : Long.valueOf(v);
            }
            case 66: {
                long v = b.getLong(p);
                return v == Long.MIN_VALUE ? null : Long.valueOf(v);
            }
            default:
                return null;
        }
    }

    /** A dynamic string field (len, offset), without its NUL; null when absent. */
    static String string(byte[] body, int field) {
        if (body == null || field + 8 > body.length) {
            return null;
        }
        ByteBuffer b = ByteBuffer.wrap(body);
        int len = b.getInt(field);
        int pos = b.getInt(field + 4);
        if (len <= 0 || pos < 0 || pos + len > body.length) {
            return "";
        }
        int n = len;
        while (n > 0 && body[pos + n - 1] == 0) {
            n--;
        }
        return new String(body, pos, n, UTF8);
    }

    /** A dynamic LOID array field (len, offset). */
    static long[] loids(byte[] body, int field) {
        if (body == null || field + 8 > body.length) {
            return new long[0];
        }
        ByteBuffer b = ByteBuffer.wrap(body);
        int len = b.getInt(field);
        int pos = b.getInt(field + 4);
        if (len <= 0 || pos < 0 || pos + len > body.length) {
            return new long[0];
        }
        long[] out = new long[len / 8];
        for (int i = 0; i < out.length; i++) {
            out[i] = b.getLong(pos + i * 8);
        }
        return out;
    }
}
