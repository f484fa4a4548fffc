/*
 * From-clause variable that ranges over an entity. It prints as entityName AS varName, for example
 * Person AS p, and adds the entity name to equality and hashing.
 */
package com.bralevo.query.ast;

public class RangeVariable extends FromVariable {

    public final String entityName;

    public RangeVariable(String entityName, String varName) {
        super(varName);
        this.entityName = entityName;
    }

    @Override
    public <C, R> R accept(FromVariableVisitor<C, R> v, C param) {
        return v.visit(this, param);
    }

    @Override
    public boolean equals(Object obj) {
        // After super.equals passes, the object is cast to RangeVariable, so the parent check must
        // reject any other class.
        if (!(super.equals(obj))) {
            return false;
        }

        RangeVariable that = (RangeVariable) obj;

        return this.entityName.equals(that.entityName);
    }

    @Override
    public int hashCode() {
        return super.hashCode() * 31 + entityName.hashCode();
    }

    @Override
    public String toString() {
        return entityName + " AS " + varName;
    }
}
