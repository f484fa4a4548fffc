/*
 * Holds the operator text of a multiplicative expression; the visitor maps it through its operator
 * table to a MultiplyNode code.
 */
package com.bralevo.core.jdoql;

import com.bralevo.core.jdo.query.Node;

/**
 * Node abstraction for <code>MultiplicativeNodes</code>'s in JDOQL
 */
public class MultiplicativeNode extends JDOQLNode {

	private String op;

	public MultiplicativeNode(String op) {
		this.op = op;
	}

	public String getOp() {
		return op;
	}


	public com.bralevo.core.jdo.query.Node visit(JDOQLVisitor visitor) {
		return visitor.onMultiplicativeNode(this);
	}
}
