// Stand-in for the database server: in-memory, for tests and local runs only.
package stubs.dbserver;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the class and attribute objects the client wrote, with the storage layouts of
 * com.bralevo.odbms.model.SystemSchemaClass. A dynamic field is 8 bytes: the byte length, then the
 * offset of the data in the body; strings carry their terminating NUL in that length.
 */
public final class SchemaView {

    // class "class": storage offsets
    private static final int CLS_NAME = 0;
    private static final int CLS_SUPCLSES = 8;
    private static final int CLS_ATTRS = 28;
    private static final int CLS_STORLEN = 60;
    // class "attribute": storage offsets
    private static final int ATTR_NAME = 0;
    private static final int ATTR_CLASSID = 16;
    private static final int ATTR_DOMAIN = 24;
    private static final int ATTR_REPFACTOR = 32;
    private static final int ATTR_STORLEN = 40;
    private static final int ATTR_OFFSET = 56;

    /** One attribute object, decoded. */
    public static final class Attribute {
        public final long loid;
        public final String name;
        public final long classLoid;
        public final long domainLoid;
        public final int repFactor;
        public final int storageLength;
        public final int offset;

        Attribute(long loid, String name, long classLoid, long domainLoid, int repFactor,
                  int storageLength, int offset) {
            this.loid = loid;
            this.name = name;
            this.classLoid = classLoid;
            this.domainLoid = domainLoid;
            this.repFactor = repFactor;
            this.storageLength = storageLength;
            this.offset = offset;
        }

        /** The name without an "owner::" prefix. */
        public String simpleName() {
            int i = name.lastIndexOf("::");
            return i < 0 ? name : name.substring(i + 2);
        }
    }

    private final StoredDatabase db;
    private final Transaction tx;

    SchemaView(StoredDatabase db, Transaction tx) {
        this.db = db;
        this.tx = tx;
    }

    /** The name in a class object, or null when the LOID is no class object. */
    public String className(long classLoid) {
        if (classLoid == StoredDatabase.CLASS_CLASS) {
            return "class";
        }
        if (classLoid == StoredDatabase.ATTRIBUTE_CLASS) {
            return "attribute";
        }
        StoredObject c = db.visible(classLoid, tx);
        return c == null || c.clsLoid != StoredDatabase.CLASS_CLASS ? null : string(c.body, CLS_NAME);
    }

    /** The storage length recorded in a class object, or -1. */
    public int storageLength(long classLoid) {
        StoredObject c = db.visible(classLoid, tx);
        return c == null || c.body.length < CLS_STORLEN + 4 ? -1 : ByteBuffer.wrap(c.body).getInt(CLS_STORLEN);
    }

    /** The superclass LOIDs of a class object. */
    public long[] superclasses(long classLoid) {
        StoredObject c = db.visible(classLoid, tx);
        return c == null ? new long[0] : loids(c.body, CLS_SUPCLSES);
    }

    /** The attributes listed in a class object, decoded. */
    public List<Attribute> attributes(long classLoid) {
        List<Attribute> out = new ArrayList<Attribute>();
        StoredObject c = db.visible(classLoid, tx);
        if (c == null) {
            return out;
        }
        long[] attrs = loids(c.body, CLS_ATTRS);
        for (int i = 0; i < attrs.length; i++) {
            Attribute a = attribute(attrs[i]);
            if (a != null) {
                out.add(a);
            }
        }
        return out;
    }

    /** One attribute object, decoded, or null. */
    public Attribute attribute(long attrLoid) {
        StoredObject a = db.visible(attrLoid, tx);
        if (a == null || a.body.length < ATTR_OFFSET + 4) {
            return null;
        }
        ByteBuffer b = ByteBuffer.wrap(a.body);
        return new Attribute(attrLoid, string(a.body, ATTR_NAME), b.getLong(ATTR_CLASSID),
                b.getLong(ATTR_DOMAIN), b.getInt(ATTR_REPFACTOR), b.getInt(ATTR_STORLEN),
                b.getInt(ATTR_OFFSET));
    }

    /** The named attribute of a class or its superclasses, or null. */
    public Attribute findAttribute(long classLoid, String simpleName) {
        List<Attribute> attrs = attributes(classLoid);
        for (int i = 0; i < attrs.size(); i++) {
            if (attrs.get(i).simpleName().equals(simpleName)) {
                return attrs.get(i);
            }
        }
        long[] sup = superclasses(classLoid);
        for (int i = 0; i < sup.length; i++) {
            if (sup[i] != classLoid) {
                Attribute a = findAttribute(sup[i], simpleName);
                if (a != null) {
                    return a;
                }
            }
        }
        return null;
    }

    /**
     * The timestamp an object carries in its "o_ts_timestamp" field, or null when its class has
     * no such field.
     */
    public Integer timestamp(StoredObject o) {
        if (o == null || o.schema) {
            return null;
        }
        Attribute a = findAttribute(o.clsLoid, "o_ts_timestamp");
        if (a == null || a.offset < 0 || a.offset + 4 > o.body.length) {
            return null;
        }
        return Integer.valueOf(ByteBuffer.wrap(o.body).getInt(a.offset));
    }

    /** Reads a dynamic string field. */
    public static String string(byte[] body, int field) {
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
        return new String(body, pos, n);
    }

    /** Reads a dynamic LOID array field. */
    public static long[] loids(byte[] body, int field) {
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
