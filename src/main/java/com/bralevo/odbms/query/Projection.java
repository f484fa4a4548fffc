package com.bralevo.odbms.query;

/**
 * Incapsulates part of the projection clause of a query.
 */
public class Projection {

    /**
     * The <code>Node</code> representing the expression at the root
     * of the expression tree of this part of the <code>Projection</code>
     */
    private Node _exprNode;

    /**
     * The name of the class of the value to be returned by this <code>Projection</code>
     */
    private String _className;

    /**
     * The type of this <code>Projection</code>
     */
    private Class _type;

    /**
     * A null expression leaves the node null; duplicate and toString then throw
     * NullPointerException.
     */
    public Projection(final SubExpression expr) {
        super();
        if (expr != null) {
            _exprNode = expr.getNode();
        }
    }

    Projection(final Node exprNode) {
        super();
        _exprNode = exprNode;
        _className = null;
    }

    /**
     * Return the <code>Node</code> at the root of the expression tree for this part of the <code>Projection</code>.
     *
     * @return The <code>Node</code> at the root of the expression tree for this part of the <code>Projection</code>.
     * @see SubExpression
     */
    public Node getExpressionNode() {
        return _exprNode;
    }

    /**
     * Set the <code>Node</code> at the root of the expression tree for this part of the <code>Projection</code>
     * to that of the given <code>SubExpression</code>.
     *
     * @param expr
     */
    public void setExpression(final SubExpression expr) {
        _exprNode = expr.getNode();
    }

    /**
     * Return the class name to be associated with the result of this <code>Projection</code>.
     *
     * @return
     * @see #setClassName
     */
    public String getClassName() {
        return _className;
    }

    /**
     * Set the class name to be associated with the result of this <code>Projection</code>.
     *
     * @param className
     * @see #getClassName
     */
    public void setClassName(final String className) {
        _className = className;
    }

    /**
     * Return a duplicate of this <code>Projection</code>.
     *
     * @return
     */
    public Projection duplicate() {
        // The class name and projection type are carried over; the type Class is shared.
        Projection copy = new Projection(_exprNode.duplicate());
        copy.setClassName(_className);
        copy.setProjectionType(this.getProjectionType());
        return copy;
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer(_exprNode.toString());
        buffer.append(" PROJECTION ");
        return buffer.toString();
    }

    public Class getProjectionType() {
        return _type;
    }

    public void setProjectionType(final Class t) {
        _type = t;
    }

}
