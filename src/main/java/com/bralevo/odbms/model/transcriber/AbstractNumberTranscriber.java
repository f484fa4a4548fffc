package com.bralevo.odbms.model.transcriber;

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
        super(hasNullField, arrayNull, hasDefaultAsNull, 1);
        // query operator codes supported for numeric values
        SUPPORTED_QUERY_OPERATORS.set(0);
        SUPPORTED_QUERY_OPERATORS.set(1);
        SUPPORTED_QUERY_OPERATORS.set(4);
        SUPPORTED_QUERY_OPERATORS.set(5);
        SUPPORTED_QUERY_OPERATORS.set(2);
        SUPPORTED_QUERY_OPERATORS.set(3);
        SUPPORTED_QUERY_OPERATORS.set(1003);
        SUPPORTED_QUERY_OPERATORS.set(1004);
        SUPPORTED_QUERY_OPERATORS.set(1005);
        SUPPORTED_QUERY_OPERATORS.set(1002);
        SUPPORTED_QUERY_OPERATORS.set(1001);

        SUPPORTED_QUERY_OPERATORS.set(2001);
        SUPPORTED_QUERY_OPERATORS.set(2002);
        SUPPORTED_QUERY_OPERATORS.set(2003);
        SUPPORTED_QUERY_OPERATORS.set(2004);
        SUPPORTED_QUERY_OPERATORS.set(2005);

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
