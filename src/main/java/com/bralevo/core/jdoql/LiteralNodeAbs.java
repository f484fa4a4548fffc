package com.bralevo.core.jdoql;

/**
 * Base <code>Node</code> implementation for all literal value types
 */
public abstract class LiteralNodeAbs extends JDOQLNode {

	/**
	 * Value as text, while getType gives its literal type code.
	 */
	public abstract String getValue();

	public abstract int getType();
}
