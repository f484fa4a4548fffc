/*
 * ParameterNode is a tree leaf for a query parameter that can later be bound to a literal value.
 * It has no children, so hints stop here.
 */
package com.bralevo.odbms.query;

final class ParameterNode extends Node {

	private final Parameter _parameter;
	private Literal _value;
	/**
	 * Kept separately from _value so that bind(null) counts as bound and prints [=null]. An
	 * unbound node prints only the parameter.
	 */
	private boolean _bound = false;

	public ParameterNode(final Parameter param) {
		super(Node.PARAMETER_NODE);
		_parameter = param;
	}

	public Parameter getParameter() {
		return _parameter;
	}

	public Literal getValue() {
		return _value;
	}

	public void bind(final Literal value) {
		_value = value;
		_bound = true;
	}

	StringBuffer print(final StringBuffer buffer) {
		_parameter.print(buffer);
		if (_bound) {
			if (_value != null) {
				buffer.append("[=");
				_value.print(buffer);
				buffer.append(']');
			} else {
				buffer.append("[=null]");
			}
		}
		return buffer;
	}

	/**
	 * The copy shares the same parameter and literal references and keeps the bound state.
	 */
	public Node duplicate() {
		ParameterNode copy = new ParameterNode(_parameter);
		copy._value = _value;
		copy._bound = _bound;
		super.duplicate(copy);
		return copy;
	}

	/* (non-Javadoc)
	 * @see com.bralevo.odbms.query.Node#pushHint(java.lang.String)
	 */
	protected void pushHint(String hint) {
		// nothing to do
		
	}

}
