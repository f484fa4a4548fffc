/*
 * Singleton primary for the NULL literal, reachable only through INSTANCE because the constructor
 * is private. It dispatches to both the node visitor and the selectable visitor.
 */
package com.bralevo.query.ast;

public class NullLiteral implements Primary {

    public static final NullLiteral INSTANCE = new NullLiteral();

    private NullLiteral() {
    }

    @Override
    public Object accept(QueryNodeVisitor v) {
        return v.visit(this);
    }

    @Override
    public String toString() {
        return "NULL";
    }

    @Override
    public <P, R> R accept(SelectableVisitor<P, R> s, P param) {
        return s.visit(this, param);
    }
}
