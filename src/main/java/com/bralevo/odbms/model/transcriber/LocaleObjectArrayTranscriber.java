/*
 * Reads and writes Locale arrays through the string object-array base class, rebuilding each
 * element with the same parsing as single Locale fields; only equality and inequality are allowed
 * in queries.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.net.Constants;

import java.util.Locale;

final class LocaleObjectArrayTranscriber extends
        AbstractStringObjectArrayTranscriber {

    public LocaleObjectArrayTranscriber(boolean hasNullSyntheticField,
            boolean hasNullElementsSyntheticField, boolean useDefaultAsNull) {
        super(hasNullSyntheticField, hasNullElementsSyntheticField,
                useDefaultAsNull);
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_COMPARISON_OPERATOR_EQUALS);
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_COMPARISON_OPERATOR_NOT_EQUALS);
    }

    @Override
    Object convert(String str) {
        return LocaleTranscriber.toLocale(str);
    }

    @Override
    Object[] allocate(int len) {
        // Gives the base class a Locale[] so the result has the right component type.
        return new Locale[len];
    }
}
