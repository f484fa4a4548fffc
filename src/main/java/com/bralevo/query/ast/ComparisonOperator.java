/*
 * Comparison operators of the query language, each with its printed symbol and a flag that is true
 * only for = and <>.
 */
package com.bralevo.query.ast;

public enum ComparisonOperator {

    EQUALS("=", true), 
    GREATER(">", false), GREATER_EQUALS(">=", false),
    SMALLER("<", false), SMALLER_EQUALS("<=", false), NOT_EQUALS("<>", true), 
    LIKE("LIKE", false), IN("IN", false);

    public final String op;

    public final boolean equality;
    
    private ComparisonOperator(String op, boolean equality) {
        this.op = op;
        this.equality = equality;
    }

    @Override 
    public String toString() {
        return op;
    }
    
}
