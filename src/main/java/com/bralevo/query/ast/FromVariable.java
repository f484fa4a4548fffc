/*
 * Base for FROM-clause variables, identified by name and visited with a caller-supplied context.
 */
package com.bralevo.query.ast;

public abstract class FromVariable {

    public final String varName;
    
    protected FromVariable(String varName) {
        this.varName = varName;
    }
    
    public abstract <C, R> R accept(FromVariableVisitor<C, R> visitor, C context);
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Requiring the exact same class means a range variable and a collection variable with the
        // same name never compare equal; subclasses rely on this check before they cast.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        FromVariable other = (FromVariable) obj;
        return varName.equals(other.varName);
    }
    
    @Override
    public int hashCode() {
        return varName.hashCode();
    }
    
}
