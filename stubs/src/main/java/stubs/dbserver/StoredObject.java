// Stand-in for the database server: in-memory, for tests and local runs only.
package stubs.dbserver;

import java.util.Arrays;

/**
 * One stored object: the meta info the client sends with GWRITE and the body bytes it wrote.
 * Class objects (class "class", LOID 1) and attribute objects (class "attribute", LOID 2) are
 * stored like any other object, with {@code schema} set.
 */
public final class StoredObject {
    public final long loid;
    public final byte stsOm;
    public final byte stsSm;
    public final short ndx;
    public final int clsId;
    public final long clsLoid;
    public final long parLoid;
    public final boolean schema;
    /** The body, unpadded (its length is the object's length). */
    public final byte[] body;

    public StoredObject(long loid, byte stsOm, byte stsSm, short ndx, int clsId, long clsLoid,
                        long parLoid, boolean schema, byte[] body) {
        this.loid = loid;
        this.stsOm = stsOm;
        this.stsSm = stsSm;
        this.ndx = ndx;
        this.clsId = clsId;
        this.clsLoid = clsLoid;
        this.parLoid = parLoid;
        this.schema = schema;
        this.body = body;
    }

    /** Same meta info and body. */
    public boolean sameAs(StoredObject o) {
        return o != null && loid == o.loid && clsLoid == o.clsLoid && schema == o.schema
                && Arrays.equals(body, o.body);
    }
}
