/*
 * Marks the from clause; its only behavior is dispatching to onFrom.
 */
package com.bralevo.core.jdoql;

import com.bralevo.core.jdo.query.Node;

public class FromNode extends JDOQLNode {

    public Node visit(JDOQLVisitor visitor) {
        return visitor.onFrom(this);
    }
}
