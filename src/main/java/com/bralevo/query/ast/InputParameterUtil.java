/*
 * Derives the binding name for a LIKE pattern parameter by appending a fixed suffix, so "name"
 * becomes "name_like_pattern".
 */
package com.bralevo.query.ast;

public class InputParameterUtil {

    // FIXME Unique suffix
    private static final String LIKE_PATTERN_SUFFIX = "_like_pattern";

    public static String nameForLikePattern(String paramName) {
        return paramName + LIKE_PATTERN_SUFFIX;
    }

    private InputParameterUtil() {};
}
