/*
 * Holds group by items as children and dispatches to onGroupByNode.
 */
package com.bralevo.core.jdoql;

import com.bralevo.core.jdo.query.Node;

public class GroupByNode extends JDOQLNode {

    public Node visit(JDOQLVisitor visitor) {
        return visitor.onGroupByNode(this);
    }
}
