/*
 * Rejects query trees the rest of the engine cannot handle by walking them and throwing
 * NotSupportedException at the first unsupported construct, so a normal return means the tree
 * passed. The root visit refuses DISTINCT and any select item other than a field path, then
 * descends into the where condition. And, Or, Not and Comparison recurse into their children,
 * while leaf nodes are accepted as they are. The visitor keeps no state, so the single shared
 * instance serves every call.
 */
package com.bralevo.query.ast.support;

import com.bralevo.jpa.core.NotSupportedException;
import com.bralevo.query.ast.And;
import com.bralevo.query.ast.Comparison;
import com.bralevo.query.ast.FieldPath;
import com.bralevo.query.ast.FunctionApplication;
import com.bralevo.query.ast.InLiteralList;
import com.bralevo.query.ast.InputParameter;
import com.bralevo.query.ast.LikePattern;
import com.bralevo.query.ast.Literal;
import com.bralevo.query.ast.Not;
import com.bralevo.query.ast.NullLiteral;
import com.bralevo.query.ast.Or;
import com.bralevo.query.ast.Primary;
import com.bralevo.query.ast.QueryNodeVisitor;
import com.bralevo.query.ast.QueryRootNode;
import com.bralevo.query.ast.Selectable;
import com.bralevo.query.ast.SelectableVisitor;
import com.bralevo.query.ast.StaticCondition;

/**
 * Visitor that checks if a Query AST is supported.
 */
public class SupportCheckingVisitor implements QueryNodeVisitor {
  /**
   * Shared instance; the constructor is private, so callers go through check or this field.
   */
  public static final SupportCheckingVisitor INSTANCE = new SupportCheckingVisitor();

  private SupportCheckingVisitor() {
  }

  /**
   * Returns normally if the tree is supported; otherwise the NotSupportedException propagates to
   * the caller.
   */
  public static void check(QueryRootNode ast) {
    ast.accept(INSTANCE);
  }

  public Object visit(QueryRootNode root) {
    // Checked before the select items and the where clause, so a DISTINCT query fails with this
    // message even if it has other unsupported parts.
    if (root.distinct) {
      throw new NotSupportedException("DISTINCT in select is currently not supported");
    }
    // Select items get their own visitor: a FieldPath passes, while anything dispatched as a
    // Primary throws with the item in the message.
    SelectableVisitor<Void, Void> visitor = new SelectableVisitor<Void, Void>() {
      public <T> Void visit(Primary primary, Void param) {
        throw new NotSupportedException("Construct currently not supported in select expression: " + primary);
      }

      public Void visit(FieldPath path, Void param) {
        return null;
      }
    };
    for (Selectable selectable : root.select) {
      selectable.accept(visitor, null);
    }
    // The where clause is checked only after all select items pass, and root.where is dereferenced
    // without a null check, so it must hold a condition node.
    root.where.accept(this);
    return null;
  }

  public Object visit(And and) {
    and.left.accept(this);
    and.right.accept(this);
    return null;
  }

  /**
   * Both operands are walked, but the leaf visits below accept their nodes unchecked, so only
   * nested compound nodes can make this throw.
   */
  public Object visit(Comparison comparison) {
    comparison.left.accept(this);
    comparison.right.accept(this);
    return null;
  }

  /**
   * From here on, leaf nodes are accepted unchecked; to forbid one of them, throw from its visit
   * method.
   */
  public Object visit(FieldPath fieldPath) {
    return null;
  }

  public <T> Object visit(Literal<T> literal) {
    return null;
  }

  public Object visit(Not not) {
    not.node.accept(this);
    return null;
  }

  public Object visit(Or or) {
    or.left.accept(this);
    or.right.accept(this);
    return null;
  }

  public Object visit(StaticCondition cond) {
    return null;
  }

  public Object visit(LikePattern likePattern) {
    return null;
  }

  public Object visit(NullLiteral nullLiteral) {
    return null;
  }

  public Object visit(InLiteralList inLiteralList) {
    return null;
  }

  public Object visit(InputParameter inputParameter) {
    return null;
  }

  /**
   * Function applications are accepted without visiting their arguments.
   */
  public <T> Object visit(FunctionApplication<T> function) {
    return null;
  }

}
