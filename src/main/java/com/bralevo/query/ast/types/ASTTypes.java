/*
 * Holds the outcome of typing a query: the type of its select result, a type for each node, and
 * for each named input parameter the set of types it must satisfy. Lookups read the maps given to
 * the constructor, which are kept as they are.
 */
package com.bralevo.query.ast.types;

import com.bralevo.query.ast.QueryNode;

import java.util.Map;
import java.util.Set;

public class ASTTypes {
  public final SelectResultType resultType;
  private final Map<QueryNode, ResultType> pathTypes;
  private final Map<String, Set<ResultType>> inputConstraints;

  public ASTTypes(SelectResultType resultType, Map<QueryNode, ResultType> pathTypes, Map<String, Set<ResultType>> inputConstraints) {
    this.resultType = resultType;
    this.pathTypes = pathTypes;
    this.inputConstraints = inputConstraints;
  }

  /**
   * Returns null for a node not in the map; the lookup relies on the node's equals and hashCode.
   */
  public ResultType type(QueryNode path) {
    return pathTypes.get(path);
  }

  public Set<ResultType> constraints(String paramName) {
    return inputConstraints.get(paramName);
  }

  /**
   * Parameter names are the keys of the constraints map, returned as that map's live key view.
   */
  public Set<String> parameters() {
    return inputConstraints.keySet();
  }

}
