/*
 * A root variable name followed by a chain of field names, printed as a.b.c, usable as a
 * comparison operand, a primary or a selectable. parent and append return new paths, and equality
 * compares the root and every field in order.
 */
package com.bralevo.query.ast;

import java.util.Arrays;

public class FieldPath implements ComparisonOperand, Primary, Selectable {

    public final String root;
    public final String[] path;
    
    public FieldPath(String root, String... path) {
        this.root = root;
        this.path = path;
    }
    
    /**
     * A path with no fields after the root counts as a root.
     */
    public boolean isRoot() {
        if (path.length == 0) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * A root is its own parent; otherwise the last field is dropped, so a.b.c gives a.b.
     */
    public FieldPath parent() {
        if (isRoot()) {
            return this;
        } else {
            return new FieldPath(root, Arrays.copyOf(path, path.length - 1));
        }
    }
    
    /**
     * Copies the fields into an array one slot longer and fills the new last slot, so a.b plus c
     * gives a.b.c and leaves the receiver's array unchanged.
     */
    public FieldPath append(String fieldName) {
        String[] extendedPath = Arrays.copyOf(path, path.length + 1);
        extendedPath[extendedPath.length - 1] = fieldName;
        return new FieldPath(root, extendedPath);
    }
    
    @Override
    public String toString() {
        StringBuilder str = new StringBuilder(root);
        for (String field : path) {
            str.append('.').append(field);
        }
        return str.toString();
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        FieldPath other = (FieldPath) obj;
        return root.equals(other.root) && Arrays.equals(path, other.path);
    }
    
    @Override 
    public int hashCode() {
        // Built from the same root and field array that equals compares, so equal paths hash
        // alike.
        return (31 * root.hashCode()) + Arrays.hashCode(path);
    }

	@Override
	public Object accept(QueryNodeVisitor visitor) {
        return visitor.visit(this);
	}
	
	@Override
	public <P, R> R accept(SelectableVisitor<P, R> visitor, P parameter) {
		return visitor.visit(this, parameter);
	}
    
}
