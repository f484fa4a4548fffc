package com.bralevo.query.ast;

/**
 * A condition whose value is known without evaluating anything: TRUE stands for a missing WHERE.
 */
public class StaticCondition implements Condition {

    /**
     * The constructor is private, so these two are the only instances and can be compared by
     * identity.
     */
    public static final StaticCondition TRUE = new StaticCondition(true);
    public static final StaticCondition FALSE = new StaticCondition(false);

    public final boolean value;

    private StaticCondition(boolean value) {
        this.value = value;
    }

    @Override
    public Object accept(QueryNodeVisitor v) {
        return v.visit(this);
    }

    @Override
    public String toString() {
        return value ? "TRUE" : "FALSE";
    }
}
