/*
 * Node that fills a position in the tree; visiting it returns null without calling the visitor.
 */
package com.bralevo.core.jdoql;

import com.bralevo.core.jdo.query.Node;

public class PlaceHolderNode extends JDOQLNode {
    public Node visit(JDOQLVisitor visitor) {
        return null;
    }
}
