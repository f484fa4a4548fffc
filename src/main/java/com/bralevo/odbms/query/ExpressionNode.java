package com.bralevo.odbms.query;

import com.bralevo.odbms.net.ByteUtil;
import com.bralevo.odbms.net.Constants;

import java.nio.ByteBuffer;

/**
 * <p>
 * A Node representing an <code>Expression</code>.
 * </p>
 * 
 * <p>
 * This is <em>not</em> exposed through the public API. It is only used 
 * in the construction of a {@link Query Query}.
 * </p>
 */
final class ExpressionNode extends Node {
    
    private final Expression _expr;

    /**
     * Creates a new ExpressionNode. 
     * 
     * @param expr The expression to wrap in this node.
     */
    public ExpressionNode(Expression expr) {
        // Node type 7 marks an expression node.
        super(EXPRESSION_NODE);
        _expr = expr;
    }

    /**
     * Returns the expression
     * @return An Expression that was used to create this node.
     */
    public Expression getExpression() {
        return _expr;
    }

    /**
     * Returns the query type code for an expression node.
     */
    public int getQueryTypeCode() {
        return Constants.QUERY_EXPR_PREDICATE_DNF;
    }

   /**
    * Only the term count is written, as a 4-byte int; the terms themselves are not part of these
    * bytes.
    */
   public byte[] toBytes() {
		int numTerms = _expr.getNumTerms();
        final ByteBuffer retVal = ByteUtil.allocate(4);
		retVal.putInt(numTerms);
        return retVal.array();
   }

    StringBuffer print(final StringBuffer buffer) {
        return _expr.print(buffer);
    }

    /**
     * Return a <code>Node</node> object which is an exact copy of this node.
     */
    public Node duplicate() {
        // The copy is built through the Expression copy constructor, so the new node does not wrap
        // the same Expression instance.
        final Expression newExpr = new Expression(_expr);
        final ExpressionNode retVal = new ExpressionNode(newExpr);
        super.duplicate(retVal);
        return retVal;
    }

    /**
     * Hints pass to the wrapped expression, which must be non-null.
     */
    protected void pushHint(final String hint) {
        _expr.setHint(hint);
    }
}
