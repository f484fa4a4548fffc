/*
 * Holds an aggregate function name and a distinct flag; the aggregated expression is its only
 * child, and visit hands the node to onAggregate.
 */
package com.bralevo.core.jdoql;

import com.bralevo.core.jdo.query.Node;

/**
 * Represent the aggregate nodes in the projection.
 */
public class AggregateNode extends JDOQLNode {

    /**
     * These are compared with the upper-cased function token, so createAggregateNode turns "sum"
     * into TYPE_SUM.
     */
    public static final String TYPE_MIN = "MIN";
    public static final String TYPE_MAX = "MAX";
    public static final String TYPE_AVG = "AVG";
    public static final String TYPE_SUM = "SUM";
    public static final String TYPE_COUNT = "COUNT";

    private String type;
    private boolean distinct;

    protected AggregateNode(String type, boolean distinct) {
        this.type = type;
        this.distinct = distinct;
    }

    public boolean isDistinct() {
        return distinct;
    }

    public String getType() {
        return type;
    }

    public Node visit(JDOQLVisitor visitor) {
        return visitor.onAggregate(this);
    }
}
