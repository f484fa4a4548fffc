package com.bralevo.odbms.net;

import com.bralevo.odbms.common.Level;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * This class represents the RPC that does object locking. It has been
 * implemented to allow for locking of large numbers of objects.
 * Type 4 request; the locks are streamed if there are too many of them to
 * fit into the request itself.
 */
public final class RPC_OBJ_GLOCK extends StreamedRPC {

	public static final int TYPE = 1;
	
    /**
     * The <code>boolean</code> value to indicate if the logging is on/off for
     * this class.
     */
    private static final boolean LOGGING 
    	= PackageHelper.isLoggable(RPC_OBJ_GLOCK.class);
    
    /**
     * The name of this class.
     */
    private static final String LOGNAME = RPC_OBJ_GLOCK.class.getName();
    
    /**
     * Requests with at most this many objects carry their lock entries inside the message itself;
     * any more and every entry goes into the separate stream instead.
     */
    private static final int MAX_LOCKS_IN_ENET_MSG = 12;
    
    /**
     * Protocol bit values for each lock entry's options short; initialize translates the caller's
     * option bits into these.
     */
    private static final int SM_WAIT = 1;
    private static final int SM_DOWNGRADE_CONDITIONAL = 2;
    private static final int SM_DOWNGRADE = 32;
    private static final int SM_OBJ_ONLY = 16384;
    
    /**
     * The objects to lock.
     */
    private NetObject[] _objs; 
    
    // buffer for us if we need to stream the loids
    private final ByteBuffer _locks = ByteUtil.allocateDirect(16384);
    
	/**
	 * Construct an object which encapsulates information about a RPC
	 * 
	 * @param sc
	 *            <code>SocketChannel</code> to which information is sent.
	 * 
	 */
    public RPC_OBJ_GLOCK(SocketChannel sc) {
        super(sc);
    }
    
    /**
     * Initializes a type 4 request to lock a group of objects.
     * 
     * @param loids
     *            The <code>LOID</code>s to create <code>NetObject</code>s
     *            from.
     * @param lock
     *            The <code>lock</code> to acquire.
     * @param options
     *            Any special options to use.
     * @param statistics
     *            The statistics to gather.
     */
    public void initialize(long[] loids, short lock, short options, 
    		NetStatistics statistics) {
        
    	// A null loid array becomes an empty request rather than failing, so the NetObject
    	// overload always receives a non-null array.
    	NetObject[] nobjs;
    	
    	if (loids != null) {
    		nobjs = new NetObject[loids.length];
    		for (int i=0; i<loids.length; ++i) {
    			nobjs[i] = new NetObject(loids[i]);
    		}
    	} else {
    			nobjs = new NetObject[0];
    	}
    	
    	initialize(nobjs, lock, options, statistics);
    
    }
    
    /**
     * Initializes a group lock request.
     * 
     * @param objs
     *            The objects to lock.
     * @param lock
     *            The <code>lock</code> to acquire.
     * @param options
     *            Any special options to use.
     * @param statistics
     *            The statistics to gather.
     */
    public void initialize(NetObject[] objs, short lock, short options,
            NetStatistics statistics) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "initialize", new Object[] {
                    Integer.valueOf(objs.length), Short.valueOf(lock), 
                    Integer.valueOf(options) });
        }
        // Base initialization runs before the statistics hook so that _statistics is already set
        // when entering is reported.
        initialize(statistics);
        if (_statistics != null)
            _statistics.entering(this);
        if (LOGGING) {
            LOGGER.log(Level.INFO, "Initializing [{0}]", LOGNAME);
        }
        
        _objs = objs;
        
        // create the options
        short rpcOptions = 0;
        
        // wait
        if ((options & 2) == 0) {
            // The caller's bit 0x2 means "don't wait", so wait is the default and is only dropped
            // when that bit is set.
            rpcOptions |= SM_WAIT;
        }
        
        // down grade
        if ((options & 1) != 0) {
            rpcOptions |= SM_DOWNGRADE;
        }
        
        // down grade conditional
        if ((options & 0x10) != 0) {
            rpcOptions |= SM_DOWNGRADE_CONDITIONAL;
        }
        
        // obj only
        if ((options & 0x20) != 0) {
            rpcOptions |= SM_OBJ_ONLY;
        }
        
        // need streaming?
        initializeType4Request((short) 85, 
        		objs.length > MAX_LOCKS_IN_ENET_MSG, _objs.length);
        
        // Each entry is 20 bytes: two 8-byte loids and two 2-byte shorts. With 12 entries, 240
        // bytes go into the message.
        if (objs.length <= MAX_LOCKS_IN_ENET_MSG) {
            if (LOGGING) {
                LOGGER.log(Level.FINER, "Putting [{0}] locks into request itself", 
                        new Integer(objs.length));
            }
            // loids, lock mode, wait option, downgrade
            for (int i = 0; i < objs.length; ++i) {
                _enetmsg.putLong(objs[i]._smLoid);
                _enetmsg.putLong(objs[i]._smClsLoid);
                _enetmsg.putShort(lock);
                _enetmsg.putShort(rpcOptions);
            }
        } else {
            if (LOGGING) {
                LOGGER.log(Level.FINER, "[{0}] locks will be streamed", 
                        new Integer(objs.length));
            }
            // More than 819 entries (16384 / 20) need a new buffer; otherwise the shared
            // 16384-byte buffer is reused with its limit set to the entry count. For example, 100
            // objects use 2000 bytes of it.
            if ((objs.length * Constants.RPC_SIZEOF_LOCK_INFO) > _locks.capacity()) {
                _stream = ByteUtil.allocateDirect(objs.length * Constants.RPC_SIZEOF_LOCK_INFO);
            } else {
                _stream = _locks;
                _stream.clear();
                _stream.limit(objs.length * Constants.RPC_SIZEOF_LOCK_INFO);
            }
            // loids, lock mode, wait option, downgrade
            for (int i = 0; i < objs.length; ++i) {
                _stream.putLong(objs[i]._smLoid);
                _stream.putLong(objs[i]._smClsLoid);
                _stream.putShort(lock);
                _stream.putShort(rpcOptions);
            }
            // Flip so the filled entries are ready to be written out from position zero.
            _stream.flip();
        }
        
        // our finished request needs some additional information
        finalizeType4Request();
        
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "initialize");
        }
    }
    
    /*
     * This is used to read our locking information. This locking information 
     * might be streamed and so we might need to read more than one message
     * here.
     * 
     * (non-Javadoc)
     * 
     * @see com.bralevo.odbms.net.RPC#read()
     */
    @Override
    public final void read() throws IOException {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "read");
        }
        // flag if we should keep on waiting
        boolean finished = false;
        // loop as long as the flag needs it
        while (!finished) {
            // get the start time
            long time = (_statistics != null 
                    ? _statistics.time() : 0);
            // our length to read
            int bytes = 0;
            // did we manage to fill up the remaining of the enet buffer?
            if (_enetmsg.hasRemaining()) {
                // While the message buffer still has room, the header response has not fully
                // arrived; readHeader decides whether a streamed part follows.
                bytes = readAll(_enetmsg);
                if (_statistics != null) {
                    _statistics.update(1, bytes);
                    _statistics.updateTime(3, time);
                }
                // readHeader returns false only for a streamed reply, and it has already set up
                // _stream and drained _enetmsg, so the next pass takes the stream branch.
                finished = readHeader();
            } else if (_stream != null) {
	            // need to read some more info?
	            if(_stream.hasRemaining()) {
		            bytes = readAll(_stream);
		            if (_statistics != null) {
		                _statistics.update(1, bytes);
		                _statistics.updateTime(3, time);
		            }
		            // After readAll the buffer sits at its limit, so it is flipped back before the
		            // lock entries are parsed.
		            _stream.flip();
		            readLocks();
		            finished = true;
	            }
            }
        }
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "read");
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.bralevo.odbms.net.RPC#complete()
     */
    @Override
    public final int complete() throws IOException {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "complete");
        }
        if (LOGGING) {
            LOGGER.info("Completed");
        }
        // Dropping the stream here keeps a later read from treating a stale buffer as a streamed
        // reply, because readLocks picks the stream whenever it is non-null.
        _stream = null;
        if (_statistics != null) {
            _statistics.update(4, 1L);
            _statistics.updateTime(5, this._startTime);
            _statistics.exiting(this);
        }
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "complete", new Integer(_error));
        }
        return _error;
    }
    
    /**
     * @see com.bralevo.odbms.net.RPC#getNetObjects()
     */
    @Override
    public NetObject[] getNetObjects() {
        return _objs;
    }
    
    /*
     * There is an initial header in the response to us
     */
    private boolean readHeader() throws IOException {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "readHeader");
        }
        
        boolean finished = false;
        
        Type4Response response = getType4Response();
        
        if (_error != 0) {
            if (LOGGING) {
                LOGGER.log(Level.INFO, "Error [{0}] returned", new Integer(
                        _error));
            }
            finished = true;
        } else {
            if (LOGGING) {
                LOGGER.log(Level.FINEST, "[{0}] locks recieved", new Integer(
                        response.num));
            }
            if (response.streaming) {
                if (LOGGING) {
                    LOGGER.log(Level.FINEST, "Lock info is streamed");
                }
                // Set up our buffer and get it to read out of _enetmsg
                // first
                if (_stream == null || response.num < 0
                        || (long) response.num * Constants.RPC_SIZEOF_LOCK_INFO > _stream.capacity()) {
                    throw new IOException("Invalid number of locks ["
                            + response.num + "]");
                }
                _stream.clear();
                _stream.limit(response.num * Constants.RPC_SIZEOF_LOCK_INFO);
                if (LOGGING) {
                    LOGGER.log(Level.FINEST, "Buffer capacity is [{0}]", 
                            new Integer(_stream.remaining()));
                }
                // Marking the message as consumed makes read() move on to the stream branch.
                _enetmsg.position(_enetmsg.limit());
            } else {
                readLocks();
                finished = true;
            }
        }
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "readHeader", new Boolean(finished));
        }
        return finished;
    }
    
    /*
     * Reads the granted locks into the objects.
     */
    private void readLocks() {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "readLocks");
        }
        // A non-streamed reply is parsed straight from the message buffer. This relies on _stream
        // being null, which holds only if the request itself was not streamed.
        ByteBuffer locks = (_stream == null ? _enetmsg : _stream);
        // get the locks
        for (int i = 0; i < _objs.length; i++) {
            // TODO need to check these are ok?
            locks.getLong();  // loid
            locks.getLong();  // cls loid
            final short lock = locks.getShort();
            locks.getShort(); // poptions
            if (LOGGING) {
                LOGGER.log(Level.FINEST, "Lock on object [{0}] is [{1}]", 
                        new Object[] {_objs[i], new Short(lock) });
            }
            _objs[i]._lock = lock;
        }
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "readLocks");
        }
    }

	@Override
	public int getResultId() {
		// -1: this RPC produces no result id.
		return -1;
	}

}
