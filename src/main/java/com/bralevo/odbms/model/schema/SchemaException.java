/*
 * Runtime exception for schema-edit failures, identified by one of the string codes declared here.
 * A static initializer registers an "exceptions" resource with ExceptionCommon for this class. The
 * constructors pass the code, and optional arguments, to CodedRuntimeException.
 */
package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.common.CodedRuntimeException;
import com.bralevo.odbms.common.ExceptionCommon;

import java.io.Serializable;

public final class SchemaException extends CodedRuntimeException implements Serializable {

    /**
     * Each constant is a code passed as the constructor's mode; INVALID_INDEX_CHANGE's value
     * contains spaces instead of underscores.
     */
    public static final String CLASS_NOT_FOUND = "CLASS_NOT_FOUND";
    public static final String INDEX_NOT_FOUND = "INDEX_NOT_FOUND";
    public static final String CLASS_ALREADY_EXISTS = "CLASS_ALREADY_EXISTS";
    public static final String SUPER_CLASS_NOT_FOUND = "SUPER_CLASS_NOT_FOUND";
    public static final String SUPER_CLASS_ALREADY_EXISTS = "SUPER_CLASS_ALREADY_EXISTS";
    public static final String FIELD_NOT_FOUND = "FIELD_NOT_FOUND";
    public static final String INHERITED_FIELD_NOT_FOUND = "INHERITED_FIELD_NOT_FOUND";
    public static final String FIELD_ALREADY_EXISTS = "FIELD_ALREADY_EXISTS";
    public static final String EVOLVING_INHERITED_FIELD = "EVOLVING_INHERITED_FIELD";
    public static final String FIELD_NOT_INHERITED = "FIELD_NOT_INHERITED";
    public static final String FIELD_DOMAIN_IS_PRIMITIVE = "FIELD_DOMAIN_IS_PRIMITIVE";
    public static final String USER_CLASS_NOT_FOUND = "USER_CLASS_NOT_FOUND";
    public static final String USER_FIELD_NOT_FOUND = "USER_FIELD_NOT_FOUND";
    public static final String INVALID_SCHEMA_EDIT_PROPERTIES = "INVALID_SCHEMA_EDIT_PROPERTIES";
    public static final String INVALID_INDEX_CHANGE = "INVALID INDEX CHANGE";
    public static final String MISSING_INDEX_NAME = "MISSING_INDEX_NAME";
    public static final String INDEX_NAME_MISMATCH = "INDEX_NAME_MISMATCH";
    public static final String CANNOT_REMOVE_INDEXED_FIELD = "CANNOT_REMOVE_INDEXED_FIELD";


    static {
        // Runs once, when the class is first initialised, before any instance is constructed.
        ExceptionCommon.addExceptionResource(SchemaException.class, "exceptions");
    }

    /**
     * Package-private, so only classes in this package can create the exception.
     */
    SchemaException(String mode) {
        super(mode);
    }

    /**
     * The args array is passed through to the superclass together with the code.
     */
    SchemaException(String mode, Object[] args) {
        super(mode, args);
    }
}
