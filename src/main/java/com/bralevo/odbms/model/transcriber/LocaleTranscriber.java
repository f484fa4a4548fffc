/*
 * Stores a Locale as text and parses it back, allowing only equality and inequality in queries;
 * toLocale is shared with the Locale array transcriber.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.net.Constants;

import java.util.Locale;

final class LocaleTranscriber extends AbstractStringTranscriber {

    /** Char that is used to separate language, country and variant */
    private static final char LOCALE_SEPERATOR = '_';

    public LocaleTranscriber(boolean hasNullSyntheticField,
            boolean useDefaultAsNull) {
        super(hasNullSyntheticField, useDefaultAsNull, Locale.class);
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_COMPARISON_OPERATOR_EQUALS);
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_COMPARISON_OPERATOR_NOT_EQUALS);
    }

    @Override
    Object convert(String str) {
        return toLocale(str);
    }

    /**
     * Splits at the first two underscores: "en_US_POSIX" gives language en, country US and variant
     * POSIX, "en_US" gives language and country, and "de" gives a language with an empty country.
     * Text after the second underscore stays whole, so "a_b_c_d" has variant c_d; a null string
     * yields null.
     */
    static Object toLocale(String str) {
        Locale locale = null;
        if (str != null) {
            int idx1 = str.indexOf(LOCALE_SEPERATOR);
            if (idx1 != -1) {
                String language = str.substring(0, idx1);
                int idx2 = str.indexOf(LOCALE_SEPERATOR, idx1 + 1);
                if (idx2 != -1) {
                    locale = new Locale(language, str
                            .substring(idx1 + 1, idx2), str
                            .substring(idx2 + 1));
                } else {
                    locale = new Locale(language, str.substring(idx1 + 1));
                }
            } else {
                locale = new Locale(str, "");
            }
        }
        return locale;
    }
}
