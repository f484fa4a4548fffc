package com.bralevo.odbms.query;

/**
 * Abstract base class for nodes in the lexical tree.
 */
public abstract class Node implements Hintable {

    public static final int OPERATOR_NODE = 1;
    public static final int FIELD_NODE = 2;
    public static final int PARAMETER_NODE = 3;
    public static final int LITERAL_NODE = 4;
    public static final int SUBEXPRESSION_NODE = 5;
    public static final int VARIABLE_NODE = 6;
    public static final int EXPRESSION_NODE = 7;
    public static final int COLLECTION_ITERATOR_NODE = 8;

    private final int _type;

    // set only once; the first hint set is pushed down the tree
    private String hint;

    /**
     * Creates a node of the given type.
     */
    public Node(final int type) {
        super();
        _type = type;
    }

    /**
     * Get the type of this <code>Node</code>.
     */
    public final int getType() {
        return _type;
    }

    /**
     * Duplicate this <code>Node</code>.
     */
    public abstract Node duplicate();

    /**
     * Duplicate this <code>Node</code> behaviour with the given copy.
     */
    protected void duplicate(final Node copiedNode) {
        // Hint goes through setHint so a copy that already holds a hint keeps it; a null source
        // hint leaves the copy open to a later hint.
        copiedNode.setHint(this.hint);
    }

    /**
     * Print an expression corresponding to the tree rooted at this node.
     * <p>
     * This is for use by debuggers or the toString() method to help debug
     * trees.
     *
     * @see #toString()
     */
    public String toString() {
        // Subclasses only implement print; the buffer is created here per call.
        return print(new StringBuffer()).toString();
    }

    /**
     * Print an expression corresponding to the tree rooted at this node to a <code>StringBuffer</code>.
     *
     * @param buffer The <code>StringBuffer</code> to print to.
     * @return The <code>StringBuffer</code>.
     */
    abstract StringBuffer print(StringBuffer buffer);

    /**
     * Propagates the hint down to the child nodes.
     * @param hint the hint to push
     */
    protected abstract void pushHint(String hint);

    public String getHint() {
        return this.hint;
    }
    public void setHint(String hint) {
        // First non-null hint wins; later calls are ignored, and a null argument leaves the node
        // unhinted and pushes nothing down.
        if(this.hint==null) {
            this.hint = hint;
            // we propagate the hint
            this.pushHint(hint);
        }
    }
}
