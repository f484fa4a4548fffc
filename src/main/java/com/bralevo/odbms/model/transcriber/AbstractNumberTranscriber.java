package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.net.Constants;
import com.bralevo.odbms.net.DynamicType;
import com.bralevo.odbms.net.NetObject;

/**
 * Abstract Number transcriber that registers the query operators
 * supported for numeric values.
 */
public abstract class AbstractNumberTranscriber extends AbstractTranscriber {

    /**
     * Literal type code 1 is used for every numeric subclass, since toQueryLiteral always encodes
     * the value as a long.
     */
    AbstractNumberTranscriber(boolean hasNullField, boolean arrayNull, boolean hasDefaultAsNull) {
        super(hasNullField, arrayNull, hasDefaultAsNull, Constants.QUERY_LITERAL_TYPE_LONG);
        // query operator codes supported for numeric values
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_COMPARISON_OPERATOR_EQUALS);
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_COMPARISON_OPERATOR_NOT_EQUALS);
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_COMPARISON_OPERATOR_GREATER_THAN);
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_COMPARISON_OPERATOR_GREATER_THAN_OR_EQUALS);
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_COMPARISON_OPERATOR_LESS_THAN);
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_COMPARISON_OPERATOR_LESS_THAN_OR_EQUALS);
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_UNARY_OPERATOR_ABS);
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_UNARY_OPERATOR_COMPLEMENT);
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_UNARY_OPERATOR_INVERSE);
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_UNARY_OPERATOR_MINUS);
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_UNARY_OPERATOR_PLUS);

        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_BINARY_OPERATOR_PLUS);
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_BINARY_OPERATOR_MINUS);
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_BINARY_OPERATOR_MULTIPLY);
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_BINARY_OPERATOR_DIVIDE);
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_BINARY_OPERATOR_MODULO);

    }

    /**
     * Get the encoded query literal for the given number value,
     * written as a long.
     *
     * @param value the value to convert
     * @param isUTF8 if true then utf8 is used
     * @return an encoding of <code>value</code>
     */
    public byte[] toQueryLiteral(Object value, boolean isUTF8) {
        // The check runs before the cast, so a non-Number value fails with UNSUPPORTED_TYPE rather
        // than ClassCastException.
        check(value, Number.class);
        // Widening to long means every numeric literal takes eight bytes, and a fractional value
        // is cut to its integer part, for example 2.9 becomes 2.
        return value != null ?
                NetObject.toBytes(((Number) value).longValue()) :
                DynamicType.EMPTY_BYTE_ARRAY;
    }
}
