/*
 * LIKE pattern value given as a string literal. The base class uses that literal as the primary
 * behind its equality, hashing and text.
 */
package com.bralevo.query.ast;

public class StringLiteralPatternValue extends LikePatternValue {

    public final Literal<String> pattern;

    public StringLiteralPatternValue(Literal<String> pattern) {
        this.pattern = pattern;
    }

    @Override
    public Primary primary() {
        return pattern;
    }

    @Override
    public <C, R> R accept(LikePatternValueVisitor<C, R> s, C param) {
        return s.visit(this, param);
    }
}
