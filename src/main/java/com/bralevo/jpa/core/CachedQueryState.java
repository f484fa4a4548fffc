/*
 * Holds, in final fields set once by the constructor, a query's AST, its AST type information and
 * a map from parameter name to InputParameterUsage.
 */
package com.bralevo.jpa.core;

import com.bralevo.jpa.cobra.InputParameterUsage;
import com.bralevo.query.ast.QueryRootNode;
import com.bralevo.query.ast.types.ASTTypes;

import java.util.Map;

public class CachedQueryState {
  public final ASTTypes astTypes;
  public final QueryRootNode  ast;
  public final Map<String, InputParameterUsage>  parameterUsage;

  
  public CachedQueryState(ASTTypes astTypes, QueryRootNode ast, Map<String, InputParameterUsage> parameterUsage) {
    this.astTypes = astTypes;
    this.ast = ast;
    this.parameterUsage = parameterUsage;
  }
}
