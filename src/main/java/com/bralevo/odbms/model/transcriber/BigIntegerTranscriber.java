package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.net.Constants;

import java.math.BigInteger;

/**
 * Transcriber for <code>BigInteger</code> fields.
 */
final class BigIntegerTranscriber extends AbstractStringTranscriber {

    private static final BigInteger ZERO = BigInteger.ZERO;

    public BigIntegerTranscriber(boolean hasNullSyntheticField,
            boolean useDefaultAsNull) {
        super(hasNullSyntheticField, useDefaultAsNull, BigInteger.class);
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_COMPARISON_OPERATOR_EQUALS);
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_COMPARISON_OPERATOR_NOT_EQUALS);
    }

    Object convert(final String str) {
        return toBigInteger(str);
    }

    /**
     * Convert the string into a BigInteger
     *
     * @param str the string
     * @return the BigInteger if the string has a length greater
     * than zero, otherwise a BigInteger with the value zero.
     */
    static Object toBigInteger(final String str) {
        // Any non-empty text must be a base-10 integer, or BigInteger throws
        // NumberFormatException.
        return (str == null || str.length() <= 0)
                ? ZERO
                : new BigInteger(str);
    }
}
