/*
 * Keeps a floating point literal as unparsed source text and reports type code 7, which an IN list
 * takes when its first item is such a literal.
 */
package com.bralevo.core.jdoql;

import com.bralevo.core.jdo.query.Node;

public class FloatingPointLiteralNode extends LiteralNodeAbs {
    private String value;

    public FloatingPointLiteralNode(String value) {
        this.value = value;
    }

    public int getType() {
        return 7;
    }

    public String getValue() {
        return value;
    }

    public Node visit(JDOQLVisitor visitor) {
        return visitor.onFloatingPointLiteral(this);
    }
}
