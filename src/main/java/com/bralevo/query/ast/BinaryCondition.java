package com.bralevo.query.ast;

/**
 * A condition joining two conditions with a logical operator (AND, OR).
 */
public abstract class BinaryCondition implements Condition {

    public final Condition left;
    public final Condition right;

    protected BinaryCondition(Condition left, Condition right) {
        this.left = left;
        this.right = right;
    }

    /**
     * The operator as printed between the operands.
     */
    protected abstract String operatorName();

    @Override
    public String toString() {
        // The parentheses keep nested conditions unambiguous when printed.
        return "(" + left + " " + operatorName() + " " + right + ")";
    }

    /**
     * Equal for the same class with equal operands in the same order.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // getClass is used instead of instanceof, so AND and OR with the same operands are not
        // equal, and a subclass never equals its parent.
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        BinaryCondition other = (BinaryCondition) obj;
        // Order matters: (a AND b) does not equal (b AND a).
        return left.equals(other.left) && right.equals(other.right);
    }

    @Override
    public int hashCode() {
        // The class is not part of the hash, so AND and OR over the same operands share a hash.
        // equals still tells them apart.
        return 31 * left.hashCode() + right.hashCode();
    }
}
