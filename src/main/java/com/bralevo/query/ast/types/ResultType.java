/*
 * Common type of expression result types, inspected only through a visitor that receives the
 * concrete kind and a caller-chosen context.
 */
package com.bralevo.query.ast.types;

public interface ResultType {

  <C, R> R accept(ResultTypeVisitor<C, R> visitor, C context);
}
