/*
 * Holds one ORDER BY entry as a final pair of a field path and a direction. Equality and hashing
 * use both parts, so two items that sort the same path the same way are equal.
 */
package com.bralevo.query.ast;

/**
 * One entry of ORDER BY: a path and its direction.
 */
public class OrderByItem {

    public final FieldPath path;
    public final OrderByDirection direction;

    public OrderByItem(FieldPath path, OrderByDirection direction) {
        this.path = path;
        this.direction = direction;
    }

    @Override
    public String toString() {
        return path + " " + direction;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof OrderByItem)) {
            return false;
        }
        OrderByItem other = (OrderByItem) obj;
        return path.equals(other.path) && direction == other.direction;
    }

    @Override
    public int hashCode() {
        return path.hashCode() * 31 + direction.hashCode();
    }
}
