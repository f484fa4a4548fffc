/*
 * Base class of the parse-tree nodes that processNodes converts into query nodes through
 * visit(visitor). Children are held both in an ordered list and as a next-linked sibling chain,
 * which addNode keeps in step; the processed flag lets each node be converted only once, and line
 * and column give the start position used in location text.
 */
package com.bralevo.core.jdoql;

import com.bralevo.core.jdo.query.Node;

import java.util.ArrayList;
import java.util.List;

public abstract class JDOQLNode {

    private String hint;
    private ParserContext context;
    /**
     * Set by processNodes after visiting; later processNodes calls skip a node with this set.
     */
    private boolean processed;

    private int column;
    private int line;

    private JDOQLNode parent;
    private JDOQLNode next;
    /**
     * Kept in step with the next links by addNode; getNodes returns this list itself, so adding to
     * it directly bypasses those links.
     */
    private List nodes = new ArrayList();

    public JDOQLNode() {
    }
    
    public JDOQLNode(int line, int column) {
    	this.line = line;
    	this.column = column;
    }
    
    /**
     * Only records the parent; the node is not added to the parent's children.
     */
    public JDOQLNode(JDOQLNode parent) {
        this.parent = parent;
    }

    public ParserContext getContext() {
        return context;
    }

    public void setContext(ParserContext context) {
        this.context = context;
    }

    public JDOQLNode getParent() {
        return parent;
    }

    public void setParent(JDOQLNode parent) {
        this.parent = parent;
    }

    public int getLine() {
        return line;
    }

    public void setLine(int line) {
        this.line = line;
    }

    public int getColumn() {
        return column;
    }

    public void setColumn(int column) {
        this.column = column;
    }


    /**
     * Set the line and column of the node - node is the start position
     */
    public void setPosition(int line, int column) {
        setLine(line);
        setColumn(column);
    }

    public JDOQLNode getNext() {
        return next;
    }

    public void setNext(JDOQLNode next) {
        this.next = next;
    }

    public List getNodes() {
        return nodes;
    }

    public JDOQLNode addNode(JDOQLNode node) {
        // Null and nodes already present, compared by equals, are ignored and this is returned.
        if (node == null) {
            return this;
        }
        if (nodes.contains(node)) {
            return this;
        }

        if (isChildren()) {
            // The current last child's next is pointed at the new node before it is appended, so
            // list order and chain order stay the same.
            getLastChild().setNext(node);
        }

        node.setParent(this);
        nodes.add(node);
        return this;
    }

    public String getLocation() {
        StringBuffer location = new StringBuffer();
        location.append("location[").
                append(getLine()).append(":").append(getColumn()).
                append("]");
        return location.toString();
    }

    public boolean isChildren() {
        return !nodes.isEmpty();
    }

    public JDOQLNode getFirstChild() {
        return isChildren() ? (JDOQLNode) nodes.get(0) : null;
    }

    public JDOQLNode getLastChild() {
        return isChildren() ? (JDOQLNode) nodes.get(nodes.size() - 1) : null;
    }

    public abstract Node visit(JDOQLVisitor visitor);

    public boolean isProcessed() {
        return processed;
    }

    public void setProcessed(boolean processed) {
        this.processed = processed;
    }


    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }
}
