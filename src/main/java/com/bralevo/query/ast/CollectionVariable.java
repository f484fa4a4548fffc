/*
 * FROM variable bound to the collection reached by a field path, printed as IN(path) AS name.
 */
package com.bralevo.query.ast;

public class CollectionVariable extends FromVariable {

    public final FieldPath path;
    
    public CollectionVariable(String varName, FieldPath path) {
        super(varName);
        this.path = path;
    }

    @Override
    public <C, R> R accept(FromVariableVisitor<C, R> visitor, C context) {
        return visitor.visit(this, context);
    }
    
    @Override
    public boolean equals(Object obj) {
        // super.equals already requires the same class and variable name, so the cast below cannot
        // fail; equal instances must also have equal paths.
        if (!super.equals(obj)) {
            return false;
        }
        CollectionVariable other = (CollectionVariable) obj;
        return path.equals(other.path);
    }
    
    @Override
    public int hashCode() {
        // Combines the name hash with the path hash, so that equal variables hash alike.
        return (super.hashCode() * 31) + path.hashCode();
    }
    
    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        str.append("IN(");
        str.append(path);
        str.append(") AS ");
        str.append(varName);
        return str.toString();
    }
    
}
