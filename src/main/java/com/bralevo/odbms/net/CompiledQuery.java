package com.bralevo.odbms.net;

import com.bralevo.odbms.common.Level;
import com.bralevo.odbms.common.Logger;
import com.bralevo.odbms.query.OrderByExpression;
import com.bralevo.odbms.query.Projection;

import java.nio.ByteBuffer;

/**
 * A CompiledQuery assembles the byte representation of a query, clause by
 * clause, into a buffer.
 */
public final class CompiledQuery {

    private static final boolean LOGGING = PackageHelper.isLoggable(CompiledQuery.class);
    private static final Logger LOGGER = PackageHelper.getLogger();
    private static final String LOGNAME = CompiledQuery.class.getName();

    private static final int BUFFER_EXTENSION_LIMIT = 1024;
    private static final int DEFAULT_QUERY_BUFFER_SIZE = 256;

	/**
	 * Written with relative puts; the clause length slots are filled in later with absolute puts
	 * at saved positions.
	 */
	ByteBuffer _buffer;

    /**
     * -1 means the clause was never opened, and the matching complete call then writes nothing.
     */
    int _whereClauseLenPos   = -1;
    long _whereClauseLen;
    int _whereClauseNumPredicates;
    int _orderbyClauseLenPos = -1;
    long _orderbyClauseLen;
    int _projectionClauseLenPos = -1;
    long _projectionClauseLen;
    int _queryClauseCount;
    long _streamLen = 0;
    int[] hints = null;
    int batchSize;
    boolean _isCursorQuery;
    int maxObjects = -1;
    /** Whether the where-clause literals are written as UTF-8. */
    private boolean _utf8;


    //-------------------------------------------------------------------------
    // Constructor(s)
    //-------------------------------------------------------------------------


	/** Default no-arg constructor. */
    public CompiledQuery() {
        if (LOGGING) LOGGER.entering(LOGNAME, "CompiledQuery");
		_buffer = ByteUtil.allocate(DEFAULT_QUERY_BUFFER_SIZE);
        if (LOGGING) LOGGER.exiting(LOGNAME, "CompiledQuery");
    }

    /** A query for a UTF-8 database when utf8 is set. */
    public CompiledQuery(boolean utf8) {
        this();
        _utf8 = utf8;
    }

    public boolean isUTF8() {
        return _utf8;
    }

	//-------------------------------------------------------------------------
    // General methods
	//-------------------------------------------------------------------------

    public int getNumClauses() {
        if (LOGGING) LOGGER.log(Level.FINER, "getNumClauses: [{0}]", new Integer(_queryClauseCount));
        return _queryClauseCount;
    }

    /**
     * Flips to read mode. Later writes would overwrite the start of the buffer.
     */
    public void writeComplete() {
        if (LOGGING) LOGGER.entering(LOGNAME, "writeComplete");
        _buffer.flip();
        if (LOGGING) LOGGER.log(Level.FINEST, "Query compiled [{0}]", validate());
        if (LOGGING) LOGGER.exiting(LOGNAME,"writeComplete", new Integer(_buffer.remaining()));
    }

    //-------------------------------------------------------------------------
    // From clause methods
    //-------------------------------------------------------------------------

    /** From clause with subclasses or not. */
    public void writeFromClause(long candidateClass, boolean withsubclass) {
        if (LOGGING) LOGGER.entering(LOGNAME,"writeFromClause(class)", LoidUtil.asString(candidateClass));
        assert _queryClauseCount == 0;
        assert candidateClass != 0;
        // The extra 10 bytes in the header are an 8-byte length and one short; the two shorts
        // after that are counted in the 16-byte payload, so the clause is 26 bytes in all.
        int len = 4/*two shorts*/ + 8/*class loid*/ + 4/*subclass flag*/;
        expand(10 + len);
        if (LOGGING) LOGGER.log(Level.FINEST, "Writing FROM clause length [{0}] at [{1}]", new Object[]{new Integer(len), new Integer(_buffer.position())});
        // The stored length covers the header too: 16 + 10 = 26.
        _buffer.putLong(len + 10);            // length == QD header + payload
        _buffer.putShort((short)1);   // QD type
        _buffer.putShort((short)1);
        _buffer.putShort((short)1);
        if (LOGGING) LOGGER.log(Level.FINEST, "Writing candidate class [{0}] at [{1}]", new Object[]{LoidUtil.asString(candidateClass), new Integer(_buffer.position())});
        _buffer.putLong(candidateClass);
        // Bit 28 of this int asks for subclasses of the candidate as well.
        int subclassflag = withsubclass ? Constants.QUERY_FROM_CLAUSE_OPTION_QUERY_SUBCLASSES : 0;
        _buffer.putInt(subclassflag);
        _queryClauseCount++;
        if (LOGGING) LOGGER.exiting(LOGNAME, "writeFromClause", new Integer(_buffer.position()));
    }

    /** From clause with constrained candidate objects. */
    public void writeFromClause(long candidateClass, long[] candidateObjs) {
        if (LOGGING) LOGGER.entering(LOGNAME, "writeFromClause(class, objs)", LoidUtil.asString(candidateClass));
        assert _queryClauseCount == 0;
        assert candidateClass != 0;
        // The stored length leaves out the 10-byte header, unlike the other clauses. With 2
        // objects it is 20 + 16 = 36 bytes.
        int len = 8/*class loid*/ + 8/*object count*/ + 4/*two shorts*/;
        len += candidateObjs.length * 8;  // store candidate oids
        expand(10 + len);
        if (LOGGING) LOGGER.log(Level.FINEST, "Writing FROM clause length [{0}] at [{1}]", new Object[]{new Integer(len), new Integer(_buffer.position())});
        // Written without the extra 10, which is not how writeFromClause(long, boolean) counts it.
        _buffer.putLong(len);
        _buffer.putShort((short)1);   // QD type
        _buffer.putShort((short)1);
        _buffer.putShort((short)2);
        if (LOGGING) LOGGER.log(Level.FINEST, "Writing candidate class [{0}] at [{1}]", new Object[]{LoidUtil.asString(candidateClass), new Integer(_buffer.position())});
        _buffer.putLong(candidateClass);
        if (LOGGING) LOGGER.log(Level.FINEST, "Writing number of candidate objects [{0}] at [{1}]", new Object[]{new Integer(candidateObjs.length), new Integer(_buffer.position())});
        _buffer.putLong(candidateObjs.length);
        if (LOGGING) LOGGER.log(Level.FINEST, "Writing candidate objects [{0}]", PackageHelper.asString(candidateObjs));
        for (int i = 0; i < candidateObjs.length; i++) {
            _buffer.putLong(candidateObjs[i]);
        }
        _queryClauseCount++;
        if (LOGGING) LOGGER.exiting(LOGNAME, "writeFromClause", new Integer(_buffer.position()));
    }

    //-------------------------------------------------------------------------
    // Where clause methods
    //-------------------------------------------------------------------------

    /** Prepare where clause stream for writing. */
    public void prepareToWriteWhereClause() {
        if (LOGGING) LOGGER.entering(LOGNAME, "prepareToWriteWhereClause");
        assert _queryClauseCount == 1;
        int len = 4; /*predicates count*/
        expand(10 + len);
        // The saved position is where the length is overwritten later; the predicate count sits 10
        // bytes after it.
        _whereClauseLenPos = _buffer.position();
        _buffer.putLong(0L);
        _buffer.putShort(Constants.QUERY_WHERE_CLAUSE);
        // Overwrite this placeholder with the number of where clause predicates
        _buffer.putInt(0);
        _queryClauseCount++;
        // Starts at 4 for the predicate count; the stream bytes are added when the clause is
        // completed.
        _whereClauseLen = len;
        // Each clause keeps its own count from this reset, so the next clause can only start after
        // this one is completed.
        _streamLen = 0;
        if (LOGGING) LOGGER.exiting(LOGNAME, "prepareToWriteWhereClause", new Integer(_buffer.position()));
    }

    /** Mark where clause stream write as complete. */
    public void writeWhereClauseComplete() {
        _whereClauseLen += _streamLen;
        if (_whereClauseLenPos != -1) {
            if (LOGGING) LOGGER.log(Level.FINEST, "Writing WHERE clause length [{0}] at [{1}]", new Object[]{new Long(_whereClauseLen), new Integer(_whereClauseLenPos)});
            // Absolute puts leave the write position alone, so more clauses can follow.
            _buffer.putLong(_whereClauseLenPos, _whereClauseLen + 10L);
            if (LOGGING) LOGGER.log(Level.FINEST, "Writing WHERE clause number of predicates [{0}] at [{1}]", new Object[]{new Long(_whereClauseNumPredicates), new Integer(_whereClauseLenPos + 10)});
            // Call setWhereClauseNumPredicates before this, or 0 is written.
            _buffer.putInt(_whereClauseLenPos + 10, _whereClauseNumPredicates);
        }
    }

    //-------------------------------------------------------------------------
    // Orderby clause methods
    //-------------------------------------------------------------------------

    /** Prepare orderby clause stream for writing. */
    public void prepareToWriteOrderByClause() {
        if (LOGGING) LOGGER.entering(LOGNAME, "prepareToOrderByWhereClause");
        int len /*stream length position*/ = 0;
        expand(10 + len);
        _orderbyClauseLenPos = _buffer.position();
        _buffer.putLong(0L);
        _buffer.putShort(Constants.QUERY_ORDERBY_CLAUSE);
        _queryClauseCount++;
        _orderbyClauseLen = 0;
        _streamLen = 0;
        if (LOGGING) LOGGER.exiting(LOGNAME, "prepareToWriteOrderByClause", new Integer(_buffer.position()));
    }

    /** Mark orderby clause stream write as complete. */
    public void writeOrderByClauseComplete() {
        _orderbyClauseLen += _streamLen;
        if (_orderbyClauseLenPos != -1) {
            if (LOGGING) LOGGER.log(Level.FINEST, "Writing ORDERBY clause length [{0}] at [{1}]", new Object[]{new Long(_orderbyClauseLen), new Integer(_orderbyClauseLenPos)});
            _buffer.putLong(_orderbyClauseLenPos, _orderbyClauseLen + 10L);
        }
    }

    public void writeOrderByClauseHeader(OrderByExpression[] orders) {
        if (LOGGING) LOGGER.entering(LOGNAME, "writeOrderByClauseHeader(orders)", new Object[]{orders.toString()});
        // One 4-byte count plus one flag byte for each order, so 3 orders take 7 bytes.
        int len = 4 + orders.length; // length + desc flags
        // Only this call adds the 10-byte header to the expansion; the other writers pass just
        // their payload length.
        expand(len);
        _buffer.putInt(orders.length);
        for (int i = 0; i < orders.length; i++) {
            if (orders[i].isDesc()) _buffer.put((byte)1); else _buffer.put((byte)0);
        }
        _streamLen += len;
        if (LOGGING) LOGGER.exiting(LOGNAME,"writeOrderByClauseHeader",new Integer(_buffer.position()));
    }

    //-------------------------------------------------------------------------
    // Projection clause methods
    //-------------------------------------------------------------------------

    /** Prepare projection clause stream for writing. */
    public void prepareToWriteProjectionClause() {
        if (LOGGING) LOGGER.entering(LOGNAME, "prepareToProjectionWhereClause");
        int len /*stream length position*/ = 0;
        expand(10 + len);
        _projectionClauseLenPos = _buffer.position();
        _buffer.putLong(0L);
        _buffer.putShort(Constants.QUERY_PROJECTION_CLAUSE);
        _queryClauseCount++;
        _projectionClauseLen = 0;
        _streamLen = 0;
        if (LOGGING) LOGGER.exiting(LOGNAME, "prepareToWriteOrderByClause", new Integer(_buffer.position()));
    }

    /** Mark projection clause stream write as complete. */
    public void writeProjectionClauseComplete() {
        _projectionClauseLen += _streamLen;
        if (_projectionClauseLenPos != -1) {
            if (LOGGING) LOGGER.log(Level.FINEST, "Writing PROJECTION clause length [{0}] at [{1}]", new Object[]{new Long(_projectionClauseLen), new Integer(_projectionClauseLenPos)});
            _buffer.putLong(_projectionClauseLenPos, _projectionClauseLen + 10L);
        }
    }

    public void writeProjectionClauseHeader(Projection[] projections) {
        if (LOGGING) LOGGER.entering(LOGNAME, "writeProjectionClauseHeader(projections)", new Object[]{projections.toString()});
        int len = 4;
        expand(len);
        _buffer.putInt(projections.length);
        _streamLen += len;
        if (LOGGING) LOGGER.exiting(LOGNAME,"writeProjectionClauseHeader",new Integer(_buffer.position()));
    }

    //-------------------------------------------------------------------------
    // Building stream methods - Add expression details to where|orderby|etc clause
    //-------------------------------------------------------------------------

    /**
     * Writes the flags and the operator code of the next step in the
     * <em>where clause predicate</em>.
	 * @param op operator code.
     * @param nextTerm sets the next predicate flag if true.
     * @param inverted sets the inverted operand order flag if true.
     */
    public void writeWhereClauseOperator(int op, boolean nextTerm, boolean inverted) {
        if (LOGGING) LOGGER.entering(LOGNAME, "writeWhereClauseOperator(operator, nextTerm)", new Object[]{new Integer(op), new Boolean(nextTerm)});
        assert _queryClauseCount == 2; // must be in where clause
        assert op != -1;
        int len = 4 + 4;/*opcode flag*/
        expand(len);
        if (LOGGING) LOGGER.log(Level.FINEST, "Writing next term [{0}] and operator [{1}] at [{2}]", new Object[]{new Integer(nextTerm ? Constants.QUERY_NEXT_TERM : 0), new Integer(op), new Integer(_buffer.position())});
        // 0x100 marks that another predicate follows.
        int flags = nextTerm ? Constants.QUERY_NEXT_TERM : 0;
        // 0x0002: the operands will be evaluated in inverted order when
        // this bit is set.
        if (inverted) flags |= 1 << 1;
        _buffer.putInt(flags);
        _buffer.putInt(op);
        _streamLen += len;
        if (LOGGING) LOGGER.exiting(LOGNAME, "writeWhereClauseOperator", new Integer(_buffer.position()));
    }

    /**
     * This method is to write any value to the expression stream.
     * @param cardinality of the node, from 0 to 2.
     * @param type of node being written.
     * @param bytes that makeup the <em>node</em>.
     */
    public void writeWhereClauseNode(int cardinality, int type, byte[] bytes) {
        if (LOGGING) LOGGER.entering(LOGNAME, "writeWhereClauseNode(cardinality, type, bytes)", new Object[]{new Integer(cardinality), new Integer(type)});
        assert cardinality >= 0 && cardinality <= 2;
        assert type != -1;
        int len = 2 + 4 + 4;/*cardinality, type, length*/
        // A null node is written with length 0 and no payload.
        len += bytes != null ? bytes.length : 0;
        expand(len);
        if (LOGGING) LOGGER.log(Level.FINEST, "Writing cardinality [{0}], type [{1}] and len [{2}] at [{3}]", new Object[]{new Short((short)cardinality), new Integer(type), new Integer(bytes != null ? bytes.length : 0), new Integer(_buffer.position())});
        _buffer.putShort((short)cardinality);
        _buffer.putInt(type);
        _buffer.putInt(bytes != null ? bytes.length : 0);
        if (bytes != null && bytes.length > 0) {
            if (LOGGING) LOGGER.log(Level.FINEST, "Writing [{0}] bytes at [{1}]", new Object[]{new Integer(bytes.length), new Integer(_buffer.position())});
            _buffer.put(bytes);
        }
        _streamLen += len;
        if (LOGGING) LOGGER.exiting(LOGNAME, "writeWhereClauseNode", new Integer(_buffer.position()));
    }

    /**
     * This method is to be used to write a field to the expression stream. The
     * path is written null-terminated.
     * @param loid field.
     * @param varId variable identifier.
     * @param smType type of field.
     * @param path field path within class.
     * @param flags field flags.
     */
    public void writeWhereClauseFieldNode(long loid, int varId, int smType, String path, int flags) {
        if (LOGGING) LOGGER.entering(LOGNAME, "writeWhereClauseFieldNode(loid, smType, varId, path, flags)", new Object[]{LoidUtil.asString(loid), new Integer(smType), new Integer(varId), path, new Integer(flags)});
        assert _queryClauseCount >= 2;
        assert loid != 0;
        assert smType != -1;
        assert path != null;
        byte[] bytes = path.getBytes();
        // varId, smType, loid and flags take 20 bytes, then the path and a zero byte; a 4-byte
        // path gives a datalen of 25.
        int datalen = 4 + 4 + 8/*loid*/ + 4 + bytes.length + 1/*termination*/;
        int len = 2 + 4 + 4 + datalen;/*cardinality, type, length*/
        expand(len);
        if (LOGGING) LOGGER.log(Level.FINEST, "Writing cardinality [0], type [{0}] and len [{1}] at [{2}]", new Object[]{new Integer(Constants.QUERY_EXPR_PATH_ATTRIBUTE), new Integer(datalen), new Integer(_buffer.position())});
        _buffer.putShort((short)0);
        _buffer.putInt(Constants.QUERY_EXPR_PATH_ATTRIBUTE);
        _buffer.putInt(datalen);
        if (LOGGING) LOGGER.log(Level.FINEST, "Writing field varId [{0}] type [{1}], LOID [{2}] and flags [{3}] at [{4}]", new Object[]{new Integer(varId), new Integer(smType), LoidUtil.asString(loid), new Integer(flags), new Integer(_buffer.position())});
        _buffer.putInt(varId);
        _buffer.putInt(smType);
        _buffer.putLong(loid);
        _buffer.putInt(flags);

        if (LOGGING) LOGGER.log(Level.FINEST, "Writing [{0}] bytes at [{1}]", new Object[]{new Integer(bytes.length + 1), new Integer(_buffer.position())});
        _buffer.put(bytes);
        // The zero byte is counted in datalen, so the reader uses it to find the end of the path.
        _buffer.put((byte)0); // path termination MUST be written
        _streamLen += len;
        if (LOGGING) LOGGER.exiting(LOGNAME, "writeWhereClauseFieldNode", new Integer(_buffer.position()));
    }

    //-------------------------------------------------------------------------
    // Supporting methods
    //-------------------------------------------------------------------------

    /**
     * Resizes the buffer.
     * If there is not enough room to store the current query definition the buffer is extended.
     * @param size extra room needed for the current query definition to be stored.
     */
    void expand(int size) {
        if (LOGGING) LOGGER.entering(CompiledQuery.class.getName(), "expand", new Integer(size));
        assert size >= 0;
        // Growth comes before every write, so the relative puts after it never overflow.
        if (size > _buffer.remaining()) {
			// Grow by the current capacity, up to BUFFER_EXTENSION_LIMIT bytes at a time
            int extension = _buffer.capacity() < BUFFER_EXTENSION_LIMIT ? _buffer.capacity() : BUFFER_EXTENSION_LIMIT;
            if (size > extension) {
                extension = size + 3;
            }
            if (LOGGING) LOGGER.log(Level.FINEST, "Expanding buffer by [{0}] bytes", new Integer(extension));
            ByteBuffer extended = ByteUtil.allocate(_buffer.capacity() + extension);
			// Cutting the limit to the position and flipping copies only the bytes written so far,
			// and the new buffer then carries on from the same offset. Saved length positions are
			// still valid.
			_buffer.limit(_buffer.position());
			_buffer.flip(); // Prepare buffer for read to copy over
			extended.put(_buffer);
			_buffer = extended;
			if (LOGGING) LOGGER.log(Level.FINEST, "Current position is [{0}]", new Integer(_buffer.position()));
        }
		if (LOGGING) LOGGER.exiting(CompiledQuery.class.getName(), "expand", new Integer(_buffer.capacity()));
    }

    /**
     * Stub to perform structure validation.
     * @return validation message.
     */
    String validate() {
        return "To be implemented";
    }

    public void setWhereClauseNumPredicates(int numTerms) {
        _whereClauseNumPredicates = numTerms;
    }

    public int[] getHints() {
        return hints;
    }

    public void setHints(int[] hints) {
        this.hints = hints;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public boolean isCursorQuery() {
        return _isCursorQuery;
    }

    public void setCursorQuery(boolean cursorQuery) {
        _isCursorQuery = cursorQuery;
    }

    public int getMaxObjects() {
        return maxObjects;
    }

    public void setMaxObjects(int maxObjects) {
        this.maxObjects = maxObjects;
    }
}
