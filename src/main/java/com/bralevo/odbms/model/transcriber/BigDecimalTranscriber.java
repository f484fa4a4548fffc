/*
 * Handles single BigDecimal fields stored as strings, parsing them with toBigDecimal and allowing
 * equals and not-equals queries.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.net.Constants;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Transcriber for <code>BigDecimal</code> fields.
 *
 */
final class BigDecimalTranscriber extends AbstractStringTranscriber {

    /**
     * Zero with scale 0, returned as one shared instance.
     */
    private static final BigDecimal ZERO = new BigDecimal(new BigInteger("0", 10));

    /**
     * Constructor taking the isNull synthetic field flag.
     * @param hasNullSyntheticField
     * @param useDefaultAsNull
     */
    public BigDecimalTranscriber(boolean hasNullSyntheticField, boolean useDefaultAsNull) {
        super(hasNullSyntheticField, useDefaultAsNull, BigDecimal.class);
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_COMPARISON_OPERATOR_EQUALS);
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_COMPARISON_OPERATOR_NOT_EQUALS);
    }

    Object convert(final String str) {
        return toBigDecimal(str);
    }

    static Object toBigDecimal(final String str) {
        // Only null and the empty string map to zero; any other text, a blank " " included, goes
        // to the BigDecimal constructor, so "12.50" keeps scale 2 and "abc" throws
        // NumberFormatException.
        return (str == null || str.length() <= 0)
                ? ZERO
                : new BigDecimal(str);
    }
}
