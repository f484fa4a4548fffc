package com.bralevo.odbms.net;

import com.bralevo.odbms.common.Level;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * <p>
 * This class represents the RPC that does object reading. It has been
 * implemented to allow for reading of large numbers of objects. Request which
 * might trigger streamed response. The request carries the options, the
 * number of loids and the size of the stream buffer, followed by the loids.
 * 
 * Response: int4 - number of loids in response (0 if error). int4 - length
 * of data including this header. int4 - error. Then a marker telling whether
 * the chunk contains schema objects, followed by the objects.
 * </p>
 * 
 */
public final class RPC_OBJ_GREAD extends StreamedRPC {

	public static final int TYPE = 2;
	
    /**
     * Flag to make it easy to turn on logging for this class independant to
     * others.
     */
    private static final boolean LOGGING = PackageHelper.isLoggable(RPC_OBJ_GREAD.class);
    
    // Our location in the code for logging
    private static final String LOGNAME = RPC_OBJ_GREAD.class.getName();
    
    /**
     * Bits placed in the upper 16 bits of the first request int; the lock mode occupies the lower
     * bits.
     */
    private static final int GRP_READ_DOWN_GRADE_LOCKS = 1;
    
    private static final int GRP_OPTIMIZED = 64;
    
    private static final int GRP_CSR_DROP_RLOCKS = 2;
    
    private static final int GRP_DOWN_GRADE_LOCK_TO_PREVIOUS = 32;
    
    private static final int GRP_NO_SCHEMA = 16;
    
    private static final int CHUNK_HEADER_SIZE = 16;
    
    /**
     * The first 26 loids (208 bytes) travel in the message; any remaining loids are streamed.
     */
    private static final int MAX_LOIDS_IN_ENET_MSG = 26;

    private NetObject[] _objs;
    
    private final List _schemaObjects = new ArrayList();
    
    private final Set _objectsNotFound = new HashSet();
    
    private ByteBuffer _chunk;
    
    private int _objsIdx;
    
    private NetObject _currentObject;

	/**
	 * Construct an object which encapsulates information about a RPC
	 * 
	 * @param sc
	 *            <code>SocketChannel</code> to which information is sent.
	 * 
	 */
    public RPC_OBJ_GREAD(SocketChannel sc) {
        super(sc);
    }

    /**
     * Initializes a group read request.
     * 
     * @param objs
     *            The objects to read.
     * @param lock
     *            The <code>lock</code> to acquire.
     * @param options
     *            Any special options to use.
     * @param bufferSize
     *            The size of the upload buffer to use.
     * @param statistics
     *            The statistics to gather.
     */
    public void initialize(NetObject[] objs, short lock, short options,
            int bufferSize, NetStatistics statistics) {
        
        if (LOGGING) {
            LOGGER
                    .entering(LOGNAME, "initialize", new Object[] {
                            new Integer(objs.length), new Short(lock),
                            new Integer(options), new Integer(bufferSize) });
        }
        
        // objects get set right away because we might skip some stuff if there
        // are no objects
        _objs = objs;
        
        // just clear our schems and store our objects
        _schemaObjects.clear();
        _objectsNotFound.clear();
        _currentObject = null;
        _objsIdx = 0;
        _stream = null;
        
        // make some optimisation here
        if (objs.length == 0) {
            // An empty request is never sent. write, read and complete all check the length, and
            // _error is cleared so complete reports success.
            _error = 0;
            return;
        }
        
        initialize(statistics);
        if (_statistics != null) {
            _statistics.entering(this);
        }
        if (LOGGING) {
            LOGGER.log(Level.INFO, "Initializing [{0}]", LOGNAME);
        }
        
        // setup our chunk reading
        if ((_chunk == null) 
                || (_chunk.capacity() != bufferSize)) {
            // The chunk buffer is reused across calls and reallocated only when the requested size
            // changes. Its capacity is sent to the server as the chunk size, and each chunk body
            // must fit in it.
            _chunk = ByteUtil.allocateDirect(bufferSize);
        }
        _chunk.clear();
        
        // build options
        int rpcOptions = lock;
        
        int groupReadOptions = 0;
        
        // reads our objects optimised
        groupReadOptions |= GRP_OPTIMIZED;
        
        // do we need to get the schema?
        if ((options & 8) != 0) {
            groupReadOptions |= GRP_NO_SCHEMA;
        }

        // down grade read locks?
        if ((options & 1) != 0) {
            groupReadOptions |= GRP_READ_DOWN_GRADE_LOCKS;
        } 
        
        
        // down grade locks to previous?
        if ((options & 0x10) 
                != 0) {
            groupReadOptions |= GRP_DOWN_GRADE_LOCK_TO_PREVIOUS;
        }
        
        // put the option together
        rpcOptions |= (groupReadOptions << 16);
        
        boolean streamed = objs.length > MAX_LOIDS_IN_ENET_MSG;
        
        int[] requestInts = new int[5];
        requestInts[0] = rpcOptions;
        requestInts[1] = objs.length;
        requestInts[2] = _chunk.capacity();
        
        // build request
        initializeRequest(1, (short)138 , streamed, requestInts, new short[1], 0L);
        
        for (int i = 0; i < objs.length && i < MAX_LOIDS_IN_ENET_MSG; i++) {
            if (LOGGING) {
                LOGGER.log(Level.FINEST, "Putting [{0}] into message",
                        LoidUtil.asString(objs[i]._smLoid));
            }
            _enetmsg.putLong(objs[i]._smLoid);
        }
        
        // The length declared for the request covers every loid at 8 bytes each, including those
        // that follow in the stream.
        finalizeRequest(objs.length * 8);

        if (objs.length > MAX_LOIDS_IN_ENET_MSG) {
            if (LOGGING) {
                LOGGER.log(Level.FINER, "[{0}] loids will be streamed", new Integer(
                        objs.length - MAX_LOIDS_IN_ENET_MSG));
            }
            // need enough room to hold the rest
            if (_chunk.capacity() >= (objs.length - MAX_LOIDS_IN_ENET_MSG) * 8) {
                _stream = _chunk;
                _stream.clear();
            } else {
                _stream = ByteUtil
                        .allocateDirect((objs.length - MAX_LOIDS_IN_ENET_MSG) * 8);
            }
            for (int i = MAX_LOIDS_IN_ENET_MSG; i < objs.length; ++i) {
                if (LOGGING) {
                    LOGGER.log(Level.FINEST, "Putting [{0}] into message",
                            LoidUtil.asString(objs[i]._smLoid));
                }
                _stream.putLong(objs[i]._smLoid);
            }
            _stream.flip();
            
        }
        
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "initialize");
        }
    }
    
    @Override
    public final void write() throws IOException {
        if (_objs.length > 0)
            super.write();
    }

    /**
     * Reads all chunks from the stream and collates them all into the a
     * resultant objects.
     * 
     * <pre>
     *  Response format: int4 - number of loids in response (0 if error). int4 -
     *  length of data including this header. int4 - error. Marker telling
     *  whether the chunk contains schema objects.
     *  * repeating objects, each aligned to 4 bytes:
     * 	SM_STATUS_BYTE+1 
     * 	SM_NDX
     *  SM_LEN 
     *  META INFO
     *  LOCK MODE+1+1 
     *  DATA		
     * </pre>
     * 
     * @see com.bralevo.odbms.net.RPC#read()
     */
     @Override
     public final void read() throws IOException {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "read");
        }
        // still got some to read?
        if (_objs.length == 0) return;
        // we are finished if we read them all
        boolean finished = false;
        // read in all our objects
        while (!finished) {
            // get the next chunk
            readChunk();
            // was there an error?
            if (_error != 0) {
                finished = true;
            } else {
                // finised reading all                            
                if (_objsIdx == _objs.length) { 
                    if (_currentObject == null) {
                        finished = true;
                    }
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
        if (_statistics != null && _objs.length > 0) {
            _statistics.update(4, 1L);
            _statistics.updateTime(5, this._startTime);
            _statistics.exiting(this);
        }
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "complete", Integer.valueOf(_error));
        }
        _stream = null;
        return _error;
    }

    public final List getSchemaObjects() {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "getSchemaObjects");
        }
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "getSchemaObjects",
                    new Integer(_schemaObjects.size()));
        }
        return _schemaObjects;
    }
    
    /**
     * @see com.bralevo.odbms.net.RPC#getObjectsNotFound()
     */
    @Override
    public Set getObjectsNotFound() {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "getObjectsNotFound");
        }
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "getObjectsNotFound",
                    new Integer(_objectsNotFound.size()));
        }
        return _objectsNotFound;
    }
    
    /**
     * Returns the objects of this request.
     */
    public NetObject[] getObjects() {
        return _objs;
    }
    
    /*
     * Reads a single chunk and stores it in the object currently being read. A
     * chunk can contain one or several objects entirely or be a subset of the
     * object being read.
     */
    private void readChunk() throws IOException {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "readChunk");
        }
        // get the start time
        long time = _statistics != null ? _statistics.time() : 0;
        // read in our header
        _chunk.clear();
        // Each chunk begins with a fixed 16-byte header. Only that much is read first, so the size
        // of the body is known before it is read.
        _chunk.limit(CHUNK_HEADER_SIZE);
        readAll(_chunk);
        if (_statistics != null) {
            _statistics.update(1, CHUNK_HEADER_SIZE);
            _statistics.updateTime(3, time);
        }
        if (LOGGING) {
            LOGGER.log(Level.FINEST, "[{0}] bytes read", 
                    new Long(CHUNK_HEADER_SIZE));
        }
        // flip to read mode
        _chunk.flip();
        // get the length of the chunk and objects
        int numObjs = _chunk.getInt();
        int chunkSize = _chunk.getInt();
        _error = _chunk.getInt();
        boolean containsSchemaObjs = ByteUtil.getBoolean(_chunk);
        // The body must fit in the chunk buffer, and a size below 16 would give a negative limit.
        if (chunkSize < CHUNK_HEADER_SIZE
                || chunkSize - CHUNK_HEADER_SIZE > _chunk.capacity()) {
            throw new IOException("Invalid chunk size [" + chunkSize + "]");
        }
        // read in the entire chunk
        _chunk.clear();
        // The body overwrites the header in the same buffer, so header fields must already be
        // decoded.
        _chunk.limit(chunkSize - CHUNK_HEADER_SIZE);
        readAll(_chunk);
        _chunk.flip();
        // process any errors
        if (_error != 0) {
            // Error 1099 is returned without reading an error stack. Any other error reads the
            // stack that follows in the chunk.
            if (_error != 1099) // TODO normal for group read I/Io error
                readErrorStack();
            return;
        }
        if (LOGGING) {
            LOGGER.log(Level.FINE, "[{0}] {1}objects in chunk", new Object[] {
                    new Integer(numObjs),
                    (containsSchemaObjs ? "schema " : "") });
        }

        // read in all the objects for this chunk
        while (numObjs > 0) {
            // how much stuff do we have as of now?
            if (LOGGING) {
                LOGGER.log(Level.FINE,
                        "[{0}] bytes remaining in chunk, [{1}] objects to be read",
                        new Object[] { Integer.valueOf(_chunk.remaining()),
                                new Integer(numObjs) });
            }
            // no object initialized?
            if (_currentObject == null) {
                // first up, allign...
                int alignment = _chunk.position() % 4;
                // Every object record starts on a 4-byte boundary within the chunk body. For
                // example, at position 10 two bytes are skipped.
                if (alignment != 0) {
                    if (LOGGING) {
                        LOGGER.log(Level.FINEST, "Skipping [{0}] bytes", 
                                new Integer(4 - alignment));
                    }
                    ByteUtil.skip(_chunk, 4 - alignment);
                }

                // no object created yet?
                if (containsSchemaObjs) {
                    // Schema objects are new objects collected separately; they do not use up
                    // entries from the request array.
                    _currentObject = new NetObject();
                    _schemaObjects.add(_currentObject);
                    _currentObject.setIsSchema(true);
                } else {
                    // Ordinary objects are matched to the request array strictly by position.
                    if (_objsIdx >= _objs.length) {
                        throw new IOException(
                                "More objects in response than requested");
                    }
                    _currentObject = _objs[_objsIdx++];
                }
                // read meta info
                byte smStsOm = _chunk.get();
                byte smStsSm = _chunk.get();
                short smNdx = _chunk.getShort();
                int smLen = _chunk.getInt();
                // object not found?
                if (smLen == -1) {
                    _chunk.position(_chunk.position() + 32);
                    _objectsNotFound.add(_currentObject);
                    _currentObject = null;
                    numObjs--;
                    continue;
                }
                // Any other negative length cannot be sized, so the stream is treated as corrupt.
                if (smLen < 0) {
                    throw new IOException("Invalid object length [" + smLen + "]");
                }
                _currentObject.readMetaInfo(smStsOm, smStsSm, smNdx, smLen,
                        _chunk);
                // continue with the lock
                _currentObject._lock = _chunk.getShort();
                ByteUtil.skip(_chunk, 2); // poptions?
                if (LOGGING) {
                    LOGGER.log(Level.FINER, "Object [{0}] len is [{1}]",
                            new Object[] { _currentObject, 
                                    new Integer(_currentObject
                                            .getSmLen()) });
                }
               
            }
            
            // pump out the data if we have some
            if (!_chunk.hasRemaining())
                break;
            else {
               // do we have the full chunk of data remaining?

                ByteBuffer _bytes = _currentObject.getBytes();
                // a partly read object only needs the rest of its data
                int len =_currentObject.isReadable() 
                    ? _bytes.remaining() : _currentObject._smLen;
                
                if (len <= _chunk.remaining()) {
                    if (LOGGING) {
                        LOGGER.log(Level.FINER,
                            "[{0}] is contained in buffer, reading from position [{1}]",
                            new Object[] { _currentObject, 
                                new Integer(_chunk.position()) });
                    }
                    // A slice is used so that copying does not move the chunk's position; the
                    // position is advanced by len afterwards.
                    ByteBuffer slice = _chunk.slice();
                    slice.limit(len);
                    // setup our buffer 
                    if ((_bytes == null) 
                       || (_bytes.capacity() < _currentObject._smLen)) {
                    	// allocate a new buffer if we need one
                    	if (LOGGING) {
                    		LOGGER.log(Level.FINEST, "Allocating [{0}] bytes for buffer",
                    				new Integer(_currentObject._smLen));
                    	}
                    	ByteBuffer bytes = ByteUtil.allocate(_currentObject._smLen);  
                    	bytes.put(slice);
                    	bytes.flip();
                    	_currentObject.setBytes(bytes);
                    	_bytes = bytes;
                    	 _currentObject.setReadable();
                    } else {
                    	_bytes.put(slice);
                    	_bytes.flip();
                    	_currentObject.setReadable();
                    }
                    _chunk.position(_chunk.position() + len);
                    _currentObject = null;
                    numObjs--;
                } else {
                    // uncool, move over what we can
                    if (LOGGING) {
                        LOGGER.log(
                                Level.FINER,
                                "[{0}] is bigger than buffer, reading from position [{1}]",
                                new Object[] { LoidUtil
                                        .asString(_currentObject._smLoid),
                                        new Integer(_chunk.position()) });
                    }
    
                    // An object larger than what is left of this chunk is filled across several
                    // chunks. While _currentObject stays set, the next chunk continues the same
                    // object without a new header.
                    if (( _bytes == null) 
                            || ( _bytes.capacity() < _currentObject._smLen)) {
                        if (LOGGING) {
                            LOGGER.log(Level.FINEST, "Allocating [{0}] bytes for buffer", 
                                 new Integer(_currentObject._smLen));
                        }
                        try {
                            _bytes = ByteUtil.allocateDirect(_currentObject._smLen);
                            _currentObject.setBytes(_bytes);
                        } catch (Exception e) {
                            throw new RuntimeException(
                                    "assertion failed, exc was thrown", e);
                        }
                    } else {
                        //  don't allocate anything, just readjust the limit
                        if ( _bytes.capacity() > _currentObject._smLen) {
                            // A reused larger buffer is limited to _smLen so that remaining()
                            // gives the bytes still to come.
                            _bytes.limit(_currentObject._smLen);
                        }
                    }
                    // This copies all the rest of the chunk. The loop then breaks at the
                    // hasRemaining check and the object continues in the next chunk.
                    _bytes.put(_chunk);
                    _currentObject.setReadable();
                    if (LOGGING) {
                        LOGGER.log(Level.FINER, "[{0}] bytes remaining to be read",
                                Integer.valueOf(_bytes.remaining()));
                    }
                } 
            }
           
        }
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "readChunk", Integer.valueOf(numObjs));
        }
    }
    
}
