/*
 * Visitor over query tree nodes, with one case for each concrete node kind plus generic cases for
 * literals and function applications. Results are returned as Object, so callers must cast them.
 */
package com.bralevo.query.ast;

public interface QueryNodeVisitor {
    Object visit(QueryRootNode node);

    Object visit(And node);

    Object visit(Comparison node);

    Object visit(FieldPath node);

    <T> Object visit(Literal<T> node);

    Object visit(Not node);

    Object visit(Or node);

    Object visit(StaticCondition node);

    Object visit(LikePattern node);

    Object visit(NullLiteral nullLiteral);

    Object visit(InLiteralList inLiteralClause);

    Object visit(InputParameter inputParameter);

    <T> Object visit(FunctionApplication<T> functionApplication);
}
