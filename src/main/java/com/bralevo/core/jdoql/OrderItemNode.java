/*
 * Records whether an ORDER BY item sorts ascending; visit hands it to onOrderItemNode, which turns
 * the flag into an OrderNode direction.
 */
package com.bralevo.core.jdoql;

import com.bralevo.core.jdo.query.Node;

/**
 * Node abstraction for <code>OrderItemNode</code>'s in JDOQL
 */
public class OrderItemNode extends JDOQLNode {

	private boolean ascending;

	public OrderItemNode(boolean ascending) {
		this.ascending = ascending;
	}

	public boolean isAscending() {
		return ascending;
	}

	public com.bralevo.core.jdo.query.Node visit(JDOQLVisitor visitor) {
		return visitor.onOrderItemNode(this);
	}
}
