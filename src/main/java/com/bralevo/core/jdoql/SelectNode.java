/*
 * Marks the select clause and whether it is distinct; visiting it dispatches to the visitor's
 * onSelect handler.
 */
package com.bralevo.core.jdoql;

import com.bralevo.core.jdo.query.Node;

public class SelectNode extends JDOQLNode {

    private boolean distinct;

    public SelectNode(boolean distinct) {
        this.distinct = distinct;
    }

    public boolean isDistinct() {
        return distinct;
    }

    public Node visit(JDOQLVisitor visitor) {
        return ((JDOQLVisitor)visitor).onSelect(this);
    }
}
