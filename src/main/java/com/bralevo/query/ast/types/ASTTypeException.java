/*
 * Runtime error for a type problem at one query node; it keeps that node for callers and appends
 * its toString to the message.
 */
package com.bralevo.query.ast.types;

import com.bralevo.query.ast.QueryNode;

public class ASTTypeException extends RuntimeException {
  private static final long serialVersionUID = 8904523732788054623L;
  private final QueryNode node;

  public ASTTypeException(QueryNode node, String message) {
    // node.toString() is called directly, so a null node throws NullPointerException instead.
    super(message + " Node: " + node.toString());
    this.node = node;
  }

  public QueryNode node() {
    return node;
  }
}
