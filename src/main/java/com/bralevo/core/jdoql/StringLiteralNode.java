/*
 * Carries a literal string value and an int type code, which the one-argument constructor sets to
 * 1; visiting it dispatches to the visitor's onStringLiteral handler.
 */
package com.bralevo.core.jdoql;

import com.bralevo.core.jdo.query.Node;

public class StringLiteralNode extends LiteralNodeAbs {

    private String value;
    private int type;

    public StringLiteralNode(String value) {
        this.value = value;
        // default literal type for plain strings
        this.type = 1;
    }

    /**
     * Lets the parser supply a type code other than the default one.
     */
    public StringLiteralNode(String value, int type) {
        this.value = value;
        this.type = type;
    }

    public int getType()    {
        return this.type;
    }

    public String getValue() {
        return value;
    }

    public Node visit(JDOQLVisitor visitor) {
        return visitor.onStringLiteral(this);
    }
}
