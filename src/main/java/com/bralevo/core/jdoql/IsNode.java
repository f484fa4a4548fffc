/*
 * Holds an IS test over its child expression: the NOT flag and the token after IS, kept as given,
 * with dispatch to onIsNode.
 */
package com.bralevo.core.jdoql;

import com.bralevo.core.jdo.query.Node;

public class IsNode extends JDOQLNode{


    // is null
    // is not null
    private boolean not;

    private String token;

    public IsNode(boolean not, String token) {
        this.not = not;
        this.token = token;
    }

    public boolean isNot() {
        return not;
    }

    public String getToken() {
        return token;
    }

    public Node visit(JDOQLVisitor visitor) {
        return visitor.onIsNode(this);  
    }
}
