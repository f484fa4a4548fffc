/*
 * Unchecked exception whose only constructor takes both a message and an underlying cause.
 */
package com.bralevo.jpa.core.exceptions;

public class RuntimeEnhancerException extends RuntimeException {
    private static final long serialVersionUID = 3666123323424782701L;

    public RuntimeEnhancerException(final java.lang.String message,
            final java.lang.Throwable cause) {
        super(message, cause);
    }

}
