package com.bralevo.odbms.query;

import com.bralevo.odbms.net.Constants;
import com.bralevo.odbms.net.NetObject;

import java.util.BitSet;

/**
 * <p>
 * A query component representing a double literal. This is a component 
 * of a {@link LiteralNode LiteralNode} 
 * which represents a double.
 * </p>
 * 
 * <p>
 * This is <em>not</em> exposed through the public API. It is only used 
 * in the construction of a {@link Query Query}.
 * </p>
 */
final class DoubleLiteral extends Literal {
    /**
     * One operator set is shared by every double literal: comparisons plus arithmetic, but no
     * MODULO or COMPLEMENT, unlike LongLiteral.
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
        SUPPORTED_OPERATORS.set(SubExpression.ABS.getQueryTypeCode());
        SUPPORTED_OPERATORS.set(SubExpression.PLUS.getQueryTypeCode());
        SUPPORTED_OPERATORS.set(SubExpression.MINUS.getQueryTypeCode());
    }
    
    /** The literal double value */
    private final double _literal;

    public DoubleLiteral(double literal) {
        super(Literal.DOUBLE_LITERAL);
        _literal = literal;
    }

    /**
     * Returns the real-number query type code.
     */
    public int getQueryTypeCode() {
        return Constants.QUERY_LITERAL_TYPE_DOUBLE;
    }

    public BitSet getSupportedOperators() {
        return SUPPORTED_OPERATORS;
    }

    /**
     * The flag is ignored; the encoding comes from NetObject only.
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
