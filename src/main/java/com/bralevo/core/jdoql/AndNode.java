/*
 * Logical conjunction node whose two operands are its children; visit calls onAnd.
 */
package com.bralevo.core.jdoql;

import com.bralevo.core.jdo.query.Node;

public class AndNode extends JDOQLNode {
    public Node visit(JDOQLVisitor v) {
        return v.onAnd(this);
    }
}
