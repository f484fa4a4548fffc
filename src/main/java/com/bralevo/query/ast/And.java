/*
 * Condition node joining two conditions with AND, handled by its own visitor overload.
 */
package com.bralevo.query.ast;

public class And extends BinaryCondition {

    public And(Condition left, Condition right) { 
        super(left, right); 
    }

    protected String operatorName() { 
        return "AND"; 
    }

    public Object accept(QueryNodeVisitor visitor) {
        return visitor.visit(this);
    }

}
