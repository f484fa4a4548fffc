/*
 * Holds a variable identifier; visiting it returns null without calling the visitor.
 */
package com.bralevo.core.jdoql;

import com.bralevo.core.jdo.query.Node;

public class VariableAccessNode extends JDOQLNode {

    private String identifier;

    public VariableAccessNode(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }

    public Node visit(JDOQLVisitor visitor) {
        return null;
    }
}
