/*
 * Converts one enum value to text and back. represent writes toString, or the empty string for
 * null. convert treats null or empty text as null, otherwise returns the constant whose toString
 * matches, and falls back to the declared name.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.net.Constants;

final class EnumTranscriber extends AbstractStringTranscriber {

    private Class type;

    public EnumTranscriber(Class type, boolean hasNullSyntheticField,
                        boolean useDefaultAsNull) {
        super(hasNullSyntheticField, useDefaultAsNull, Enum.class);
        this.type = type;
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_COMPARISON_OPERATOR_EQUALS);
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_COMPARISON_OPERATOR_NOT_EQUALS);
    }

    @Override
    String represent(Object value) {
        // The empty string pairs with convert, which turns empty text back into null.
        return value != null ? value.toString() : "";
    }

    @Override
    Object convert(String str) {
        if (str != null && str.length() > 0) {
            // The stored text is the constant's toString, which an enum may override.
            Object[] constants = type.getEnumConstants();
            for (int i = 0; i < constants.length; i++) {
                if (str.equals(constants[i].toString())) {
                    return constants[i];
                }
            }
            // Reached only when no toString matches. valueOf then tries the declared name and
            // throws IllegalArgumentException if that also fails.
            return Enum.valueOf(type, str);
        }
        return null;
    }
}
