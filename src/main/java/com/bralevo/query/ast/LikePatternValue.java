/*
 * Base class for the value of a LIKE pattern. Subclasses supply the wrapped Primary and dispatch
 * to a LikePatternValueVisitor. Equality, hashing and text all come from that Primary.
 */
package com.bralevo.query.ast;

public abstract class LikePatternValue {
    public abstract <C, R> R accept(LikePatternValueVisitor<C, R> s, C param);

    public abstract Primary primary();

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) return true;
        // Matching the exact runtime class keeps a literal pattern and a parameter pattern
        // unequal, even if their primaries compare equal.
        if (obj != null && obj.getClass() == this.getClass()) {
            LikePatternValue castedObj = (LikePatternValue) obj;
            return primary().equals(castedObj.primary());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return 31 * getClass().hashCode() + primary().hashCode();
    }

    @Override
    public String toString() {
        return primary().toString();
    }

}
