package com.bralevo.core.jdoql;

import com.bralevo.core.jdo.query.Node;

/**
 * Node abstraction for <code>OrderByNode</code>'s in JDOQL
 */
public class OrderByNode extends JDOQLNode {

	/**
	 * The visitor stores this node on the context and returns null.
	 */
	public Node visit(JDOQLVisitor visitor) {
		return visitor.onOrderByNode(this);
	}
}
