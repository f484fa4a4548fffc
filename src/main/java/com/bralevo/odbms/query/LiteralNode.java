package com.bralevo.odbms.query;

/**
 * <p>
 * Node representing a Literal.
 * </p>
 *  
 * <p>
 * This is <em>not</em> exposed through the public API. It is only used 
 * in the construction of a {@link Query Query}.
 * </p>
 */
final class LiteralNode extends Node {
    
    private final Literal _literal;

    /**
     * Not copied by duplicate(); the copy starts with no null node.
     */
    private Node _null;
    
    /**
     * Constructs a new <code>LiteralNode</code> with the given
     * literal.
     * @param literal <code>Literal</code> object housed 
     *      by this node.
     */
    public LiteralNode(Literal literal) {
        // Node type 4 marks a literal node.
        super(LITERAL_NODE);
        _literal = literal;
    }

    /**
     * Get the <code>Literal</code> object contained by this
     * node.  Its type is one of the <code>Literal</code> class
     * type constants.
     */
    public Literal getLiteral() {
        return _literal;
    }

    public LiteralNode setNull(Node node) {
        _null = node;
        return this;
    }

    /**
     * Return the node that if null indicates
     * that this literal is null.
     */
    public Node getNull() {
        return _null;
    }

    StringBuffer print(final StringBuffer buffer) {
        _literal.print(buffer);
        return buffer;
    }

    /**
     * Return a <code>Node</node> object which is an exact copy of this node.
     */
    public Node duplicate() {
        // The literal is shared with the copy; every Literal shown keeps its value in a final
        // field.
        final LiteralNode retVal = new LiteralNode(_literal);
        super.duplicate(retVal);
        return retVal;
    }

    /**
     * Only the null node can take a hint; the literal itself cannot.
     */
    protected void pushHint(final String hint) {
        if(_null != null) {
            _null.setHint(hint);
        }
    }

}
