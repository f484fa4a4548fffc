/*
 * Disjunction of two conditions. BinaryCondition holds the operands and uses the OR operator name
 * returned here.
 */
package com.bralevo.query.ast;

public class Or extends BinaryCondition {

    public Or(Condition left, Condition right) {
        super(left, right);
    }

    @Override
    protected String operatorName() {
        return "OR";
    }

    @Override
    public Object accept(QueryNodeVisitor v) {
        return v.visit(this);
    }
}
