/*
 * Select result made of several ordered parts, compared by its list, so two composites are equal
 * only when they have equal parts in the same order.
 */
package com.bralevo.query.ast.types;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CompositeSelectResultType implements SelectResultType {
  public final List<SelectResultType> types;

  public CompositeSelectResultType(SelectResultType... types) {
    // The list cannot be resized or set through this field, but it is backed by the varargs array,
    // so a caller that keeps that array can still change its elements.
    this.types = Collections.unmodifiableList(Arrays.asList(types));
  }

  public <C> Object accept(SelectResultTypeVisitor<C> visitor, C context) {
    return visitor.visit(this, context);
  }

  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null || getClass() != obj.getClass()) return false;
    CompositeSelectResultType other = (CompositeSelectResultType) obj;
    return types.equals(other.types);
  }

  public int hashCode() {
    return types.hashCode();
  }

  public String toString() {
    return types.toString();
  }
}
