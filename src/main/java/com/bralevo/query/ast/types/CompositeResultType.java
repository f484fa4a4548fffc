package com.bralevo.query.ast.types;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The type of a list of values, such as the literals of an IN list: one type per entry.
 */
public class CompositeResultType implements ResultType, Iterable<ResultType> {

  public final List<ResultType> types;

  public CompositeResultType(List<ResultType> types) {
    // This view blocks changes made through this field. Later changes to the caller's list still
    // show through it.
    this.types = Collections.unmodifiableList(types);
  }

  public <C, R> R accept(ResultTypeVisitor<C, R> visitor, C context) {
    return visitor.visit(this, context);
  }

  /**
   * The iterator comes from the unmodifiable view, so its remove throws.
   */
  public Iterator<ResultType> iterator() {
    return types.iterator();
  }

  public String toString() {
    return types.toString();
  }
}
