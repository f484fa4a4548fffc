package com.bralevo.jpa.jpql.parser.antlr;

import com.bralevo.jpa.jpql.parser.JpqlParserException;
import com.bralevo.query.ast.QueryRootNode;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.BaseRecognizer;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;

/**
 * Parses a JPQL query string into a query tree with the lexer and parser generated from Jpql.g.
 * The first lexer or parser error ends the parse as a JpqlParserException.
 */
public class AntlrJpqlParser {

    private final DateParser dateParser;

    public AntlrJpqlParser(DateParser dateParser) {
        this.dateParser = dateParser;
    }

    /**
     * Any lexer or parser error ends the parse and is thrown as a JpqlParserException. Nothing is
     * returned for a query that fails.
     */
    public QueryRootNode parse(String query) throws JpqlParserException {
        JpqlLexer lexer = new JpqlLexer(new ANTLRStringStream(query) {
            // The lexer matches upper case only, so keywords match in any case; token text is
            // taken from the query as written.
            @Override
            public int LA(int i) {
                int c = super.LA(i);
                // End of input (-1) and other values of 0 or below are passed through without
                // change. Only real characters are upper-cased.
                return c <= 0 ? c : Character.toUpperCase(c);
            }
        });
        CommonTokenStream tokens = new CommonTokenStream(lexer);
        // All tokens are read first, so an error of the lexer is the one reported.
        tokens.fill();
        if (lexer.error != null) {
            throw error(lexer, lexer.error);
        }
        JpqlParser parser = new JpqlParser(tokens, dateParser);
        try {
            return parser.query();
        } catch (RecognitionException e) {
            throw error(parser, e);
        }
    }

    /**
     * e.line counts from 1 and e.charPositionInLine from 0. These are the positions ANTLR records,
     * and the exception keeps them as they are.
     */
    private static JpqlParserException error(BaseRecognizer recognizer, RecognitionException e) {
        String message = recognizer.getErrorHeader(e) + " " + recognizer.getErrorMessage(e, recognizer.getTokenNames());
        return new JpqlParserException(message, e.line, e.charPositionInLine);
    }
}
