package com.bralevo.odbms.query;

import com.bralevo.odbms.net.Constants;
import com.bralevo.odbms.net.NetObject;

import java.util.BitSet;

/**
 * <p>
 * A query component representing a boolean literal. 
 * This is a component of a {@link LiteralNode} which represents
 * a boolean.
 * </p>
 * 
 * <p>
 * This is <em>not</em> exposed through the public API. It is only used 
 * in the construction of a {@link Query Query}.
 * </p>
 */
final class BooleanLiteral extends Literal {
    /**
     * One operator set is shared by every boolean literal; only equality and inequality are
     * accepted.
     */
    private static final BitSet SUPPORTED_OPERATORS = newSupportedOperatorsBitSet();
    static {
        SUPPORTED_OPERATORS.set(Operator.EQUALS.getQueryTypeCode());
        SUPPORTED_OPERATORS.set(Operator.NOT_EQUALS.getQueryTypeCode());
    }
    
    /**
     * The literal boolean value
     */
    private final boolean _literal;

    public BooleanLiteral(boolean literal) {
        super(Literal.BOOLEAN_LITERAL);
        _literal = literal;
    }

    /**
     * Always returns the boolean query type code.
     */
    public int getQueryTypeCode() {
        return Constants.QUERY_LITERAL_TYPE_BOOLEAN;
    }

    public BitSet getSupportedOperators() {
        return SUPPORTED_OPERATORS;
    }

    /**
     * The flag is ignored; a boolean encodes the same way either way.
     */
    public byte[] toBytes(boolean bigEndian) {
        return NetObject.toBytes(_literal);
    }

    public boolean isNull() {
        return false;
    }

    public boolean isArray() {
        return false;
    }

    StringBuffer print(final StringBuffer buffer) {
        return buffer.append(_literal);
    }
}
