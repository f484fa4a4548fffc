/*
 * Holds the literal values and type code of an IN list; visit hands it to onLiteralInExpression,
 * which copies both into a LiteralInValueNode.
 */
package com.bralevo.core.jdoql;

import com.bralevo.core.jdo.query.Node;

import java.util.List;

/**
 * Node abstraction for literal values used in IN expressions
 */
public class LiteralInExpression extends JDOQLNode {

	private List values;

	private int type;

	public LiteralInExpression(List values, int type) {
		this.values = values;
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public List getValues() {
		return values;
	}

	public com.bralevo.core.jdo.query.Node visit(JDOQLVisitor visitor) {
		return visitor.onLiteralInExpression(this);
	}
}
