package com.bralevo.odbms.query;

import com.bralevo.odbms.net.Constants;
import com.bralevo.odbms.net.NetObject;

import java.util.BitSet;

/**
 * <p>
 * A query component representing a long literal.
 * This is a component of a {@link LiteralNode LiteralNode} 
 * which represents a long.
 * </p>
 * 
 * <p>
 * This is <em>not</em> exposed through the public API. It is only used 
 * in the construction of a {@link Query Query}.
 * </p>
 * 
 */
class LongLiteral extends Literal {
    /**
     * Adds MODULO and COMPLEMENT to the set DoubleLiteral uses, since those are only defined for
     * integers.
     */
    private static final BitSet SUPPORTED_OPERATORS = newSupportedOperatorsBitSet();
    static {
        SUPPORTED_OPERATORS.set(Operator.EQUALS.getQueryTypeCode());
        SUPPORTED_OPERATORS.set(Operator.NOT_EQUALS.getQueryTypeCode());
        
        SUPPORTED_OPERATORS.set(Operator.GREATER_THAN.getQueryTypeCode());
        SUPPORTED_OPERATORS.set(Operator.GREATER_THAN_OR_EQUALS.getQueryTypeCode());
        SUPPORTED_OPERATORS.set(Operator.LESS_THAN.getQueryTypeCode());
        SUPPORTED_OPERATORS.set(Operator.LESS_THAN_EQUALS.getQueryTypeCode());
        
        SUPPORTED_OPERATORS.set(SubExpression.ADDITION.getQueryTypeCode());
        SUPPORTED_OPERATORS.set(SubExpression.SUBTRACTION.getQueryTypeCode());
        SUPPORTED_OPERATORS.set(SubExpression.MULTIPLICATION.getQueryTypeCode());
        SUPPORTED_OPERATORS.set(SubExpression.DIVISION.getQueryTypeCode());
        SUPPORTED_OPERATORS.set(SubExpression.MODULO.getQueryTypeCode());
        SUPPORTED_OPERATORS.set(SubExpression.ABS.getQueryTypeCode());
        SUPPORTED_OPERATORS.set(SubExpression.PLUS.getQueryTypeCode());
        SUPPORTED_OPERATORS.set(SubExpression.MINUS.getQueryTypeCode());
        
        SUPPORTED_OPERATORS.set(SubExpression.COMPLEMENT.getQueryTypeCode());
    }

    /** The literal long value */
    private final long _literal;
    
    /**
     * Constructs a literal object for a <code>LongLiteral Literal</code>.
     * @param literal <code>long</code> that is the literal long value.
     */
    public LongLiteral(long literal) {
        super(Literal.LONG_LITERAL);
        _literal = literal;
    }

    /**
     * Returns the long query type code.
     */
    public int getQueryTypeCode() {
        return Constants.QUERY_LITERAL_TYPE_LONG;
    }

    public BitSet getSupportedOperators() {
        return SUPPORTED_OPERATORS;
    }

    
    /**
     * The flag is ignored here.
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
        return buffer.append(_literal);
    }
}
