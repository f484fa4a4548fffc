/*
 * Singleton result type for null; the private constructor makes INSTANCE its only value, so
 * identity equality from Object is enough.
 */
package com.bralevo.query.ast.types;

public class NullResultType implements ResultType {

  public static final NullResultType INSTANCE = new NullResultType();

  private NullResultType() {
  }


  public String toString() {
    return "<NULL>";
  }

  public <C, R> R accept(ResultTypeVisitor<C, R> visitor, C context) {
    return visitor.visit(this, context);
  }
}
