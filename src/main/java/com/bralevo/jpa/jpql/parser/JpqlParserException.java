package com.bralevo.jpa.jpql.parser;

/**
 * A JPQL query string that does not parse. line counts from 1 and column from 0, as the message
 * prints them.
 */
public class JpqlParserException extends Exception {

    /**
     * A fixed serialVersionUID keeps the serialized form readable when the class is recompiled
     * with changes.
     */
    private static final long serialVersionUID = 2659126384171058402L;

    private final int line;
    private final int column;

    public JpqlParserException(String message, int line, int column) {
        super(message);
        this.line = line;
        this.column = column;
    }

    public int line() {
        return line;
    }

    public int column() {
        return column;
    }
}
