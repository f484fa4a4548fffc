/*
 * Unchecked exception for transcription failures, carrying one of three string codes; the static
 * block links the class to the "exceptions" resource, and the public constructor adds message
 * arguments.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.common.CodedRuntimeException;

import java.io.Serializable;

final public class TranscriberException extends CodedRuntimeException implements Serializable {
    public static final String FIELD_INVALID_DOMAIN= "FIELD_INVALID_DOMAIN";
    public static final String UNSUPPORTED_TYPE= "UNSUPPORTED_TYPE";
    public static final String NULL_VALUE_NOT_ALLOWED= "NULL_VALUE_NOT_ALLOWED";

    static {
        addExceptionResource(TranscriberException.class, "exceptions");
    }

    TranscriberException(String code) {
        super(code);
    }

    public TranscriberException(String code, Object[] args) {
        super(code, args);
    }

}
