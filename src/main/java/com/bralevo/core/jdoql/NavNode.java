package com.bralevo.core.jdoql;

import com.bralevo.core.jdo.query.Node;

/**
 * Node abstraction for <code>NavNode</code>'s in JDOQL
 */
public class NavNode extends JDOQLNode {

	/**
	 * The visitor reads two children: the left and the right side.
	 */
	public Node visit(JDOQLVisitor visitor) {
		return visitor.onNavNode(this);
	}
}
