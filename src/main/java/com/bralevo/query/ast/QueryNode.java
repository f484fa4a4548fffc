/*
 * Root type of query tree nodes; each node dispatches itself to a QueryNodeVisitor.
 */
package com.bralevo.query.ast;

public interface QueryNode {
    Object accept(QueryNodeVisitor v);
}
