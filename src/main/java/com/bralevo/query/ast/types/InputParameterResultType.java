package com.bralevo.query.ast.types;

import com.bralevo.query.ast.InputParameter;

/**
 * The type of an input parameter, which is known only once the parameter is bound.
 */
public class InputParameterResultType implements ResultType {

  public final InputParameter param;

  public InputParameterResultType(InputParameter param) {
    this.param = param;
  }

  public <C, R> R accept(ResultTypeVisitor<C, R> visitor, C context) {
    return visitor.visit(this, context);
  }

  /**
   * The angle brackets mark a type that still waits for its parameter to be bound.
   */
  public String toString() {
    return "<" + param + ">";
  }
}
