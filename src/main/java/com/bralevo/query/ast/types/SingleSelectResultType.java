/*
 * Wraps the base type of one selected item so a select-result visitor can dispatch on it.
 * Equality, hashing and printing all delegate to the wrapped type.
 */
package com.bralevo.query.ast.types;

/**
 * The type of one selected item.
 */
public class SingleSelectResultType implements SelectResultType {

  public final BaseResultType type;

  public SingleSelectResultType(BaseResultType type) {
    this.type = type;
  }

  public <C> Object accept(SelectResultTypeVisitor<C> visitor, C context) {
    return visitor.visit(this, context);
  }

  public boolean equals(Object obj) {
    return obj instanceof SingleSelectResultType && type.equals(((SingleSelectResultType) obj).type);
  }

  public int hashCode() {
    return type.hashCode();
  }

  public String toString() {
    return type.toString();
  }
}
