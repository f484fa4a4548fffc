package com.bralevo.jpa.core.exceptions;

import javax.persistence.PersistenceException;

/**
 * Exception raised when an invalid combination of annotations is found on a
 * method or class.
 */
public class InvalidAnnotationUsageException extends PersistenceException {

    /**
     * Fixed serial version so serialized instances stay compatible while the class shape is
     * unchanged.
     */
    private static final long serialVersionUID = -5297911399320431881L;

    public InvalidAnnotationUsageException() {
        super();
    }

    /**
     * Keeps the underlying failure as the cause, so the original stack trace is kept while it is
     * reported as a PersistenceException.
     */
    public InvalidAnnotationUsageException(final String message,
            final Throwable cause) {
        super(message, cause);
    }

    public InvalidAnnotationUsageException(final String message) {
        super(message);
    }

    public InvalidAnnotationUsageException(final Throwable cause) {
        super(cause);
    }
}
