package com.bralevo.odbms.net;

import com.bralevo.odbms.common.Level;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.LongBuffer;
import java.nio.channels.SocketChannel;

/**
 * The RPC used to perform object writes.
 * 
 */
public final class RPC_OBJ_GWRITE extends StreamedRPC {

    /**
     * The RPC type identifier.
     */
    public static final int TYPE = 3;

    /**
     * Operation codes for the operation argument of initialize. Exactly one is expected; any other
     * value sets no operation flag and leaves nothing sized for writing.
     */
    public static final short WRITE_OPERATION = 1;

    public static final short DELETE_OPERATION = 2;

    public static final short CHECK_TIMESTAMPS_OPERATION = 3;

    /**
     * Option bits for the options argument of initialize. They can be combined with |.
     */
    public static final short NONE = 0;

    public static final short CHECK_TIMESTAMPS_OPTION = 1;

    public static final short WRITE_ISOLATED_OPTION = 2;

    public static final short WRITE_CLUSTERED_OPTION = 4;

    private static final boolean LOGGING = PackageHelper.isLoggable(RPC_OBJ_GWRITE.class);

    private static final String LOGNAME = RPC_OBJ_GWRITE.class.getName();

    /**
     * Wire flags for the request's options word. initialize maps the public options onto these.
     */
    private static final int GRP_WRITE_NEW_STRUCT = 0x02;

    private static final int GRP_WRITE_CHECK_TS = 0x200;

    private static final int GRP_CMP_MOD_THIS_TS_OBJ = 0x800;

    private static final int GRP_WRITE_DELETE = 0x1000;

    private static final int GRP_WRITE_RETURN_DELETED_OBJS = 0x2000;

    private static final int GRP_WRITE_ISOLATE = 0x04; // 4

    private static final int GRP_WRITE_CLUSTER = 0x80; // 128

    /**
     * Per-object flag bits that writeObject puts into each object's meta info.
     */
    private static final int GW_NEW_OBJ = 0x01;

    private static final int GW_CLASS_OBJ = 0x02;

    private static final int GW_CMP_MOD_THIS_TS_OBJ = 0x04;

    private static final int GW_DELETE_THIS_OBJ = 0x08;

    /**
     * The operation type to be performed (e.g. write, delete or
     * checkTimestamps).
     */
    int _operation;

    /**
     * The objects to be written.
     */
    NetObject[] _objs;

    /**
     * The lock to change the objects to.
     */
    short _lock;

    /**
     * The chunk header to hold the chunk size and other various flags.
     */
    final ByteBuffer _chunkHeader;

    /**
     * The object header to hold the meta info of a large object.
     */
    final ByteBuffer _objectHeader;

    /**
     * The chunk of data to hold the various objects.
     */
    final ByteBuffer[] _chunk;

    /**
     * The large object chunk to hold the large objects.
     */
    final ByteBuffer[] _largeObjectChunk;

    /**
     * The current header or chunk to be written / read.
     */
    ByteBuffer[] _buffers;

    /**
     * The loids buffer to store any failed objects.
     */
    ByteBuffer _loids;

    /**
     * If the write RPC is checking timestamps or not.
     */
    boolean _checkTimestamps;

    /**
     * The index of the next object to be written.
     */
    int _objsIdx;

    /**
     * The size of the chunk to be written.
     */
    int _chunkSize;

    /**
     * If the next chunk is the last.
     */
    boolean _lastChunk;

    /**
     * The array of failed objects if applicable.
     */
    long[] _failedObjects;

    /**
     * The array of objects that were not found if applicable.
     */
    long[] _objectsNotFound;

    /**
     * Create a new RPC_OBJ_GWRITE to write objects across the wire.
     * 
     * @param sc
     *            The SocketChannel to use to read / write.
     */
    public RPC_OBJ_GWRITE(SocketChannel sc) {
        super(sc);

        // Sixteen bytes, read back as four ints. Outgoing, it holds the object count, the next
        // chunk size, a zero, and the last-chunk flag with padding. Incoming, readHeader takes the
        // failed-loid count, a skipped int, the error, and another skipped int.
        _chunkHeader = ByteUtil.allocate(Constants.RPC_SIZEOF_CHUNK_HEADER);
        // One object's meta info as writeObject lays it out. Status, index, length, loid, class
        // id, class loid and parent loid take 1+1+2+4+8+4+8+8 = 36 bytes. Flags, padding and a
        // 2-byte lock bring it to 40. nextChunkSize counts the same 40 per object.
        _objectHeader = ByteUtil.allocate(Constants.RPC_SIZEOF_OBJECT_HEADER);
        // The default 16384-byte chunk. initialize replaces it only when bufferSize differs. After
        // writing ends, readHeader may reuse it to receive failed loids.
        _chunk = new ByteBuffer[] {ByteUtil.allocateDirect(16 * 1024)};
        // The third slot takes the object bytes of a large object.
        _largeObjectChunk = new ByteBuffer[] {_chunkHeader, _objectHeader, null};
    }

    /**
     * Initialize this RPC for reuse.
     * 
     * @param objs
     *            The array of objects to write.
     * @param operation
     *            The type of operation, can be either WRITE_OPERATION,
     *            DELETE_OPERATION or CHECK_TIMESTAMPS_OPERATION.
     * @param lock
     *            The lock to set on the objects.
     * @param options
     *            The options to be used can be a set of the options which are
     *            possible: CHECK_TIMESTAMPS, WRITE_ISOLATED, WRITE_CLUSTERED
     *            or just NONE.
     * @param bufferSize
     *            The size of the buffer to use.
     * @param statistics
     *            The NetStatistics instance to use.
     */
    public void initialize(NetObject[] objs, short operation, short lock,
            short options, int bufferSize, NetStatistics statistics) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "initialize", new Object[] {
                    new Integer(objs != null ? objs.length : 0),
                    new Short(operation), new Short(lock), new Short(options),
                    new Integer(bufferSize)});
        }

        initialize(statistics);
        if (_statistics != null) {
            _statistics.entering(this);
        }

        if (LOGGING) {
            LOGGER.log(Level.INFO, "Initializing [{0}]", LOGNAME);
        }

        /*
         * Configure the buffer size or keep the default if it is the same size.
         */
        if (_chunk[0].capacity() != bufferSize) {
            _chunk[0] = ByteUtil.allocateDirect(bufferSize);
        }

        /*
         * Set the internal state based on the passed objects and state.
         */
        _operation = operation;
        // objs must not be null, because objs.length goes into the request below.
        _objs = objs;
        _objsIdx = 0;
        _lock = lock;
        _failedObjects = null;
        _objectsNotFound = null;
        _checkTimestamps = false;
        _loids = null;

        /*
         * Set the option flags for the RPC.
         */
        int rpcOptions = GRP_WRITE_NEW_STRUCT | GRP_WRITE_RETURN_DELETED_OBJS;

        // The new-struct and return-deleted flags are always sent. Isolate and cluster are sent
        // only when requested.
        if ((options & WRITE_ISOLATED_OPTION) != 0x0) {
            rpcOptions |= GRP_WRITE_ISOLATE;
        }
        if ((options & WRITE_CLUSTERED_OPTION) != 0x0) {
            rpcOptions |= GRP_WRITE_CLUSTER;
        }

        /*
         * Set the operation type flags for the RPC.
         */
        if (_operation == CHECK_TIMESTAMPS_OPERATION) {

            // A timestamp check always compares timestamps, whether or not CHECK_TIMESTAMPS_OPTION
            // is given.
            rpcOptions |= GRP_WRITE_CHECK_TS;
            _checkTimestamps = true;
        } else if (_operation == DELETE_OPERATION) {

            if ((options & CHECK_TIMESTAMPS_OPTION) != 0x0) {
                rpcOptions |= GRP_CMP_MOD_THIS_TS_OBJ;
                _checkTimestamps = true;
            }

            rpcOptions |= GRP_WRITE_DELETE;
        } else if (_operation == WRITE_OPERATION) {

            if ((options & CHECK_TIMESTAMPS_OPTION) != 0x0) {
                rpcOptions |= GRP_CMP_MOD_THIS_TS_OBJ;
                _checkTimestamps = true;
            }
        }

        /*
         * Update the next chunk size for the write.
         */
        nextChunkSize(_objsIdx);

        /*
         * Initialize the RPC and finalize it.
         */
        initializeRequest(2, (short) 68, false, new int[] {objs.length,
                _chunkSize, rpcOptions}, null, 0L);

        // The request carries objs.length, the first chunk's size and the flags, so nextChunkSize
        // had to run before initializeRequest. Each later chunk size travels in the header of the
        // chunk before it.
        finalizeRequest();

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "RPC_OBJ_GWRITE");
        }
    }

    @Override
    public final void read() throws IOException {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "read");
        }

        boolean finished = false;

        /*
         * Enter the read loop.
         */
        while (!finished) {

            /*
             * Initialize the bytes read and the start time.
             */
            int bytes = 0;
            long time = _statistics != null ? _statistics.time() : 0L;

            if (_chunkHeader.hasRemaining()) {

                /*
                 * First read the info chunk header.
                 */
                bytes = readAll(_chunkHeader);

                if (_statistics != null) {
                    _statistics.updateTime(3, time);
                }

                // After readHeader the header has nothing remaining, so the next pass reads the
                // loid list if one was announced.
                readHeader();
            } else if (_loids != null) {

                /*
                 * Read any failed objects.
                 */
                bytes = readAll(_loids);

                if (_statistics != null) {
                    _statistics.updateTime(3, time);
                }
            }

            /*
             * Update the statistics with the total number of bytes read.
             */
            if (_statistics != null) {
                _statistics.update(1, bytes);
            }

            if (LOGGING) {
                LOGGER.log(Level.FINEST, "[{0}] bytes read", new Integer(bytes));
            }

            /*
             * If there is an error there can only be an error stack to read.
             * 
             * Error 1099 is not followed by an error stack.
             */
            if (_error != 0) {

                if (_error != 1099) {
                    readErrorStack();
                }

                finished = true;
            } else {

                /*
                 * No error so check to see if the RPC is finished.
                 */
                if (!_chunkHeader.hasRemaining()
                        && (_loids == null || !_loids.hasRemaining())) {
                    // Done once the header is consumed and either no loids were announced or all
                    // of them have been read.
                    finished = true;
                }
            }
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "read");
        }
    }

    /**
     * Write the RPC message.
     */
    @Override
    public final void write() throws IOException {
        boolean finished = false;

        if (LOGGING) {
            LOGGER.entering(LOGNAME, "write");
        }

        /*
         * Loop through for the first write request and any following.
         */
        while (!finished) {

            long bytes = 0L;
            long time = _statistics != null ? _statistics.time() : 0L;

            // _buffers stays null until the first writeChunk, so this branch must come first. It
            // also prepares the first chunk, which the next pass sends.
            if (_enetmsg.hasRemaining()) {

                /*
                 * Write out the initial ENETMessage.
                 */
                bytes = writeAll(_enetmsg);

                if (LOGGING) {
                    LOGGER.log(Level.FINEST, "[{0}] bytes written", new Long(
                            bytes));
                }

                /*
                 * Write the first chunk.
                 */
                writeChunk();

            } else if (_buffers[_buffers.length - 1].hasRemaining()) {

                /*
                 * No more ENETMessages to write so write out any chunks.
                 */
                bytes = writeAll(_buffers);

                if (LOGGING) {
                    LOGGER.log(Level.FINEST, "[{0}] bytes written", new Long(
                            bytes));
                }

                /*
                 * If the last chunk has been written then check to see if the
                 * RPC is complete or if there is another chunk to write.
                 */
                if (!_buffers[_buffers.length - 1].hasRemaining()) {
                    // The end of a chunk is judged on its last buffer. That is the chunk itself,
                    // or, for a large object, the object's bytes, which go out after both headers.
                    if (_objsIdx < _objs.length) {

                        /*
                         * There is another chunk to write.
                         */
                        writeChunk();
                    } else {

                        /*
                         * RPC write has completed.
                         */
                        finished = true;

                        /*
                         * Clear the write buffer so it is ready for reading.
                         */
                        _chunkHeader.clear();
                    }
                }
            }

            if (_statistics != null) {
                _statistics.update(0, bytes);
                _statistics.updateTime(2, time);
            }
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "write");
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
            _statistics.update(6, _objs.length);
        }

        /*
         * If there are failed objects in the buffer then we need to configure
         * them to be returned.
         */
        if (_loids != null) {

            // Flip so the limit marks the end of the loids received.
            _loids.flip();

            if (LOGGING) {
                LOGGER.info("There are failed objects");
            }

            LongBuffer loids = _loids.asLongBuffer();

            /*
             * Update the position in the loids buffer.
             */
            for (long loid = loids.get(); loid != 0; loid = loids.get()) {
                // no-op
            }

            // The list is laid out as failed loids, a zero, the not-found loids, then one trailing
            // long. For [A, B, 0, C, D, 0], the scan stops at position 3; the slice [C, D, 0] is
            // cut to [C, D], and loids is cut to [A, B]. Without a zero, get() throws
            // BufferUnderflowException. With no long after the zero, limit(-1) throws
            // IllegalArgumentException.
            LongBuffer slice = loids.slice();
            slice.limit(slice.remaining() - 1);

            // Exclude the zero separator, and read the failed loids from the start.
            loids.limit(loids.position() - 1);
            loids.position(0);

            /*
             * If there are still longs remaining then we have some failed
             * objects.
             */
            if (loids.hasRemaining()) {
                _failedObjects = new long[loids.remaining()];
                loids.get(_failedObjects);

                if (LOGGING) {
                    LOGGER.log(Level.FINEST, "Failed objects: [{0}]",
                            PackageHelper.asString(_failedObjects));
                }
            }

            /*
             * Set the objects not found state.
             */
            if (slice.hasRemaining()) {
                _objectsNotFound = new long[slice.remaining()];
                slice.get(_objectsNotFound);

                if (LOGGING) {
                    LOGGER.log(Level.FINEST, "Objects not found: [{0}]",
                            PackageHelper.asString(_objectsNotFound));
                }
            }

            /*
             * Clear the loids buffer.
             */
            _loids = null;
        }

        if (_statistics != null) {
            _statistics.update(4, 1L);
            _statistics.updateTime(5, _startTime);
            _statistics.exiting(this);
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "complete", new Integer(_error));
        }

        return _error;
    }

    @Override
    public final long[] getFailedObjects() {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "getFailedObjects");
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "getFailedObjects", new Integer(
                    _failedObjects != null ? _failedObjects.length : -1));
        }

        // Null when no object failed, and also before complete() has parsed the reply. initialize
        // resets it.
        return _failedObjects;
    }

    @Override
    public final long[] getObjectsNotFoundLoids() {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "getObjectsNotFound");
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "getObjectsNotFound", new Integer(
                    _objectsNotFound != null ? _objectsNotFound.length : -1));
        }

        // Null when every object was found, or before complete() has run.
        return _objectsNotFound;
    }

    /**
     * Read the chunk header. Set the loids and error state if applicable.
     */
    private void readHeader() {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "readHeader");
        }

        /*
         * Flip the header to read from it.
         */
        _chunkHeader.flip();

        /*
         * Read the number of invalid objects and skip the next value.
         */
        int numObjs = _chunkHeader.getInt();
        _chunkHeader.getInt();

        /*
         * Read the error state.
         */
        _error = _chunkHeader.getInt();
        _chunkHeader.getInt();

        if (LOGGING) {
            LOGGER.log(Level.FINER, "[{0}] failed objects", new Integer(numObjs));
        }

        /*
         * Read any failed objects if there are any.
         */
        if (numObjs > 0) {

            // Eight bytes per loid. When the list fits, the write chunk is reused, since writing
            // has finished. The limit stops the read after exactly numObjs longs.
            if (numObjs * 8 <= _chunk[0].capacity()) {

                _loids = _chunk[0];
                _loids.clear();
                _loids.limit(numObjs * 8);
            } else {
                _loids = ByteUtil.allocateDirect(numObjs * 8);
            }

            if (LOGGING) {
                LOGGER.log(Level.FINEST, "Loids buffer length is [{0}]",
                        new Integer(_loids.capacity()));
            }
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "readHeader");
        }
    }

    /**
     * Write out a chunk, here we get the from the object array and fill the
     * chunk.
     */
    private void writeChunk() {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "writeChunk");
        }

        int count = 0;

        /*
         * Check if the object can fit in the chunk.
         */
        if (_chunkSize > _chunk[0].capacity()) {

            // The chunk exceeds the whole buffer, so it is sent as a gathered write of chunk
            // header, object header and the object's own bytes, one object per chunk.
            _chunkHeader.clear();
            _objectHeader.clear();

            _buffers = _largeObjectChunk;
        } else {

            _buffers = _chunk;

            _chunk[0].clear();
            // The limit equals the size nextChunkSize computed, so the fill loop below stops after
            // exactly the objects it counted.
            _chunk[0].limit(_chunkSize);
        }

        /*
         * If it is a large type object then write out only 1 object per chunk
         * and move the position in the objs array along by one.
         */
        if (_buffers == _largeObjectChunk) {

            /*
             * Take a duplicate of the object bytes to send in their own buffer.
             */
            ByteBuffer _bytes = _objs[_objsIdx].getDuplicatedBytes();

            /*
             * The object can be a delete type but we still need to write out
             * the object meta data.
             */
            writeObject(_objs[_objsIdx], _buffers[1], true);

            if (LOGGING) {
                LOGGER.log(
                        Level.FINEST,
                        "Adding [{0}] bytes for [{1}] in own chunk",
                        new Object[] {new Integer(_bytes.remaining()),
                                _objs[_objsIdx]});
            }

            // Rewind the object header that writeObject just filled, so it is sent from its start.
            _buffers[1].position(0);
            _buffers[2] = _bytes;

            count++;
            _objsIdx++;
        } else {

            // Leave room for the 16-byte chunk header, which is filled in after the objects.
            _buffers[0].position(Constants.RPC_SIZEOF_CHUNK_HEADER);

            /*
             * Write the objects to the chunk and get the count and updated
             * index.
             */
            while (_objsIdx < _objs.length && _buffers[0].hasRemaining()) {

                // && binds tighter than ||. Meta info only is chosen for any non-write operation,
                // or for a deleted object when timestamps are not checked. writeObject checks
                // writeTimestampOnly first, so a timestamp is still appended where that applies.
                writeObject(
                        _objs[_objsIdx],
                        _buffers[0],
                        _operation != WRITE_OPERATION
                                || _objs[_objsIdx].isDeleted()
                                && !_checkTimestamps);

                count++;
                _objsIdx++;
            }

            if (LOGGING) {
                LOGGER.log(Level.FINER, "Buffer full, last buffer [{0}]",
                        new Boolean(_objsIdx == _objs.length));
            }
        }

        /*
         * Update the chunk size if necessary and send off a request to calc the
         * next value else use the last value for the next chunk size.
         */
        if (_objsIdx < _objs.length) {
            // This replaces _chunkSize before the header is filled, so each header announces the
            // size of the next chunk. The last chunk repeats its own size.
            nextChunkSize(_objsIdx);
        }

        /*
         * Write out the final values of the chunk header.
         */
        _buffers[0].position(0);
        _buffers[0].putInt(count);
        _buffers[0].putInt(_chunkSize);
        _buffers[0].putInt(0);
        // The last-chunk flag is true once every object has been placed.
        ByteUtil.putBoolean(_buffers[0], _objsIdx == _objs.length);
        ByteUtil.pad(_buffers[0], 3);

        /*
         * Order the position of the buffer for writing.
         */
        _buffers[0].position(0);

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "writeChunk");
        }
    }

    /**
     * Write the object to the write buffer. Takes the object and writes out the
     * meta information for the object along with any padding. Here we look to
     * see if it should write out the full object or one where only the
     * timestamp is required. If the metaInfoOnly flag is set then don't write
     * out the object just the meta info for it.
     * 
     * @param obj
     *            The object to write out.
     * @param buffer
     *            The write buffer.
     * @param metaInfoOnly
     *            If only meta info should be written.
     */
    private void writeObject(NetObject obj, ByteBuffer buffer,
            boolean metaInfoOnly) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "writeObject", new Object[] {
                    LoidUtil.asString(obj._smLoid), new Boolean(metaInfoOnly)});
        }

        short ndx = obj._smNdx;

        // Timestamp-only entries carry 4 bytes after the meta info. They cover every object in a
        // timestamp check, plus deleted objects, or all objects of a delete, when timestamps are
        // checked. nextChunkSize must count these same 4 bytes.
        boolean writeTimestampOnly = _operation == CHECK_TIMESTAMPS_OPERATION
                || ((obj.isDeleted() || _operation == DELETE_OPERATION) && _checkTimestamps);

        /*
         * Just write out 4 bytes for the timestamp. If the object is deleted
         * then the data length will be set to 0.
         */
        int len = 0;

        if (writeTimestampOnly) {
            len = 4;
        } else if (_operation == WRITE_OPERATION) {
            if (!obj.isDeleted()) {
                len = obj._smLen;
            }
        }

        if (LOGGING) {
            LOGGER.log(Level.FINEST,
                    "Writing meta info: [{0}], [{1}], [{2}], [{3}], [{4}], [{5}], [{6}], [{7}]", new Object[] {
                            new Byte(obj._smStsOm), new Byte(obj._smStsSm),
                            new Short(ndx), new Integer(len), obj,
                            new Integer(obj._smClsId), obj,
                            LoidUtil.asString(obj._smParLoid)});
        }

        /*
         * Write the status of the object to the chunk.
         */
        buffer.put(obj._smStsOm);
        buffer.put(obj._smStsSm);
        buffer.putShort(ndx);

        /*
         * Add the length of the data following the meta info.
         */
        buffer.putInt(len);

        /*
         * Get the object meta information for the object and put that to the
         * buffer.
         */
        buffer.putLong(obj._smLoid);
        buffer.putInt(obj._smClsId);
        buffer.putLong(obj._smClsLoid);
        buffer.putLong(obj._smParLoid);

        // Set the object flags.
        byte flags = 0;

        if (_checkTimestamps && !obj.isNew() && !obj.isSchema()) {
            // New objects and schema objects are never flagged for timestamp comparison.
            flags |= GW_CMP_MOD_THIS_TS_OBJ;
        }

        if (obj.isNew()) {
            flags |= GW_NEW_OBJ;
        }

        if (obj.isDeleted() || _operation == DELETE_OPERATION) {
            flags |= GW_DELETE_THIS_OBJ;
        }

        if (obj.isSchema()) {
            flags |= GW_CLASS_OBJ;
        }

        /*
         * Align the padding to a 4 byte boundary.
         */
        byte padding = ByteUtil.align(len, (byte) 4);

        /*
         * Write out the padding, flags and lock.
         */
        if (LOGGING) {
            LOGGER.log(Level.FINEST,
                    "Writing flags/padding/lock: [{0}], [{1}], [{2}]",
                    new Object[] {new Byte(flags), new Byte(padding),
                            new Short(_lock)});
        }

        buffer.put(flags);
        buffer.put(padding);
        buffer.putShort(_lock);

        /*
         * If the timestamp writing operation was set then just write out the
         * timestamp else write out the entire object.
         */
        if (writeTimestampOnly) {

            if (LOGGING) {
                LOGGER.log(Level.FINEST, "Writing timestamp [{0}]",
                        new Integer(obj._timestamp));
            }

            buffer.putInt(obj._timestamp);

        } else if (!metaInfoOnly) {

            /*
             * Duplicate the bytes in the object in readiness for the next write
             * operation.
             */
            ByteBuffer bb = obj.getBytes().duplicate();

            if (LOGGING) {
                LOGGER.log(Level.FINEST,
                        "Adding [{0}] bytes to chunk for [{1}], [{2}] bytes remaining",
                        new Object[] {new Integer(bb.remaining()), obj,
                                new Integer(buffer.remaining())});
            }

            /*
             * Add the object bytes.
             */
            buffer.put(bb);
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "writeObject");
        }
    }

    /**
     * Calculate the next chunk size. This method works out the next chunk size
     * by checking the objects in the chunk to find the chunk size.
     * 
     * @param idx
     *            The index of the object array to start from.
     */
    private void nextChunkSize(int idx) {

        // Reserve room for the 16-byte chunk header. With the default 16384-byte buffer, max is
        // 16368.
        int max = _chunk[0].capacity() - Constants.RPC_SIZEOF_CHUNK_HEADER;

        _chunkSize = 0;
        _lastChunk = false;

        if (LOGGING) {
            LOGGER.entering(LOGNAME, "nextChunkSize", new Integer(idx));
        }

        if (_operation == CHECK_TIMESTAMPS_OPERATION) {

            // Forty bytes of meta info plus a 4-byte timestamp. With max 16368, 16368 / 44 = 372
            // whole entries, or 16368 bytes, and with the header that is exactly 16384. Ten
            // objects need 440 bytes, which fits, so that chunk is the last.
            int len = Constants.RPC_SIZEOF_OBJECT_HEADER + Constants.RPC_SIZEOF_TIMESTAMP;

            /*
             * Create a chunk size, this will encompass as many objects as
             * possible.
             */
            _chunkSize = len * (_objs.length - idx);

            if (_chunkSize > max) {
                // Integer division keeps only whole entries.
                _chunkSize = (max / len) * len;
            } else {
                _lastChunk = true;
            }
        } else if (_operation == DELETE_OPERATION) {

            int len = Constants.RPC_SIZEOF_OBJECT_HEADER;

            if (_checkTimestamps) {
                len += Constants.RPC_SIZEOF_TIMESTAMP;
            }

            // Create a chunk size, this will encompass as many objects as
            // possible.
            _chunkSize = len * (_objs.length - idx);

            if (_chunkSize > max) {
                _chunkSize = (max / len) * len;
            } else {
                _lastChunk = true;
            }
        } else if (_operation == WRITE_OPERATION) {

            int bytesToWrite = 0;

            // Scan through the next n objects to work out the chunk size.
            for (int i = idx; i < _objs.length && _chunkSize == 0; i++) {

                /*
                 * Call back into the object before writing out the object
                 * bytes.
                 */
                _objs[i].preWriteCallback();

                /*
                 * Work out the object's length: the 40 byte meta info plus the
                 * object bytes or the timestamp.
                 */
                int len = Constants.RPC_SIZEOF_OBJECT_HEADER;

                // Only _status 3 objects add their bytes. Other objects add a 4-byte timestamp
                // when timestamps are checked, or nothing beyond the meta info.
                if (_objs[i]._status == 3) {
                    len += _objs[i].getBytes().remaining();
                } else if (_checkTimestamps) {
                    len += Constants.RPC_SIZEOF_TIMESTAMP;
                }

                // An object that does not fit ends the scan. The next call starts from it and
                // calls preWriteCallback on it again. If the first object alone exceeds max, it
                // gets a chunk to itself. For example, 20000 bytes give len 20040 and a size of
                // 20056, which exceeds 16384 and takes the large-object path in writeChunk.
                if (bytesToWrite + len <= max) {
                    bytesToWrite += len;
                } else if (bytesToWrite == 0) {
                    _chunkSize = len;
                } else {
                    _chunkSize = bytesToWrite;
                }
            }

            /*
             * Completed so set finished to be true and bytes to write.
             */
            if (_chunkSize == 0) {
                // Every remaining object fitted, so this is the final chunk.
                _chunkSize = bytesToWrite;
                _lastChunk = true;
            }
        }

        /*
         * Add the 16 byte chunk header to the chunk size.
         */
        if (_chunkSize > 0) {
            // A zero size stays zero and gets no header added.
            _chunkSize += Constants.RPC_SIZEOF_CHUNK_HEADER;
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "nextChunkSize", new Integer(_chunkSize));
        }
    }
}
