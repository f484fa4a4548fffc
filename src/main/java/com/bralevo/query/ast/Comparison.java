/*
 * Node of the query tree for one comparison; accept hands it to the visitor's Comparison overload,
 * and equality and hashing use its three parts.
 */
package com.bralevo.query.ast;

/**
 * A comparison of two operands, for example "p.age > 18", "p.name LIKE 'A%'" or "p.id IN (1, 2)".
 */
public class Comparison implements Condition {

    public final ComparisonOperand left;
    public final ComparisonOperator op;
    public final ComparisonOperand right;

    public Comparison(ComparisonOperand left, ComparisonOperator op, ComparisonOperand right) {
        this.left = left;
        this.op = op;
        this.right = right;
    }

    @Override
    public Object accept(QueryNodeVisitor v) {
        return v.visit(this);
    }

    @Override
    public String toString() {
        return left + " " + op + " " + right;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Comparing classes exactly means a subclass instance never equals a plain Comparison.
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        Comparison other = (Comparison) obj;
        return op == other.op && left.equals(other.left) && right.equals(other.right);
    }

    @Override
    public int hashCode() {
        // Combines the three hashes in order, so swapping left and right usually changes the hash.
        return (31 * left.hashCode() + op.hashCode()) * 31 + right.hashCode();
    }
}
