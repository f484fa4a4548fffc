/*
 * Runs a compiled query and collects its result as either an array of LOIDs or projected rows
 * decoded per column. initialize resets all result fields and sends the query's encoded buffer as
 * payload. read parses the metadata reply and then fills _result with value bytes. complete
 * decodes those bytes into _loids or _projectionResults, and the getters reflect that decoded
 * state.
 */
package com.bralevo.odbms.net;

import com.bralevo.odbms.common.Level;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * Read results of a query.
 */
public final class RPC_QRY_EXECUTE extends StreamedRPC {

    public static final int TYPE = 6;

    /**
     * Do not use any options.
     */
    public static final short NONE = 0x0;

    private static final boolean LOGGING =
        PackageHelper.isLoggable(RPC_QRY_EXECUTE.class);

    private static final String LOGNAME = RPC_QRY_EXECUTE.class.getName();

    private int _resultId;

    private int _numRows;

    private int _numColumns;

    private int[] _typeIds;

    private int[] _repFactors;

    private int[] _properties;

    /**
     * Shared zero-length LOID result for queries with no rows and no columns.
     */
    private static final long[] EMPTY_ARRAY = new long[0];

    /**
     * Shared zero-length projection result for queries with columns but no rows.
     */
    private static final Object[] NULL_ROWS = new Object[0];

    private long[] _loids;

    private Object[] _projectionResults;

    /**
     * Value bytes of the reply, either the reused _chunk or a heap buffer when larger; null after
     * complete.
     */
    private ByteBuffer _result;

    /**
     * Selects the type manager table: index 1 when true, 0 otherwise.
     */
    private boolean _utf8;

    /**
     * Reused between calls, so complete copies everything it needs out of it.
     */
    private final ByteBuffer _chunk = ByteUtil.allocateDirect(16 * 1024);

    public RPC_QRY_EXECUTE(SocketChannel sc) {
        super(sc);
    }

    /**
     * Send query.
     *
     * @param query
     * @param instanceLock
     * @param classLock
     * @param options
     * @param statistics
     */
    public void initialize(final CompiledQuery query, final short instanceLock,
        final short classLock, final int options, final NetStatistics statistics, final boolean utf8) {

        if (LOGGING) {
            LOGGER.entering(LOGNAME, "RPC_QRY_EXECUTE");
        }

        initialize(statistics);
        if (_statistics != null) {
            _statistics.entering(this);
        }
        if (LOGGING) {
            LOGGER.log(Level.INFO, "Initializing [{0}]", LOGNAME);
        }

        _numRows = 0;
        _numColumns = 0;
        _typeIds = null;
        _repFactors = null;
        _properties = null;
        _loids = null;
        _projectionResults = null;
        _utf8 = utf8;

        // A duplicate lets sending advance its own position without moving the query's buffer.
        _stream = query._buffer.duplicate();

        int[] hints = query.getHints();
        // Example with 3 hints: 9 ints, index 0 = 2, indexes 1 and 2 stay 0, 3 = clauses, 4 = max
        // objects, 5 = batch size or -1 for a non-cursor query, 6-8 = hints.
        int[] fourByteValues = new int[2 + 2 + 2 + (hints == null ? 0 : hints.length)];
        fourByteValues[0] = 2;
        fourByteValues[1 + 2] = query.getNumClauses();
        fourByteValues[2 + 2] = query.getMaxObjects();
        fourByteValues[3 + 2] = query.isCursorQuery() ? query.getBatchSize() : -1;
        if (hints != null) {
            System.arraycopy(hints, 0, fourByteValues, 4 + 2, hints.length);
        }
        initializeRequest(2, (short) 174, true, fourByteValues,
                hints == null ? new short[] {classLock, instanceLock}
        : new short[] {classLock, instanceLock, 1, (short) hints.length},
                0L);
        finalizeRequest(_stream.remaining());
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "RPC_QRY_EXECUTE");
        }

    }

    public final void read() throws IOException {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "read");
        }

        boolean finished = false;
        while (!finished) {
            // once rows or columns are announced, keep reading the results despite an error
            boolean ignoreErrorToReadMore = false;
            int bytes = 0;
            final long time = _statistics != null ? _statistics.time() : 0;
            // The first pass reads metadata; setting _enetmsg's position to its limit below sends
            // later passes to the value branch.
            if (_enetmsg.hasRemaining()) {
                // Read metadata and create buffer for results
                bytes = readAll(_enetmsg);
                if (_statistics != null) {
                    _statistics.updateTime(3, time);
                }
                RPC.Response response = getResponse();
                // Int 0 is the row count, 1 the result id, 2 the column count when present;
                // otherwise _numColumns stays 0 from initialize.
                _numRows = response.msgs4Bytes[0];
                _resultId = response.msgs4Bytes[1];
                if (response.num4Bytes > 2) {
                    _numColumns = response.msgs4Bytes[2];
                }
                if (LOGGING) {
                    LOGGER.log(Level.FINER, "[{0}] objects found", new Integer(_numRows));
                }
                if (_numColumns > 0) {
                    _typeIds = new int[_numColumns];
                    _repFactors = new int[_numColumns];
                    _properties = new int[_numColumns];
                }
                // Example: 20,000 value bytes exceed the 16,384 chunk and get a heap buffer; 800
                // bytes reuse _chunk limited to 800.
                if (_numRows > 0 || _numColumns > 0) {
                    ignoreErrorToReadMore = true;
                    if (response.numVBytes > _chunk.capacity()) {
                        _result = ByteUtil.allocate(response.numVBytes);
                    } else {
                        _chunk.clear();
                        _result = _chunk;
                        _result.limit(response.numVBytes);
                    }
                    _loids = new long[_numRows];
                }
                // Zero rows yields NULL_ROWS for projections or EMPTY_ARRAY for LOIDs instead of
                // null.
                if (_numRows == 0) {
                    if (_numColumns > 0) {
                        _projectionResults = NULL_ROWS;
                    } else {
                        _loids = EMPTY_ARRAY;
                    }
                }
                _enetmsg.position(_enetmsg.limit());
            } else {
                // Read values until the result buffer is filled
                if (_result != null) {
                    bytes = readAll(_result);
                    if (_statistics != null) {
                        _statistics.updateTime(3, time);
                    }
                }
            }
            if (_statistics != null) {
                _statistics.update(1, bytes);
            }
            if (LOGGING) {
                LOGGER.log(Level.FINEST, "[{0}] bytes read", new Long(bytes));
            }

            // The flag is reset each pass, so it only covers the pass that read the metadata.
            if (_error != 0 && !ignoreErrorToReadMore) {
                finished = true;
            } else if (!_enetmsg.hasRemaining() && (_result == null || !_result.hasRemaining())) {
                finished = true;
            }
        }
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "read");
        }
    }

    public final int complete() throws IOException {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "complete");
        }
        if (LOGGING) {
            LOGGER.info("Completed");
        }

        // Flip limits decoding to the bytes read, starting from position 0.
        if (_result != null) {
            _result.flip();
            if (_numColumns > 0) {
                int oldLimit = _result.limit();

                // Each column has three ints (type id, repetition factor, properties): 2 columns
                // take 6 ints in 24 bytes.
                final int[] tmpInts = new int[_numColumns * 3];
                _result.limit(_numColumns * 3 * 4);
                _result.asIntBuffer().get(tmpInts);

                int j = 0;

                for (int i = 0; i < _numColumns; i++) {
                    _typeIds[i] = tmpInts[j++];
                    _repFactors[i] = tmpInts[j++];
                    _properties[i] = tmpInts[j++];
                }

                // Skips past the descriptors and restores the limit so row data is read next.
                _result.position(_result.limit());
                _result.limit(oldLimit);
            }

            // A single column with type id 10 and repetition factor 1 is read as LOIDs, like a
            // result with no columns; any other layout becomes projection rows.
            if (_numColumns != 0 && (_numColumns != 1 || _typeIds[0] != 10 || _repFactors[0] != 1)) {
                _loids = null;
                _projectionResults = new Object[_numRows];
                for (int currRow = 0; currRow < _numRows; currRow++) {
                    if (_numColumns == 1) {
                        // Single unrepeated values go through the type manager; repeated ones and
                        // multi-column rows use ByteUtil helpers.
                        if (_repFactors[0] == 1) {
                            _projectionResults[currRow] =
                                    TypeManager.TYPE_MANAGERS[_utf8 ? 1 : 0][_typeIds[0]].get(
                                            _result);
                        } else {
                            _projectionResults[currRow] = ByteUtil.getProjectionField(_result, _typeIds[0],
                                    _repFactors[0], _properties[0], _utf8);
                        }
                    } else {
                        _projectionResults[currRow] = ByteUtil.getProjectionRow(_result, _typeIds, _repFactors,
                                _properties, _utf8);
                    }
                }
            } else {
                // Reads longs from the current position, which follows the descriptors when one
                // column was present.
                _result.asLongBuffer().get(_loids);
            }
            // Dropping _result makes a repeated complete skip decoding.
            _result = null;
        }

        if (_statistics != null) {
            _statistics.update(4, 1L);
            _statistics.updateTime(5, _startTime);
            _statistics.exiting(this);
        }
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "complete", new Integer(_error));
        }
        // Releases the query's buffer duplicate.
        _stream = null;
        return _error;
    }

    /**
     * Returns the same array as getTypeIds.
     */
    public int[] getColumnDescriptions() {
        return _typeIds;
    }

    public int[] getRepFactors() {
        return _repFactors;
    }

    public Object[] getProjectionResults() {
        return _projectionResults;
    }

    public long[] getResultObjects() {
        return _loids;
    }

    public int getNumRows() {
        return _numRows;
    }

    public int getResultId() {
        return _resultId;
    }

    public int getNumOfColumns() {
        return _numColumns;
    }

    public int[] getTypeIds() {
        return _typeIds;
    }

    public int[] getProperties() {
        return _properties;
    }

}
