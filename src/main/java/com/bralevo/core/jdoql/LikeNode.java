/*
 * Holds the NOT flag and escape character of a JDOQL LIKE predicate; visit hands it to the
 * visitor's onLikeNode, which converts its first two children.
 */
package com.bralevo.core.jdoql;

import com.bralevo.core.jdo.query.Node;

/**
 * Node abstraction for <code>LikeNode</code>'s in JDOQL
 */
public class LikeNode extends JDOQLNode {

	private boolean not;

	private String escapeChar;

	public LikeNode(boolean not, String escapeChar) {
		this.not = not;
		this.escapeChar = escapeChar;
	}

	public boolean isNot() {
		return not;
	}

	public String getEscapeChar() {
		return escapeChar;
	}

	public void setNot(boolean not) {
		this.not = not;
	}

	public com.bralevo.core.jdo.query.Node visit(JDOQLVisitor visitor) {
		return visitor.onLikeNode(this);
	}
}
