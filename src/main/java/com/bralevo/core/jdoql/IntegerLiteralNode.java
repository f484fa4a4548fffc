/*
 * Keeps an integer literal as unparsed source text, reports type code 5 and dispatches to
 * onIntegerLiteral.
 */
package com.bralevo.core.jdoql;

import com.bralevo.core.jdo.query.Node;

public class IntegerLiteralNode extends LiteralNodeAbs {
    private String value;

    public IntegerLiteralNode(String value) {
        this.value = value;
    }

    public int getType() {
        return 5;
    }

    public String getValue() {
        return value; 
    }

    public Node visit(JDOQLVisitor visitor) {
        return visitor.onIntegerLiteral(this);
    }
}
