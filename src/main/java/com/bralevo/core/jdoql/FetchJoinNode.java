/*
 * Wraps the path node of a fetch join, which the parser registers on the context, and dispatches
 * to the visitor's onFetchJoinNod.
 */
package com.bralevo.core.jdoql;

import com.bralevo.core.jdo.query.Node;

public class FetchJoinNode extends JDOQLNode {

    private JDOQLNode fjNode;

    public FetchJoinNode(JDOQLNode fjNode) {
        this.fjNode = fjNode;
    }

    public JDOQLNode getFetchJoinNode() {
        return fjNode;
    }

    public Node visit(JDOQLVisitor visitor) {
        return visitor.onFetchJoinNod(this);
    }
}
