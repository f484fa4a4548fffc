/*
 * Represents a dotted path as a chain of path nodes, each holding its next segment as its first
 * child. New segments are always appended at the tail, and the tail alone carries a cast set
 * through setCastOnLeaf. The chain can be walked to its leaf, flattened into a head-to-tail list,
 * or shortened by detaching its last segment.
 */
package com.bralevo.core.jdoql;

import com.bralevo.core.jdo.query.Node;

import java.util.ArrayList;
import java.util.List;

public class PathNode extends JDOQLNode {

    private String pathValue;
    private String cast;

    public PathNode(String pathValue) {
        this.pathValue = pathValue;
    }

    public String getPathValue() {
        return pathValue;
    }

    /**
     * If the path has been cast to a class then the name of the class is returned
     * @return  the name of the class the path has been cast to or null if it has not been cast
     */
    public String getCast() {return cast;}

    public void setCast(String cast) {this.cast = cast;}

    public Node visit(JDOQLVisitor visitor) {
        return visitor.onPath(this);
    }

    /**
     * Recurses down the first child until it reaches the tail, so the new segment always lands at
     * the end of the chain.
     */
    public void add(PathNode pn) {
        if(getNodes().isEmpty()) {
            addNode(pn);
        } else {
            PathNode lvl1 = (PathNode)getNodes().get(0);
            lvl1.add(pn);
        }
    }

    public void setCastOnLeaf(String cast) {
        if(getNodes().isEmpty()) {
            this.cast = cast;
        } else {
            PathNode lvl1 = (PathNode)getNodes().get(0);
            lvl1.setCastOnLeaf(cast);
        }
    }

    /**
     * Walks down to the parent of the tail and detaches the tail; for a.b.c it returns c and
     * leaves a.b, and a single-node path returns null.
     */
    public PathNode removeAndReturnLast() {
        PathNode me = this;
        while(!me.getNodes().isEmpty()) {
            if(((PathNode)me.getNodes().get(0)).getNodes().isEmpty()) {
                PathNode removed = (PathNode) me.getNodes().remove(0);
                return removed;
            }
            me = (PathNode)me.getNodes().get(0);
        }
        return null;
    }

    public PathNode getLeafNode() {
        if(getNodes().isEmpty()) {
            return this;
        }
        PathNode lvl1 = (PathNode)getNodes().get(0);
        return lvl1.getLeafNode();
    }

    /**
     * Returns the head followed by each later segment; for a.b.c the list is a, b, c.
     */
    public List createChildList() {
        List list = new ArrayList();
        list.add(this);
        createChildListImpl(list);
        return list;
    }

     /**
      * Appends each following segment in turn and returns the same list it was given.
      */
     public List createChildListImpl(List list) {
        if(getNodes().isEmpty()) {
            return list;
        }
        list.add(getNodes().get(0));
        PathNode lvl1 = ((PathNode)getNodes().get(0));
        return lvl1.createChildListImpl(list);
    }
}
