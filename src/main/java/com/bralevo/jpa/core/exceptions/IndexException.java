/*
 * Unchecked base type for the index exceptions here, carrying only a message.
 */
package com.bralevo.jpa.core.exceptions;

public class IndexException extends RuntimeException {
    private static final long serialVersionUID = 4887701344621382570L;

    public IndexException(String msg) {
        super(msg);
    }
}
