/*
 * Runtime exception with code SCHEMA_MISMATCH that carries a UserSchemaMismatchCollection. Its
 * printStackTrace overrides append the collection's indented report after the normal trace. The
 * string constants are message keys looked up in the resource registered by the static block; the
 * collection's print methods use CLASS_MISMATCH_DETAILS and FIELD_MISMATCH_DETAILS.
 */
package com.bralevo.odbms.model;

import com.bralevo.odbms.common.CodedRuntimeException;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Thrown for user schema mismatches; carries the collected mismatch details.
 *
 */
public final class UserSchemaMismatchException extends CodedRuntimeException {
    public static final String SCHEMA_MISMATCH = "SCHEMA_MISMATCH";
    static final String CLASS_MISMATCH = "CLASS_MISMATCH";
    static final String OWNING_CLASS_MISMATCH = "OWNING_CLASS_MISMATCH";
    static final String FIELD_INHERITANCE_MISMATCH = "FIELD_INHERITANCE_MISMATCH";
    static final String FIELD_ORDERING_MISMATCH = "FIELD_ORDERING_MISMATCH";
    static final String MISSING_SUPERCLASS = "MISSING_SUPERCLASS";
    static final String MISSING_SUBCLASS = "MISSING_SUBCLASS";
    static final String MISSING_FIELD = "MISSING_FIELD";
    static final String FIELD_MISMATCH = "FIELD_MISMATCH";
    static final String MISSING_AGGREGATE_FIELD = "MISSING_AGGREGATE_FIELD";
    static final String MISSING_SYNTHETIC_FIELD = "MISSING_SYNTHETIC_FIELD";
    static final String CLASS_MISMATCH_DETAILS = "CLASS_MISMATCH_DETAILS";
    static final String FIELD_MISMATCH_DETAILS = "FIELD_MISMATCH_DETAILS";
    private final UserSchemaMismatchCollection _mismatches;

    static {
        // Runs once at class load, before any constructor, so message lookups for these keys can
        // find the "exceptions" resource.
        addExceptionResource(UserSchemaMismatchException.class, "exceptions");
    }

    public UserSchemaMismatchException(UserSchemaMismatchCollection mismatches) {
        super(SCHEMA_MISMATCH);
        // Keeps the reference, so mismatches added to the collection afterwards still appear in
        // getMismatches and in the printed trace.
        _mismatches = mismatches;
    }

    public UserSchemaMismatchCollection getMismatches() {
        return _mismatches;
    }

    @Override
    public void printStackTrace(PrintStream s) {
        super.printStackTrace(s);
        // Printed after the standard trace. A null collection would throw NullPointerException
        // here, after the trace has already been written.
        _mismatches.print(s);
    }

    @Override
    public void printStackTrace(PrintWriter s) {
        super.printStackTrace(s);
        _mismatches.print(s);
    }
}
