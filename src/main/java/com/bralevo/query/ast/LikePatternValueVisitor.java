/*
 * Visitor with one case for each LIKE pattern value kind, carrying a context and a result.
 */
package com.bralevo.query.ast;

public interface LikePatternValueVisitor<C, R> {

    R visit(StringLiteralPatternValue pattern, C param);

    R visit(InputParameterPatternValue pattern, C param);
}
