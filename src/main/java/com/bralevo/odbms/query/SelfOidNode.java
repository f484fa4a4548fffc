/*
 * SelfOidNode is a variable node that stands for the object's own id in a query. Its type code is
 * QUERY_EXPR_SELFOID, and its byte form is a fixed 20-byte zero block.
 */
package com.bralevo.odbms.query;

import com.bralevo.odbms.net.ByteUtil;
import com.bralevo.odbms.net.Constants;

import java.nio.ByteBuffer;

public final class SelfOidNode extends VariableNode {

    public SelfOidNode(final Variable var) {
        super(var);
    }

    public int getQueryTypeCode() {
        return Constants.QUERY_EXPR_SELFOID;
    }

    /**
     * Copies every inherited VariableNode field from the source node.
     */
    void copy(final SelfOidNode node) {
        _nullable = node._nullable;
        _schema = node._schema;
        _transcriber = node._transcriber;
        _varId = node._varId;
        _resolvedTo = node._resolvedTo;
        _var = node._var;
    }
    
    /**
     * the value is composed of zeroes:
     * int + int + long + int
     * 4 + 4 + 8 + 4 = 20 bytes
     * 
     * @return an array of 20 bytes
     */
	public byte[] toBytes () {
		//20 bytes
		final ByteBuffer buffer = ByteUtil.allocate(20);
		// Forces writing to start at index 0, so the four puts fill bytes 0 to 19.
		buffer.position(0);
		
		buffer.putInt(0);
		buffer.putInt(0);
		buffer.putLong(0);
		buffer.putInt(0);
		return buffer.array();
	}
    
    /* (non-Javadoc)
     * @see com.bralevo.odbms.query.Node#duplicate()
     */
    public Node duplicate() {
        // The new node is built on the same variable, then copy() fills the inherited fields and
        // Node.duplicate copies the hint.
        SelfOidNode copy = new SelfOidNode(getVariable());
        copy.copy(this);
        super.duplicate(copy);
        return copy;
    }

}
