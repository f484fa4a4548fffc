/*
 * Wraps a SubExpression as a tree node: printing and hints are forwarded to the wrapped
 * expression, while duplicate returns a copy of the expression's current node rather than a new
 * wrapper.
 */
package com.bralevo.odbms.query;

final class SubExpressionNode extends Node {

    private final SubExpression _expr;


    public SubExpressionNode(SubExpression expr) {

        super(SUBEXPRESSION_NODE);
        _expr = expr;

    }

    public SubExpression getExpression() {

        return _expr;

    }

    StringBuffer print(StringBuffer buffer) {

        return _expr.print(buffer);

    }

    public Node duplicate() {

        // Duplicates the node wrapped by the sub expression, not this node.
        return _expr.getNode().duplicate();

    }

    protected void pushHint(String hint) {

        if (_expr != null) _expr.setHint(hint);
        
    }
    
}
