/*
 * Wraps the root node of a nested query; visiting it dispatches to the visitor's onSubQuery
 * handler, which receives this wrapper rather than the root.
 */
package com.bralevo.core.jdoql;

import com.bralevo.core.jdo.query.Node;

public class SubQueryNode extends JDOQLNode {

    private JDOQLNode rootNode;

    public SubQueryNode(JDOQLNode rootNode) {
        this.rootNode = rootNode;
    }

    public JDOQLNode getRootNode() {
        return rootNode;
    }

    public Node visit(JDOQLVisitor visitor) {
        return visitor.onSubQuery(this);
    }
}
