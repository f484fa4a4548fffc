package com.bralevo.odbms.model;

import com.bralevo.odbms.common.CodedRuntimeException;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class ModelException extends CodedRuntimeException implements Serializable {

    public static final String FATAL_SCHEMA_INVALID    = "FATAL_SCHEMA_INVALID";
    public static final String FATAL_SCHEMA_MISMATCH   = "FATAL_SCHEMA_MISMATCH";
    public static final String CLASS_EXISTS            = "CLASS_EXISTS";
    public static final String CLASS_NOT_FOUND         = "CLASS_NOT_FOUND";
    public static final String FIELD_NOT_FOUND         = "FIELD_NOT_FOUND";
    public static final String FIELD_ALREADY_EXISTS    = "FIELD_ALREADY_EXISTS";
    public static final String FIELD_INVALID_DOMAIN    = "FIELD_INVALID_DOMAIN";
    public static final String FIELD_INVALID_CARDINALITY = "FIELD_INVALID_CARDINALITY";
    public static final String FIELD_UNSUPPORTED_DOMAIN = "FIELD_UNSUPPORTED_DOMAIN";
    public static final String NULL_VALUE_NOT_ALLOWED  = "NULL_VALUE_NOT_ALLOWED";
    public static final String INDEX_NAME_INVALID    = "INDEX_NAME_INVALID";
    public static final String INDEX_NO_FIELDS_INDEXED = "INDEX_NO_FIELDS_INDEXED";
    public static final String INDEX_UNSUPPORTED_INDEX_TYPE = "INDEX_UNSUPPORTED_INDEX_TYPE";

    /**
     * Error codes that isFatal treats as fatal; only the two schema codes are added.
     */
    private static final Set FATAL_EXCEPTIONS = new HashSet();
    static {
        // Registers the message resource for these codes when the class is loaded.
        addExceptionResource(ModelException.class, "exceptions");
        FATAL_EXCEPTIONS.add(FATAL_SCHEMA_INVALID);
        FATAL_EXCEPTIONS.add(FATAL_SCHEMA_MISMATCH);
    }

    ModelException(String code) {
        super(code);
    }

    ModelException(String code, Object[] args) {
        super(code, args);
    }

    /** Return an unmodifiable <code>Set</code> of Strings. The elements in
     *  the <code>Set</code> are the error codes of those errors which are
     *  fatal and correspond to a ModelException e for which
     *  e.isFatal() == true.
     */
    public static Set getFatalExceptions() {
        return Collections.unmodifiableSet(FATAL_EXCEPTIONS);
    }

    /** Tell whether or not receiver corresponds to a fatal exception. I.e.
     *  its error code is one of those from getFatalExceptions().
     */
    public boolean isFatal() {
        return FATAL_EXCEPTIONS.contains(getErrorCode());
    }
}
