/*
 * Negation of one condition. It prints as NOT followed by the inner condition and is compared by
 * that inner condition alone.
 */
package com.bralevo.query.ast;

public class Not implements Condition {

    public final Condition node;

    public Not(Condition node) {
        this.node = node;
    }

    @Override
    public String toString() {
        return "NOT " + node;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        // An exact class match means no subclass instance ever compares equal to a Not.
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }

        Not castedObj = (Not) obj;
        return this.node.equals(castedObj.node);
    }

    @Override
    public int hashCode() {
        return node == null ? 0 : node.hashCode();
    }

    @Override
    public Object accept(QueryNodeVisitor v) {
        return v.visit(this);
    }
}
