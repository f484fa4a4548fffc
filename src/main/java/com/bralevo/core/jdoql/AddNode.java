/*
 * Binary arithmetic node that keeps its operator text; the two operands are its children and visit
 * calls onAddNode.
 */
package com.bralevo.core.jdoql;

import com.bralevo.core.jdo.query.Node;

public class AddNode extends JDOQLNode {
    private String op;

    public AddNode(String op) {
        this.op = op;
    }

    public String getOp() {
        return op;
    }

    public Node visit(JDOQLVisitor v) {
        return v.onAddNode(this);
    }

}
