/*
 * Records an IN test's left path, NOT flag and raw item list. BaseTreeParser also adds the value
 * source (a parameter, a sub query or a literal list) and then the path as children, and visitors
 * receive the node through onInExpression.
 */
package com.bralevo.core.jdoql;

import com.bralevo.core.jdo.query.Node;

import java.util.List;

public class InExpressionNode extends JDOQLNode{

    private PathNode left;

    private boolean not;

    private List inItems;

    public InExpressionNode(int line, int column, PathNode left, boolean not, List inItems) {
        super(line, column);
        this.left = left;
        this.not = not;
        this.inItems = inItems;
    }

    public PathNode getLeft() {
        return left;
    }

    public boolean isNot() {
        return not;
    }

    public List getInItems() {
        return inItems;
    }

    public Node visit(JDOQLVisitor visitor) {
        return visitor.onInExpression(this);
    }

}
