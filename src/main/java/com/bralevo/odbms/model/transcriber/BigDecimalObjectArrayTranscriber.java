/*
 * Handles BigDecimal[] fields on top of the string-array base, fixing the element array type and
 * parsing each stored string into a BigDecimal; queries allow only equals and not-equals.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.net.Constants;

import java.math.BigDecimal;

/**
 * Transcriber for <code>BigDecimal[]</code> fields.
 *
 */
final class BigDecimalObjectArrayTranscriber
        extends AbstractStringObjectArrayTranscriber {

    /**
     * Constructor taking the isNull and isNull-elements synthetic field flags.
     *
     * @param hasNullSyntheticField owner's default flag
     */
    public BigDecimalObjectArrayTranscriber(boolean hasNullSyntheticField,
            boolean hasNullElementsSyntheticField, boolean useDefaultAsNull) {
        super(hasNullSyntheticField, hasNullElementsSyntheticField,
                useDefaultAsNull);
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_COMPARISON_OPERATOR_EQUALS);
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_COMPARISON_OPERATOR_NOT_EQUALS);
    }

    Object[] allocate(int len) {
        return new BigDecimal[len];
    }

    Object convert(final String str) {
        // Shares the single-value parser, so a null or empty element string becomes zero instead
        // of null, and malformed text throws NumberFormatException.
        return BigDecimalTranscriber.toBigDecimal(str);
    }
}
