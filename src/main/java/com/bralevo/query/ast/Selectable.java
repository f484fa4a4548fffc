/*
 * Query node that can appear in a select list, with its own typed visitor.
 */
package com.bralevo.query.ast;

public interface Selectable extends QueryNode {
    <P, R> R accept(SelectableVisitor<P, R> v, P param);
}
