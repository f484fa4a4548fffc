/*
 * Handles BigInteger[] fields on top of the string-array base: elements live in a BigInteger[] and
 * each stored string is parsed by BigIntegerTranscriber.toBigInteger; queries allow equals and
 * not-equals.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.net.Constants;

import java.math.BigInteger;

/**
 * Transcriber for <code>BigInteger[]</code> fields.
 *
 */
final class BigIntegerObjectArrayTranscriber
        extends AbstractStringObjectArrayTranscriber {

    /**
     * Constructor taking the isNull and isNull-elements synthetic field flags.
     *
     * @param hasNullSyntheticField        owner's default flag
     */
    public BigIntegerObjectArrayTranscriber(boolean hasNullSyntheticField,
            boolean hasNullElementsSyntheticField, boolean useDefaultAsNull) {
        super(hasNullSyntheticField, hasNullElementsSyntheticField, useDefaultAsNull);
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_COMPARISON_OPERATOR_EQUALS);
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_COMPARISON_OPERATOR_NOT_EQUALS);
    }

    Object[] allocate(int len) {
        return new BigInteger[len];
    }

    Object convert(final String str) {
        // A null or empty element string yields BigInteger.ZERO rather than null; other text must
        // be a base-10 integer or NumberFormatException is thrown.
        return BigIntegerTranscriber.toBigInteger(str);
    }
}
