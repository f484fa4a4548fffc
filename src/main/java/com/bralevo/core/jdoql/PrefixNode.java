/*
 * Holds a prefix string from the query and, when visited, passes itself to the visitor's
 * onPrefixNode handler.
 */
package com.bralevo.core.jdoql;

import com.bralevo.core.jdo.query.Node;

public class PrefixNode extends JDOQLNode {

    private String prefix;

    public PrefixNode(String prefix) {
        this.prefix = prefix;
    }

    public String getPrefix() {
        return prefix;
    }

    public Node visit(JDOQLVisitor visitor) {
        return ((JDOQLVisitor)visitor).onPrefixNode(this);
    }
}
