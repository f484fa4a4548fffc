/*
 * Typed visitor over select items, with separate cases for a field path and any other primary.
 */
package com.bralevo.query.ast;

public interface SelectableVisitor<P, R> {

    <T> R visit(Primary p, P param);

    R visit(FieldPath p, P param);

}
