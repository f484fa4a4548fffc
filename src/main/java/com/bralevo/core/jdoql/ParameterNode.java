/*
 * Holds the name of a query parameter and, when visited, passes itself to the visitor's
 * onParameter handler for translation.
 */
package com.bralevo.core.jdoql;

import com.bralevo.core.jdo.query.Node;

public class ParameterNode extends JDOQLNode {

    private String name;

    public ParameterNode(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Node visit(JDOQLVisitor visitor) {
        return ((JDOQLVisitor)visitor).onParameter(this);
    }
}
