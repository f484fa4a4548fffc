package com.bralevo.odbms.net;

import com.bralevo.odbms.common.Level;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * The RPC used to lock a single object at a time.
 * 
 */
public final class RPC_OBJ_LOCK extends StreamedRPC {

    /**
     * The RPC type identifier.
     */
    public static final int TYPE = 4;

    public static final short NONE = 0;

    public static final short NO_WAIT_OPTION = 1;

    public static final short DOWNGRADE_LOCKS_OPTION = 2;

    private static final boolean LOGGING = PackageHelper.isLoggable(RPC_OBJ_LOCK.class);

    private static final String LOGNAME = RPC_OBJ_LOCK.class.getName();

    /**
     * Wire bits for the request's options short, mapped from NO_WAIT_OPTION and
     * DOWNGRADE_LOCKS_OPTION.
     */
    static final int SM_WAIT = 0x01; // 1

    static final int SM_DOWNGRADE = 0x20; // 32

    private NetObject _obj;

    /**
     * Create a new RPC_OBJ_LOCK.
     * 
     * @param sc
     *            The SocketChannel to use for reading and writing.
     */
    public RPC_OBJ_LOCK(SocketChannel sc) {
        super(sc);
    }

    /**
     * Initialize this RPC for reuse including the ENETMessage.
     * 
     * @param obj
     *            The object to change locks.
     * @param lock
     *            The lock to change to.
     * @param options
     *            The options, a set of NO_WAIT_OPTION and
     *            DOWNGRADE_LOCKS_OPTION or just NONE.
     * @param statistics
     *            The NetStatistics to use.
     */
    public void initialize(NetObject obj, short lock, short options,
            NetStatistics statistics) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "RPC_OBJ_LOCK", new Object[] {obj,
                    new Short(lock), new Integer(options)});
        }

        initialize(statistics);
        if (_statistics != null) {
            _statistics.entering(this);
        }

        if (LOGGING) {
            LOGGER.log(Level.INFO, "Initializing [{0}]", LOGNAME);
        }

        // Kept so that read() can store the granted lock on this object.
        _obj = obj;

        short rpcOptions = 0;

        // Waiting is the default. Only NO_WAIT_OPTION turns it off.
        if ((options & NO_WAIT_OPTION) == 0x0) {
            rpcOptions |= SM_WAIT;
        }

        if ((options & DOWNGRADE_LOCKS_OPTION) != 0x0) {
            rpcOptions |= SM_DOWNGRADE;
        }

        /*
         * Reset the buffer ready for another initialization.
         */
        _enetmsg.clear();

        /*
         * First initialize the ENETMessage of the request. This will be a type
         * 4 request for 1 object.
         */
        initializeType4Request((short) 85, false, 1);

        /*
         * Write the object to the buffer.
         */
        _enetmsg.putLong(obj._smLoid);
        // Each request entry is loid, class loid, lock and options, 8+8+2+2 = 20 bytes, for the
        // single object announced above.
        _enetmsg.putLong(obj._smClsLoid);
        _enetmsg.putShort(lock);
        _enetmsg.putShort(rpcOptions);

        /*
         * Finalize the request.
         */
        finalizeType4Request();

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "RPC_OBJ_LOCK");
        }
    }

    @Override
    public final void read() throws IOException {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "read");
        }

        long time = _statistics != null ? _statistics.time() : 0L;
        int bytes = 0;

        // One pass only. Nothing is read when _enetmsg has no bytes remaining.
        if (_enetmsg.hasRemaining()) {

            bytes = readAll(_enetmsg);

            if (_statistics != null) {
                _statistics.update(1, bytes);
                _statistics.updateTime(3, time);
            }

            /*
             * Get the number of object responses.
             */
            RPC.Type4Response response = getType4Response();

            if (_error == 0) {

                if (LOGGING) {
                    LOGGER.log(Level.FINEST, "[{0}] locks recieved", new Integer(
                            response.num));
                }

                /*
                 * Read the lock response for the object.
                 */
                _enetmsg.getLong();
                _enetmsg.getLong();
                // The reply entry mirrors the request. The two loids before the lock and the
                // options short after it are skipped.
                short lock = _enetmsg.getShort();
                _enetmsg.getShort();

                if (LOGGING) {
                    LOGGER.log(Level.FINEST,
                            "Lock on object [{0}] is [{1}]", new Object[] {
                                    _obj, new Short(lock)});
                }

                // Reached only when _error is 0. On an error, the object's lock is left unchanged.
                _obj._lock = lock;
            }
        }

        if (LOGGING) {
            LOGGER.log(Level.FINEST, "[{0}] bytes read", new Long(bytes));
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "read");
        }
    }

    @Override
    public final int complete() throws IOException {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "complete");
        }

        if (LOGGING) {
            LOGGER.info("Completed");
        }

        if (_statistics != null) {
            _statistics.update(4, 1L);
            _statistics.updateTime(5, _startTime);
            _statistics.exiting(this);
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "complete", new Integer(_error));
        }

        // 0 means success, and only then has read() updated the object's lock.
        return _error;
    }

    /**
     * Get the object being locked.
     * 
     * @return The object of this request.
     */
    public NetObject getObject() {
        return _obj;
    }
}
