package com.bralevo.query.ast;

/**
 * A comparison operand {@see ComparisonOperator}
 */
public interface ComparisonOperand extends QueryNode {
    
}
