/*
 * Handles the two select result kinds, single and composite, with a caller context and an Object
 * result.
 */
package com.bralevo.query.ast.types;

public interface SelectResultTypeVisitor<C> {
  Object visit(SingleSelectResultType type, C context);

  Object visit(CompositeSelectResultType type, C context);

}
