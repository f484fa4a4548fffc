/*
 * One visit method per result type kind; the concrete type's accept picks the overload, and C
 * carries caller data through to the result R.
 */
package com.bralevo.query.ast.types;

public interface ResultTypeVisitor<C, R> {

  R visit(BaseResultType resultType, C context);

  R visit(NullResultType resultType, C context);

  R visit(InputParameterResultType resultType, C context);

  R visit(CompositeResultType resultType, C context);

}
