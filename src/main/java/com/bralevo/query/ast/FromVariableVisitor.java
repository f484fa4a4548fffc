/*
 * Visitor over the two FROM variable kinds, taking a context and returning a result.
 */
package com.bralevo.query.ast;

public interface FromVariableVisitor<C, R> {

    R visit(RangeVariable variable, C context);
    
    R visit(CollectionVariable variable, C context);
    
}
