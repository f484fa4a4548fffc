/*
 * Sends a request for the next batch of an open query result and reads the reply in two stages: a
 * fixed header into _enetmsg, then a variable-length body into _result. initialize must run first,
 * because it stores the column metadata arrays from the query and encodes the request. read then
 * loops until the header and any body are fully received or an error is set. complete decodes the
 * body either into an array of long object ids or into per-row projection values, writing the
 * column metadata it finds into the stored arrays in place.
 */
package com.bralevo.odbms.net;

import com.bralevo.odbms.common.Level;
import com.bralevo.odbms.query.DatastoreQuery;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * Fetch OIDS from an existing query.
 */
public final class RPC_QRY_FETCH extends StreamedRPC {

    public static final int TYPE = 17;

    private static final boolean LOGGING = PackageHelper.isLoggable(RPC_QRY_FETCH.class);

    private static final String LOGNAME = RPC_QRY_FETCH.class.getName();

    /**
     * Shared zero-length result for a plain id fetch that finds no rows, so callers get an empty
     * array rather than null.
     */
    private static final long[] EMPTY_ARRAY = new long[0];

    /**
     * Shared empty row set for a projection fetch that finds no rows.
     */
    private static final Object[] NULL_ROWS = new Object[0];

    private long[] _loids;

    /**
     * Body buffer: null until the header says a body follows, and set back to null once complete
     * has decoded it.
     */
    private ByteBuffer _result;
    private int _numRows;

    Object[] _projectionResults;
    private int _numColumns;
    private int[] _typeIds;
    private int[] _repFactors;
    private int[] _properties;
    private int resultId;

    private boolean _utf8;

    /**
     * Reusable 16 KiB direct buffer for bodies that fit; read allocates a fresh buffer for
     * anything larger.
     */
    private final ByteBuffer _chunk = ByteUtil.allocateDirect(16 * 1024);

    public RPC_QRY_FETCH(SocketChannel sc) {
        super(sc);
    }

    public void initialize(int resultId, int startPosition, DatastoreQuery query, NetStatistics statistics,
            boolean utf8) {
        if (LOGGING)
            LOGGER.entering(LOGNAME, "RPC_QRY_FETCH");
        initialize(statistics);
        if (_statistics != null)
            _statistics.entering(this);
        if (LOGGING)
            LOGGER.log(Level.INFO, "Initializing [{0}]", LOGNAME);
        _loids = null;
        _utf8 = utf8;
        _numColumns = query.getNumColumns();
        _properties = query.getProperties();
        _repFactors = query.getRepFactors();
        _typeIds = query.getTypeIds();
        this.resultId = resultId;
        // The request carries three ints (result id, start position, batch size) and no string
        // payload.
        initializeRequest(2, (short) 177, false, new int[]{resultId, startPosition, query.getBatchSize()}, null, 0L);
        finalizeRequest();
        if (LOGGING)
            LOGGER.exiting(LOGNAME, "RPC_QRY_FETCH");
    }

    /**
     * Read the contents of this request.
     */
    @Override
    public final void read() throws IOException {
        if (LOGGING)
            LOGGER.entering(LOGNAME, "read");
        int bytes;
        boolean finished = false;
        long time = 0;
        while (!finished) {
            if (_statistics != null)
                time = _statistics.time();
            bytes = 0;
            if (_enetmsg.hasRemaining()) {
                bytes += readAll(_enetmsg);
                if (_statistics != null) {
                    _statistics.updateTime(3,
                            time);
                }
                if (!_enetmsg.hasRemaining()) {
                    Response response = getResponse();
                    if (_error == 0) {
                        // The first int of the response header is the number of rows in this
                        // batch.
                        _numRows = response.msgs4Bytes[0];
                        if (LOGGING)
                            LOGGER.log(Level.FINER,
                                    "[{0}] objects found", new Integer(_numRows));
                        // A body is read when there are rows, and also when there are projection
                        // columns but no rows, since the body starts with per-column type info.
                        if (_numRows > 0 || _numColumns > 0) {
                            // For example, a 20000-byte body exceeds the 16384-byte chunk and gets
                            // its own buffer, while a 4000-byte body reuses the chunk with its
                            // limit set to 4000.
                            if (response.numVBytes > _chunk.capacity()) {
                                _result = ByteUtil.allocate(response.numVBytes);
                            } else {
                                _chunk.clear();
                                _result = _chunk;
                                _result.limit(response.numVBytes);
                            }
                            // Sized to the row count so complete can fill it with one bulk long
                            // read.
                            _loids = new long[_numRows];
                        }
                        if (_numRows == 0) {
                            if (_numColumns > 0) {
                                _projectionResults = NULL_ROWS;
                            } else {
                                _loids = EMPTY_ARRAY;
                            }
                        }
                        // Marks the header as consumed so later iterations take the body branch.
                        _enetmsg.position(_enetmsg.limit());
                    }
                }
            } else if (_result != null) {
                bytes += readAll(_result);
                if (_statistics != null) {
                    _statistics.updateTime(3,
                            time);
                }
            }
            if (_statistics != null)
                _statistics.update(1, bytes);
            if (LOGGING)
                LOGGER.log(Level.FINEST, "[{0}] bytes read", new Long(bytes));
            // The loop ends on an error, or once the header is drained and there is no body or the
            // body is full.
            if (_error != 0) {
                finished = true;
            } else {
                if (!_enetmsg.hasRemaining()) {
                    if (_result == null || !_result.hasRemaining()) {
                        finished = true;
                    }
                }
            }
        }
        if (LOGGING)
            LOGGER.exiting(LOGNAME, "read");
    }

    @Override
    public final int complete() throws IOException {
        if (LOGGING)
            LOGGER.entering(LOGNAME, "complete");
        if (LOGGING)
            LOGGER.info("Completed");
        if (_result != null) {
            // Switches the filled buffer to reading from position 0.
            _result.flip();
            // read column type info from result buffer
            if (_numColumns > 0) {
                int oldLimit = _result.limit();
                // The body begins with three ints per column (type id, rep factor, properties).
                // Two columns, for example, give 6 ints, or 24 bytes, and the limit is cut to that
                // so the int view sees only this header.
                int[] tmpInts = new int[_numColumns * 3];
                _result.limit(_numColumns * 3 * 4);
                _result.asIntBuffer().get(tmpInts);
                int j = 0;
                for (int i = 0; i < _numColumns; i++) {
                    _typeIds[i] = tmpInts[j++];
                    _repFactors[i] = tmpInts[j++];
                    _properties[i] = tmpInts[j++];
                }
                // Skips past the column header and restores the full limit so the row data
                // follows.
                _result.position(_result.limit());
                _result.limit(oldLimit);
            }
            // Rows are read back as raw longs when there are no columns, or when there is a single
            // column with type id 10 and rep factor 1. Every other shape is decoded as projection
            // values.
            if (_numColumns == 0 || (_numColumns == 1
                    && _typeIds[0] == 10 && _repFactors[0] == 1)){
                _result.asLongBuffer().get(_loids);
            } else {
                _loids = null;
                _projectionResults = new Object[_numRows];
                for (int currRow = 0; currRow < _numRows; currRow++){
                    if (_numColumns == 1){
                        if (_repFactors[0] == 1){
                            // A single column with rep factor 1 is decoded by the type manager
                            // table row selected by the utf8 flag, indexed by the column's type
                            // id.
                            _projectionResults[currRow] =  TypeManager.TYPE_MANAGERS[_utf8 ? 1:0][_typeIds[0]]
                                   .get(_result);
                        } else {
                            _projectionResults[currRow] = 
                                    ByteUtil.getProjectionField(
                                                _result, 
                                                _typeIds[0],
                                                _repFactors[0], _properties[0],
                                                _utf8);
                        }
                    } else {
                        // With several columns, each row is decoded using all three metadata
                        // arrays.
                        _projectionResults[currRow] = 
                                ByteUtil.getProjectionRow(
                                            _result, 
                                            _typeIds, 
                                            _repFactors, 
                                            _properties, 
                                            _utf8);
                    }
                }
            }
            // Clearing the buffer stops a second complete from decoding again. The chunk itself
            // stays allocated for reuse.
            _result = null;
        }
        if (_statistics != null) {
            _statistics.update(4, 1);
            _statistics.updateTime(5, _startTime);
            _statistics.exiting(this);
        }
        if (LOGGING)
            LOGGER.exiting(LOGNAME, "complete", new Integer(_error));
        return _error;
    }

    @Override
    public long[] getResultObjects() {
        // Null after a projection decode; the rows are then in getProjectionResults.
        return _loids;
    }

    public int getNumRows() {
        return _numRows;
    }

    public int getNumColumns() {
        return _numColumns;
    }

    /**
     * The setters replace the metadata arrays that complete later overwrites from the response
     * body.
     */
    public void setNumColumns(int columns) {
        _numColumns = columns;
    }

    @Override
    public int[] getTypeIds() {
        return _typeIds;
    }

    public void setTypeIds(int[] ids) {
        _typeIds = ids;
    }

    @Override
    public int[] getRepFactors() {
        return _repFactors;
    }

    public void setRepFactors(int[] factors) {
        _repFactors = factors;
    }

    @Override
    public int[] getProperties() {
        return _properties;
    }

    @Override
    public int getResultId() {
        return resultId;
    }

    @Override
    public Object[] getProjectionResults() {
        return _projectionResults;
    }

}
