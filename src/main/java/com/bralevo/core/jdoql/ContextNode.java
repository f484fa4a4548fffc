/*
 * Node type whose only behavior is dispatching to the visitor's onContextNode.
 */
package com.bralevo.core.jdoql;

import com.bralevo.core.jdo.query.Node;

public class ContextNode extends JDOQLNode {

    public Node visit(JDOQLVisitor visitor) {
        return visitor.onContextNode(this);
    }
}
