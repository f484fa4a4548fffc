/*
 * Marks a where clause in the tree; visiting it dispatches to the visitor's onWhere handler.
 */
package com.bralevo.core.jdoql;

import com.bralevo.core.jdo.query.Node;

public class WhereNode extends JDOQLNode {

    public Node visit(JDOQLVisitor visitor) {
        return visitor.onWhere(this);
    }


}
