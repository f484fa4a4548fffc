package com.bralevo.odbms.query;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.transcriber.AssociationTranscriber;
import com.bralevo.odbms.model.transcriber.Transcriber;
import com.bralevo.odbms.net.LoidUtil;
import com.bralevo.odbms.net.NetObject;

import java.util.BitSet;

/**
 * <p>
 * A query component representing the LOID of an <code>Object</code> literal.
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
final class LoidLiteral extends Literal {
    
    /**
     * One transcriber serves every instance and supplies both the type code and the operator set.
     */
    private static Transcriber _transcriber = new AssociationTranscriber();

    /** The literal Object value */
    private final long _literal;
    
    /**
     * Constructs a literal object for a <code>LoidLiteral Literal</code>.
     * @param literal <code>Object</code> that is the literal object value.
     */
    public LoidLiteral(DatastoreObject literal) {
        super(Literal.LOID_LITERAL);
        if(literal != null) {
            _literal = literal.getLOID();
        } else {
            // A null object is stored as LOID 0, and isNull() still reports false.
            _literal = 0;
        }
    }

    /**
     * Constructs a literal object for a <code>LoidLiteral Literal</code>.
     * @param loid the LOID that is the literal object value.
     */
    public LoidLiteral(long loid) {
        super(Literal.LOID_LITERAL);
        _literal = loid;
    }
    /**
     * Returns the query literal type of the association transcriber.
     */
    public int getQueryTypeCode() {
        return _transcriber.getQueryLiteralType();
    }

    public BitSet getSupportedOperators() {
        return _transcriber.getSupportedQueryOperators();
    }

    
    /**
     * The flag is ignored; only LOID arrays pass it on.
     */
    public byte[] toBytes(boolean mssql) {
        return NetObject.toBytes(_literal);
    }

    public boolean isNull() {
        return false;
    }

    public boolean isArray() {
        return false;
    }

    StringBuffer print(final StringBuffer buffer) {
        return buffer.append(LoidUtil.asString(_literal));
    }
}
