package com.bralevo.odbms.query;

/**
 * Incapsulates part of the Order By clause of a query.
 */
public class OrderByExpression implements ExpressionPart {

    /**
     * The <code>Node</code> representing the expression at the root
     * of the expression tree of this part of the <code>Order By</code> clause.
     */
    private Node _exprNode;

    /**
     * <code>true</code> if the order of this part of the <code>Order By</code> clause is descending
     * else <code>false</code> if it is ascending.
     */
    private boolean _desc;

    /**
     * expr must be non-null; its node is taken once and later changes to expr are not seen.
     */
    public OrderByExpression(final SubExpression expr, final boolean desc) {
        _exprNode = expr.getNode();
        _desc = desc;
    }

    OrderByExpression(final Node exprNode, final boolean desc) {
        _exprNode = exprNode;
        _desc = desc;
    }

    /**
     * Order-by parts ignore hints; getHint always returns null.
     */
    public void setHint(String s) {

    }

    public String getHint() {
        return null;
    }

    /**
     * Return <code>true</code> if order direction of this <code>OrderByExpression</code> is descending
     * else return <code>false</code>.
     *
     * @return <code>true</code> if order direction of this <code>OrderByExpression</code> is descending
     *         else return <code>false</code>.
     */
    public boolean isDesc() {
        return _desc;
    }

    /**
     * Set the order direction of this <code>OrderByExpression</code> to the given value,
     * where <code>true</code> is descending and <code>false</code> is ascending.
     *
     * @param desc
     */
    public void setDesc(final boolean desc) {
        _desc = desc;
    }

    /**
     * Return the <code>Node</code> at the root of the expression tree for this part of the <code>Order By</code> clause.
     *
     * @return The <code>Node</code> at the root of the expression tree for this part of the <code>Order By</code> clause.
     *
     * @see SubExpression
     */
    public Node getExpressionNode() {
        return _exprNode;
    }

    /**
     * Set the <code>Node</code> at the root of the expression tree for this part of the <code>Order By</code> clause
     * to that of the given <code>SubExpression</code>.
     *
     * @param expr
     */
    public void setExpression(final SubExpression expr) {
        _exprNode = expr.getNode();
    }

    /**
     * Return a duplicate of this <code>OrderByExpression</code>.
     *
     * @return
     */
    public OrderByExpression duplicate() {
        // Deep-copies the expression tree so the copy can be changed independently.
        OrderByExpression copy = new OrderByExpression(_exprNode.duplicate(), isDesc());
        return copy;
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer(_exprNode.toString());
        // Output ends with a trailing space, e.g. "x DESC ".
        if (_desc) {
            buffer.append(" DESC ");
        } else {
            buffer.append(" ASC ");
        }
        return buffer.toString();
    }

}
