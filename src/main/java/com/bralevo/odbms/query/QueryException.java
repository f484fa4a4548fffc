/*
 * QueryException is an unchecked, coded exception for query-building errors. Each constant is a
 * code key, and args supply message values.
 */
package com.bralevo.odbms.query;

import com.bralevo.odbms.common.CodedRuntimeException;

public final class QueryException extends CodedRuntimeException {

    public static final String INVALID_UNARY_OPERATOR = "INVALID_UNARY_OPERATOR";
    public static final String INVALID_BINARY_OPERATOR = "INVALID_BINARY_OPERATOR";
    public static final String INVALID_LITERAL_TYPE = "INVALID_LITERAL_TYPE";
    public static final String INVALID_DNF = "INVALID_DNF";
    public static final String UNBOUND_PARAMETER = "UNBOUND_PARAMETER";
    public static final String FIELD_NAME_MISMATCH = "FIELD_NAME_MISMATCH";
    public static final String INVALID_FIELD_DOMAIN = "INVALID_FIELD_DOMAIN";
    public static final String INVALID_ITERATOR = "INVALID_ITERATOR";
    public static final String UNSUPPORTED_VARIABLE_TYPE = "UNSUPPORTED_VARIABLE_TYPE";
    public static final String VARIABLE_ALREADY_DEFINED = "VARIABLE_ALREADY_DEFINED";
    public static final String VARIABLE_NOT_DEFINED = "VARIABLE_NOT_DEFINED";
    public static final String INVALID_CAST_TYPE = "INVALID_CAST_TYPE";

    static {
        // Registers the resource named exceptions for this class with the base class when the
        // class loads, before any instance exists.
        addExceptionResource(QueryException.class, "exceptions");
    }

    /**
     * Package-private, so only query code throws these. ObjectLiteral, for example, passes
     * INVALID_LITERAL_TYPE with the class name.
     */
    QueryException(final String code) {
        super(code);
    }

    QueryException(final String code, final Object[] args) {
        super(code, args);
    }
}
