package com.bralevo.core.server;

import com.bralevo.core.common.OID;
import com.bralevo.core.common.SortableBase;

/**
 * A structure which allows storing OIDs and accessing them quickly by
 * getting the OID's index.
 */
public abstract class OIDGraph extends SortableBase {

    /**
     * Determine the index of oid in this graph.
     */
    public abstract int indexOf(OID oid);

}
