/*
 * Marker type for query nodes that act as boolean conditions.
 */
package com.bralevo.query.ast;

public interface Condition extends QueryNode {

}
