/*
 * Gives an expression an alias name: the aliased expression is added as its child, and visit calls
 * onAliasNode.
 */
package com.bralevo.core.jdoql;

import com.bralevo.core.jdo.query.Node;

public class AliasNode extends JDOQLNode {

    private String aliasValue;

    public AliasNode(String aliasValue) {
        this.aliasValue = aliasValue;
    }

    public String getAliasValue() {
        return aliasValue;
    }

    public Node visit(JDOQLVisitor visitor) {
        return visitor.onAliasNode(this);
    }
}
