/*
 * Node for a query input parameter, identified by its id string alone.
 */
package com.bralevo.query.ast;

/**
 * A named (":name") or positional ("?1") input parameter; id is the name or the position.
 */
public class InputParameter implements LiteralPrimary {

    public final String id;

    public InputParameter(String id) {
        this.id = id;
    }

    @Override
    public Object accept(QueryNodeVisitor v) {
        return v.visit(this);
    }

    @Override
    public <P, R> R accept(SelectableVisitor<P, R> s, P param) {
        return s.visit(this, param);
    }

    @Override
    public String toString() {
        // Prints a colon for both forms, so position "1" prints as ":1".
        return ":" + id;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality and hashCode both depend on id alone.
        return obj instanceof InputParameter && id.equals(((InputParameter) obj).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
