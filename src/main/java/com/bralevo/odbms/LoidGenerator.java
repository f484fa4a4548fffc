package com.bralevo.odbms;

import com.bralevo.odbms.common.Level;
import com.bralevo.odbms.common.Logger;
import com.bralevo.odbms.net.IRequest;
import com.bralevo.odbms.net.LoidUtil;
import com.bralevo.odbms.net.NetStatistics;

import java.io.IOException;

/**
 * LoidGenerator allocates a batch of loids from the database and cycles through them until they
 * are used up. Allocating loids in batches reduces the number of client/server requests.
 * <p/>
 * This class is thread safe.
 */

public final class LoidGenerator {

    private final static boolean LOGGING = PackageHelper.isLogging();
    private final static Logger LOGGER = PackageHelper.getLogger();
    private final static String LOGNAME = LoidGenerator.class.getName();

    /**
     * The -1 start values with zero remaining make the first next call allocate a batch.
     */
    private int _dbid = -1;
    private int _objid1 = -1;
    private long _objid2 = -1;
    private int _remaining;
    private final int loidBatchSize;
    /**
     * Changed only by LoidGeneratorFactory while it holds its own lock.
     */
    public int referenceCount;

    public LoidGenerator(int loidBatchSize) {
        this.loidBatchSize = loidBatchSize;
    }

    /**
     * Allocates and returns a new loid.
     *
     * @param con the connection used when a new batch must be allocated.
     * @param statistics the network statistics for the allocation request.
     */
    public synchronized long next(Connection con, NetStatistics statistics) throws IOException {

        if (LOGGING) {
            LOGGER.entering(LOGNAME, "next");
        }

        // Here con may be null only if hasNext is true, which is the case for the call made by
        // getIfAvailable.
        if (!hasNext()) {
            allocate(con, loidBatchSize, statistics);
        }

        long dbid = _dbid;
        long objid1 = _objid1;
        // Packs 15 bits of dbid at bit 48 and 16 bits of objid1 at bit 32 before adding objid2;
        // for example dbid 2 with objid1 1 and objid2 5 gives 0x0002000100000005.
        long loid = ((dbid & 0x7fffL) << 48) +
                ((objid1 & 0xffffL) << 32) +
                _objid2;
        // An objid2 of -1 rolls over into the next objid1, and hasNext then stops at objid1 0xffff
        // so the 16-bit field does not overflow.
        if (_objid2 == -1) {
            _objid2 = 0;
            _objid1++;
        } else {
            _objid2++;
        }
        _remaining--;

        if (LOGGING) {
            LOGGER.log(Level.FINEST, "Current setting is [{0}], [{1}], [{2}]",
                    new Object[] { new Integer(_dbid), new Integer(_objid1), new Long(_objid2)});
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "next", PackageHelper.asString(loid));
        }

        return loid;

    }

    /**
     * Also false when objid2 is -1 or objid1 is 0xffff, so a new batch is fetched even if some
     * loids remain.
     */
    private boolean hasNext() {
        if (_remaining > 0 && _objid2 != -1 && _objid1 != 0xffff) {
            return true;
        }
        return false;
    }

    /**
     * Gets the next allocated LOID if it doesn't require allocating from the database.
     * @return <code>0</code> if no loid is available, or the next loid.
     */
    public synchronized long getIfAvailable() throws IOException {
        if (hasNext()) {
            // Safe to pass nulls because hasNext is true, so next will not allocate.
            return next(null, null);
        }
        // Zero means none available; real loids are never zero once dbid is nonzero.
        return 0;
    }

    /**
     * Forces allocation of the specified number of loids.
     *
     * @param connection the connection to the target database.
     * @param num the number of loids to allocate.
     * @param statistics the network statistics for the request.
     */
    private void allocate(Connection connection, int num, NetStatistics statistics) throws IOException {

        if (LOGGING) {
            LOGGER.entering(LOGNAME, "allocate", new Integer(num));
        }
        final IRequest request = connection.getUIDNewRequest(num, statistics);
        request.execute();
        PackageHelper.throwIfDatastoreError(LOGNAME, "allocate", request, connection.getConnectionInfo(), connection.getDatastoreInfo());
        set(request.getLOID(), num);

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "allocate", PackageHelper.asString(request.getLOID()));
        }
    }

    /**
     * Sets the next loid to use and the number.
     *
     * @param loid the next loid.
     * @param num the number of objects you can use starting at loid
     */
    public synchronized void set(long loid, int num) {

        if (LOGGING) {
            LOGGER.entering(LOGNAME, "set", new Object[]{
                PackageHelper.asString(loid),
                new Integer(num)
            });
        }
        _dbid = LoidUtil.getDBID(loid);
        _objid1 = LoidUtil.getOBJID1(loid);
        _objid2 = LoidUtil.getOBJID2(loid);
        _remaining = num;
        if (LOGGING) {
            LOGGER.log(Level.FINEST, "Current setting is [{0}], [{1}], [{2}]",
                    new Object[] { new Integer(_dbid), new Integer(_objid1), new Long(_objid2)});
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "set");
        }
    }

    /**
     * Clears the cached loids so that the next call to <code>next</code> allocates
     * a new batch from the database.
     */
    public synchronized void clear() {
        // Only the count is reset; the fields stay until the next set replaces them.
        _remaining = 0;
    }
}
