/*
 * Typed constant node of the query tree; both accept methods hand it to the Literal overloads, and
 * printing and equality use its value and type.
 */
package com.bralevo.query.ast;

/**
 * A literal value of a known Java type, for example 'abc' (String) or 42 (int).
 */
public class Literal<T> implements LiteralPrimary {

    private final Class<T> type;
    public final T value;

    public Literal(Class<T> type, T value) {
        this.type = type;
        this.value = value;
    }

    public Class<T> type() {
        return type;
    }

    @Override
    public Object accept(QueryNodeVisitor v) {
        return v.visit(this);
    }

    @Override
    public <P, R> R accept(SelectableVisitor<P, R> s, P param) {
        return s.visit(this, param);
    }

    @Override
    public String toString() {
        // Only strings get quotes: abc prints as 'abc', 42 as 42, a null value as null.
        return value instanceof String ? "'" + value + "'" : String.valueOf(value);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        Literal<?> other = (Literal<?>) obj;
        // The type must be the same Class object, so Integer.class with 1 and Number.class with 1
        // are not equal.
        return type == other.type && (value == null ? other.value == null : value.equals(other.value));
    }

    @Override
    public int hashCode() {
        // Hashes only the value, which equals already requires to match.
        return value == null ? 0 : value.hashCode();
    }
}
