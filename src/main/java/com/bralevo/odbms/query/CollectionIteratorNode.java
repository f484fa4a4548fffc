package com.bralevo.odbms.query;

import com.bralevo.odbms.net.ByteUtil;
import com.bralevo.odbms.net.Constants;

import java.nio.ByteBuffer;

/**
 * <p>
 * Node to represent the <code>in</code> operator where it is an iterator
 * over a collection, printed as <code>variable in (collection)</code>.
 * </p>
 */
public final class CollectionIteratorNode extends Node {
    /**
     * Assigned by the constructor to be a <code>VariableNode</code>
     */
    VariableNode _varNode;
    
    /**
     * The node that identifies the collection over which this
     * iterator iterates.
     */
    Node _collNode;
    
    /**
     * Create a node to represent an iterator iterating over a collection.
     * This constructor should be used when the syntax of the iterator is
     * <code>variable in (collection)</code>.
     * 
     * @param variable The variable representing the collection constraint
     * @param subExpression The sub-expression that identifies the collection
     *      over which the iterator represented by <code>variable</code> iterates.
     */
    CollectionIteratorNode(final Variable variable, final SubExpression subExpression) {
        // Both public constructors and the private one pass node type 8 to Node.
        super(COLLECTION_ITERATOR_NODE);
        _varNode = new VariableNode(variable);
        // Only the sub-expression's node is kept, not the sub-expression itself.
        _collNode = subExpression.getNode();
    }

    /**
     * Create a node to represent an iterator iterating over a collection.
     * This constructor should be used when the syntax of the iterator is
     * <code>variable in (collection)</code>.
     * 
     * @param variable The variable representing the collection constraint
     * @param field The field that identifies the collection
     *      over which the iterator represented by <code>variable</code> iterates.
     */
    CollectionIteratorNode(final Variable variable, final Node field) {
        super(COLLECTION_ITERATOR_NODE);
        _varNode = new VariableNode(variable);
        _collNode = field;
    }

    /**
     * Takes an existing VariableNode so duplicate() can hand over a copy without wrapping it
     * again.
     */
    private CollectionIteratorNode(final VariableNode variable, final Node field) {
        super(COLLECTION_ITERATOR_NODE);
        _varNode = variable;
        _collNode = field;
    }

    /**
     * Return a <code>Node</node> object which is an exact copy of this node.
     */
    public Node duplicate() {
        // Both children are deep-copied so the copy shares no mutable node with this one.
        final Node newFieldNode = _collNode.duplicate();
		final VariableNode newVNode = (VariableNode)_varNode.duplicate();

        final CollectionIteratorNode retVal = new CollectionIteratorNode(newVNode, newFieldNode);

        // Copies the state held by Node onto the new node after the fields are set.
        super.duplicate(retVal);
        return retVal;
    }

    StringBuffer print(final StringBuffer buffer) {
        _varNode.print(buffer);
        buffer.append(" in (");
        _collNode.print(buffer);
        buffer.append(")");
        return buffer;
    }
    
	/**
	 * This returns the query type code for a collection over which
	 * an iterator is being defined (such as the collection to the right
	 * of the <code>in</code> keyword).
	 * @return the <code>int</code> query code for a collection
	 */
	public int getQueryTypeCode() {
		// Collection type code; it is not the node type 8 passed to the Node constructor.
		return Constants.QUERY_EXPR_ITERATOR;
	}

    /**
     * Returns the node that identifies the collection iterated over.
     */
    public Node getCollectionNode() {
        return _collNode;
    }

    /**
     * Returns the variable node for the iterator. That is, the node that
     * will refer to the items in the collection in which this iterator
     * node refers to.
     */
    public VariableNode getVariableNode() {
        return _varNode;
    }

    /**
     * Returns a byte array representation of the data inside this node:
     * the variable id followed by the variable's class LOID.
     *
     * @return The data from this node in a byte array.
     */
    public byte[] toBytes() {
        // 12 bytes: a 4-byte int id plus an 8-byte long class LOID, written in that order.
        final ByteBuffer retVal = ByteUtil.allocate(12);
        retVal.putInt(_varNode.getId());
        retVal.putLong(_varNode.getClassLoid());
        return retVal.array();
    }

    /**
     * A hint set on this node reaches both the iterator variable and the collection node; either
     * may be null.
     */
    protected void pushHint(final String hint) {
        if (_varNode != null) {
            _varNode.setHint(hint);
        }
        if (_collNode != null) {
            _collNode.setHint(hint);
        }
    }

}
