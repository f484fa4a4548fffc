package com.bralevo.odbms.query;

/**
 * A <code>Node</code> that represents an operator applied to its operand nodes.
 */
public final class OperatorNode extends Node {

    private Node _lhs = null;
    private Node _rhs;
    private Operator _operator;
    private boolean _isSynthetic;
    private boolean _isInverted;

    /**
     * Prefix form: lhs stays null and print emits just the operator and rhs.
     */
    public OperatorNode(Operator operator, Node rhs) {
        super(OPERATOR_NODE);
        _operator = operator;
        _rhs = rhs;
    }

    public OperatorNode(Node lhs, Operator operator, Node rhs) {
        super(OPERATOR_NODE);
        _lhs = lhs;
        _operator = operator;
        _rhs = rhs;
    }

    /**
     * Return the cardinality of the operator represented by this <code>OperatorNode</code>.
     *
     * @return The cardinality of the operator.
     */
    public int cardinality() {
        return _operator.getCardinality();
    }

    /**
     * Inserts the given <code>OperatorNode</code>, between this <code>OperatorNode</code> and
     * this <code>OperatorNode</code>'s original right hand child.
     *
     * @param node The <code>OperatorNode</code> to insert.
     * @return This <code>OperatorNode</code>.
     */
    public OperatorNode link(OperatorNode node) {
        // The old rhs becomes the inserted node's lhs; the inserted node's previous lhs is
        // overwritten.
        Node temp = _rhs;
        _rhs = node;
        node._lhs = temp;
        return this;
    }

    /**
     * Invert this <code>OperatorNode</code>'s operator, if permitted. I.e. if not synthetic.
     *
     * @see Operator#getInverse()
     */
    public void invert() {
        // Synthetic nodes are never inverted, so flag toggling and operator swap happen together
        // or not at all.
        if (!_isSynthetic) {
            // Becomes null if the operator has no inverse registered.
            _operator = _operator.getInverse();
            _isInverted = !_isInverted;
        }
    }

    public Operator operator() {
        return _operator;
    }

    public void operator(Operator operator) {
        _operator = operator;
    }

    /**
     * Returns the left hand child <code>Node</code> of this <code>OperatorNode</code>.
     *
     * @return The left hand child <code>Node</code> of this <code>OperatorNode</code> .
     */
    public final Node lhs() {
        return _lhs;
    }

    public void lhs(Node node) {
        _lhs = node;
    }

    /**
     * Returns the right hand child <code>Node</code> of this <code>OperatorNode</code>.
     *
     * @return The right hand child <code>Node</code> of this <code>OperatorNode</code>.
     */
    public Node rhs() {
        return _rhs;
    }

    public void rhs(Node node) {
        _rhs = node;
    }

    public boolean isSynthetic() {
        return _isSynthetic;
    }

    public void setSynthetic(boolean flag) {
        _isSynthetic = flag;
    }

    public boolean isInverted() {
        return _isInverted;
    }

    public Node duplicate() {
        // Children are duplicated deeply; the operator is shared since operators are singletons.
        OperatorNode retVal = _lhs == null ? new OperatorNode(_operator, _rhs == null ? null : _rhs.duplicate())
                : new OperatorNode(_lhs.duplicate(), _operator, _rhs == null ? null : _rhs.duplicate());
        retVal._isSynthetic = _isSynthetic;
        retVal._isInverted = _isInverted;
        super.duplicate(retVal);
        return retVal;
    }

    StringBuffer print(StringBuffer buffer) {
        // Parentheses surround only binary nodes: (a == b), while a prefix node prints as op b.
        if (lhs() != null) {
            buffer.append('(');
            lhs().print(buffer);
            buffer.append(' ');
        }
        buffer.append(_operator);
        if (rhs() != null) {
            buffer.append(' ');
            rhs().print(buffer);
        }
        if (lhs() != null) {
            buffer.append(')');
        }
        return buffer;
    }

	/* (non-Javadoc)
	 * @see com.bralevo.odbms.query.Node#pushHint(java.lang.String)
	 */
	protected void pushHint(String hint) {
		if(this._rhs!=null) {
			this._rhs.setHint(hint);
		}
		if(this._lhs!=null) {
			this._lhs.setHint(hint);
		}
	}

}
