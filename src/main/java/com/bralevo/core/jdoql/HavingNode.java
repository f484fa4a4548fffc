/*
 * Holds the having condition as a child and dispatches to onHavingNode.
 */
package com.bralevo.core.jdoql;

import com.bralevo.core.jdo.query.Node;

public class HavingNode extends JDOQLNode {

    public Node visit(JDOQLVisitor visitor) {
        return visitor.onHavingNode(this);
    }

}
