package com.bralevo.odbms.query;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.transcriber.AssociationArrayTranscriber;
import com.bralevo.odbms.model.transcriber.Transcriber;
import com.bralevo.odbms.net.LoidUtil;

import java.util.BitSet;

/**
 * <p>
 * A query component representing an array of LOIDs of
 * <code>Object</code> literals.
 * This is a component of a {@link LiteralNode LiteralNode} 
 * which represents an object from 
 * the user object model.
 * </p>
 * 
 * <p>
 * This is <em>not</em> exposed through the public API. It is only used 
 * in the construction of a {@link Query Query}.
 * </p>
 * 
 */
final class LoidLiteralArray extends Literal {

        private static final String LOGNAME = LoidLiteralArray.class.getName();
    
    /**
     * One shared transcriber supplies the type codes, operators and byte encoding.
     */
    private static Transcriber _transcriber = new AssociationArrayTranscriber(false);

    /** The literal Object value */
    private final long[] _literal;
    
    /**
     * Constructs a literal object for a <code>LoidLiteralArray Literal</code>.
     * An array literal must have at least one element.
     * @param literal <code>DatastoreObject[]</code> 
     */
    public LoidLiteralArray(DatastoreObject[] literal) {
        super(Literal.LOID_LITERAL_ARRAY);
        if(literal != null) {
            // An empty array is rejected, but null is accepted and makes a null literal.
            if(literal.length == 0) {
                throw PackageHelper.logException(LOGNAME, "LoidLiteralArray", new QueryException("INVALID_LITERAL_TYPE", new Object[] {"DatastoreObject[0]"}));
            }
            _literal = new long[literal.length];
            for (int i = 0; i < literal.length; i++) {
                // Every element must be non-null or this throws.
                _literal[i] = literal[i].getLOID();
            }
        } else {
            _literal = null;
        }
    }

    /**
     * Returns the query literal type of the association array transcriber.
     */
    public int getQueryTypeCode() {
        return _transcriber.getQueryLiteralType();
    }

    public int getQueryComponentTypeCode() {
        return _transcriber.getQueryComponentType();
    }

    public BitSet getSupportedOperators() {
        return _transcriber.getSupportedQueryOperators();
    }

    
    public byte[] toBytes(boolean mssql) {
        // The flag goes through to the transcriber, which also receives a null array when the
        // literal is null.
        return _transcriber.toQueryLiteral(_literal, mssql);
    }

    public boolean isNull() {
        return (_literal == null);
    }

    public boolean isArray() {
        return true;
    }

    StringBuffer print(final StringBuffer buffer) {
        if(_literal != null) {
            buffer.append('{');
            for (int i = 0; i < _literal.length; i++) {
                buffer.append(LoidUtil.asString(_literal[i]));
                // Commas go only between elements. Example: two LOIDs print as {a,b}.
                buffer.append((i < (_literal.length - 1)) ? "," : "");
            }
            buffer.append('}');
            return buffer;
        }
        return buffer.append("null");
    }
}
