/*
 * Holds the NOT flag of a BETWEEN test and passes itself to the visitor's onBetweenNode; the
 * bounds live in its child nodes.
 */
package com.bralevo.core.jdoql;

import com.bralevo.core.jdo.query.Node;

public class BetweenNode extends JDOQLNode {
    // between
    // not between
    private boolean not;

    public BetweenNode(boolean not) {
        this.not = not;
    }

    public boolean isNot() {
        return not;
    }

    public Node visit(JDOQLVisitor visitor) {
        return visitor.onBetweenNode(this);
    }
}
