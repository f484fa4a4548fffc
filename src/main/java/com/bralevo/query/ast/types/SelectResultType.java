/*
 * Type of a whole select result, told apart by kind through SelectResultTypeVisitor and giving an
 * untyped Object result.
 */
package com.bralevo.query.ast.types;

public interface SelectResultType {

  <C> Object accept(SelectResultTypeVisitor<C> visitor, C context);
}
