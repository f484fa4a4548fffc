package com.bralevo.jpa.core.exceptions;

import javax.persistence.PersistenceException;

/**
 * Exception raised when the access type for a field or class cannot be
 * resolved.
 */
public class UndefinedAccessTypeException extends PersistenceException {

    private static final long serialVersionUID = 6376348312767475359L;

    public UndefinedAccessTypeException() {
        super();
    }

    /**
     * Wraps a lower-level failure but still surfaces it as a PersistenceException, so persistence
     * error handlers catch it.
     */
    public UndefinedAccessTypeException(final String message,
            final Throwable cause) {
        super(message, cause);
    }

    /**
     * The message should name the field or class whose access type could not be resolved.
     */
    public UndefinedAccessTypeException(final String message) {
        super(message);
    }

    public UndefinedAccessTypeException(final Throwable cause) {
        super(cause);
    }
}
