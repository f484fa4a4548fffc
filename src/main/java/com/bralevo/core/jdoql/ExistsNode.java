/*
 * Marks an EXISTS test; its only behavior is dispatching to onExistsNode.
 */
package com.bralevo.core.jdoql;

import com.bralevo.core.jdo.query.Node;

public class ExistsNode extends JDOQLNode {

    public Node visit(JDOQLVisitor visitor) {
        return visitor.onExistsNode(this);
    }
}
