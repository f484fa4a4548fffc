/*
 * An EntityNode built from a name and ref that visitors receive through onEntityPath.
 */
package com.bralevo.core.jdoql;

import com.bralevo.core.jdo.query.Node;

public class EntityPathNode extends EntityNode {
    public EntityPathNode(String name, String ref) {
        super(name, ref);
    }

    public Node visit(JDOQLVisitor visitor) {
        return visitor.onEntityPath(this);
    }
}
