/*
 * Marker for values usable both as comparison operands and as select items.
 */
package com.bralevo.query.ast;

public interface Primary extends ComparisonOperand, Selectable {
}
