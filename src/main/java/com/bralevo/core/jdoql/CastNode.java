/*
 * Carries a cast target name over its child expression and dispatches to the visitor's onCastNode.
 */
package com.bralevo.core.jdoql;

import com.bralevo.core.jdo.query.Node;

public class CastNode extends JDOQLNode {
    private String cast;

    public CastNode(String cast) {
        this.cast = cast;
    }

    public String getCast() {
        return cast;
    }

    public Node visit(JDOQLVisitor visitor) {
        return visitor.onCastNode(this);
    }
}
