/*
 * Builds, checks and rewrites the boolean filter tree of a query. The constructors wrap operands
 * in one comparison, unary logical or quantification OperatorNode. and(), or(), negate() and
 * quantifierConstraints() then grow that tree in place, and the update overloads merge each
 * operand's field and parameter nodes into _fields and _parameters. validate() walks the tree to
 * type each operand, rejects incompatible ones and rewrites null comparisons and nullable fields.
 * reduce() pushes NOT down by inverting operators and spreads AND over OR, and
 * validateReducedForm() checks the resulting shape.
 */
package com.bralevo.odbms.query;

import com.bralevo.odbms.common.Level;
import com.bralevo.odbms.common.Logger;
import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaClass;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.model.SchemaFieldConstants;
import com.bralevo.odbms.model.UserSchemaClass;
import com.bralevo.odbms.model.UserSchemaField;
import com.bralevo.odbms.model.transcriber.Transcriber;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Represents an expression used in a query filter.  reduce() rewrites the
 * expression tree to disjunctive normal form (i.e. no OR nodes occur below
 * AND nodes).  Expression will perform simple static type checking when
 * validate is called.  NOTE: this class is <b>*NOT*</b> thread-safe.
 */
public final class Expression implements ExpressionPart {

  private static final String LOGNAME = Expression.class.getName();
  /**
   * Every logger call below is wrapped in a check of this constant, so argument arrays are only
   * built when logging is enabled.
   */
  private static final boolean LOGGING = PackageHelper.LOGGING;
  private static final Logger LOGGER = PackageHelper.LOGGER;

  /**
   * Root of the tree. It can be null, for example in a copy of an expression that had no root, and
   * or() and print() handle that case.
   */
  private OperatorNode _node;
  /**
   * Target of the next quantifierConstraints() call. and() sets it to the root of the ANDed
   * operand, or() clears it, and quantifierConstraints() falls back to the root while it is null.
   */
  private OperatorNode _last;
  /**
   * Neither this flag nor _validated is cleared by and(), or() or negate(), so once set, the tree
   * is not processed again by reduce() or validate().
   */
  private boolean _reduced;
  private boolean _validated;
  /**
   * Maps each parameter name to a List of every ParameterNode using it. The LinkedHashMap keeps
   * names in first-use order, which getParameters() returns.
   */
  final Map _parameters = new LinkedHashMap();
  /**
   * All FieldNodes seen by the update methods, in order; a field used twice is listed twice.
   */
  final List _fields = new ArrayList();

  /**
   * Logical Operators. Logical operators take Logical Types as
   * arguments and return a Logical Type.
   */
  static final LogicalOperator AND = new LogicalOperator("&&", -1, 2);
  /**
   * Logical operators take code -1 and cardinality 2; NOT below takes cardinality 1.
   */
  static final LogicalOperator OR = new LogicalOperator("||", -1, 2);

  /**
   * NOT is built as a LogicalOperator, so its type is LOGICAL_OPERATOR, not
   * LOGICAL_UNARY_OPERATOR; getNumTerms() and validate(OperatorNode) depend on that type.
   */
  static final LogicalOperator NOT = new LogicalOperator("!", -1, 1);

  static {
    // Registers AND and OR as each other's inverse and NOT as its own inverse, for use when an
    // operator node is inverted during reduce().
    AND.setInverse(OR.setInverse(AND));
    NOT.setInverse(NOT);
  }

  /**
   * Unary form: lhs is null and lhsNotNull is false, so the null lhs is accepted.
   */
  public Expression(Operator.UnaryOperator operator, SubExpression rhs) {
    this(null, operator, rhs, false);
  }

  /**
   * lhsNotNull tells whether a null lhs must be rejected; rhs may be null only for a
   * quantification operator, whose constraint can be attached later by quantifierConstraints().
   */
  private Expression(SubExpression lhs, Operator operator, SubExpression rhs, boolean lhsNotNull) {
    if (LOGGING)
      LOGGER.entering(LOGNAME, "Expression", new Object[]{lhs, operator, rhs});

    // operator types: 2 unary logical, 3 comparison, 4 quantified
    if (rhs == null && operator.getType() != Operator.QUANTIFICATION_OPERATOR) {
      throw new IllegalArgumentException();
    }

    if (lhsNotNull && lhs == null) {
      throw new IllegalArgumentException();
    }

    // A unary logical node carries only an rhs operand.
    if (operator.getType() == Operator.LOGICAL_UNARY_OPERATOR) {
      _node = new OperatorNode(operator, new SubExpressionNode(rhs));
      update(rhs);
    } else if (operator.getType() == Operator.COMPARISON_OPERATOR) {
      _node = new OperatorNode(new SubExpressionNode(lhs), operator, new SubExpressionNode(rhs));
      update(lhs, rhs);
    } else if (operator.getType() == Operator.QUANTIFICATION_OPERATOR) {
      // The quantifier's rhs stays null until quantifierConstraints() supplies one. An operator of
      // any type other than these three leaves _node null.
      SubExpressionNode rhsSubExpression = null;
      if (rhs != null) {
        rhsSubExpression = new SubExpressionNode(rhs);
      }

      _node = new OperatorNode(new SubExpressionNode(lhs), operator, rhsSubExpression);
      update(lhs, rhs);
    }

    if (LOGGING)
      LOGGER.exiting(LOGNAME, "Expression");
  }

  /**
   * Public binary form, so lhs must be non-null.
   */
  public Expression(SubExpression lhs, Operator operator, SubExpression rhs) {
    this(lhs, operator, rhs, true);
  }

  /**
   * _last, _reduced and _validated are not copied and start unset in the copy.
   */
  public Expression(Expression expr) {
    if (expr == null) {
      throw new IllegalArgumentException();
    }

    if (expr._node != null) {
      _node = (OperatorNode) expr._node.duplicate();
      // Rebuilds _fields and _parameters by walking the duplicated tree, instead of copying expr's
      // collections.
      update(_node);
    }
  }

  /**
   * Performs <code>this && expr</code> on this instance.
   */
  public Expression and(Expression expr) {
    if (LOGGING)
      LOGGER.entering(LOGNAME, "and", expr);

    // A null expr is rejected before the tree is touched, so a failed call leaves this expression
    // unchanged.
    if (expr == null) {
      throw new IllegalArgumentException();
    }

    // _last is set to the ANDed operand node so that a following quantifierConstraints call
    // attaches to its rhs.
    _node = new OperatorNode(_node, AND, expr._node);
    _last = expr._node;
    // Merges expr's fields and parameter occurrences, so getParameters() also reports names used
    // only in expr.
    update(expr);

    if (LOGGING)
      LOGGER.exiting(LOGNAME, "and");

    return this;
  }

  /**
   * Attaches expr as the constraint of the quantifier node held in _last. The first call wraps
   * expr alone; a second call ANDs it into the existing constraint, so constraints c1 then c2 give
   * c1 && c2.
   */
  public Expression quantifierConstraints(Expression expr) {
    if (LOGGING)
      LOGGER.entering(LOGNAME, "exists/forall", expr);
    if (expr == null) {
      throw new IllegalArgumentException();
    }

    // Lets a quantifier built directly by the constructor receive constraints without a prior
    // and().
    if (_last == null) {
      _last = _node;
    }

    SubExpressionNode constraint;

    if (_last.rhs() == null) {
      constraint = new SubExpressionNode(new SubExpression(expr));
    } else {
      // Assumes the existing rhs is a SubExpressionNode whose SubExpression root is an
      // ExpressionNode, as built by an earlier call of this method.
      SubExpression subexpr = ((SubExpressionNode) _last.rhs()).getExpression();
      ExpressionNode exprNode = (ExpressionNode) subexpr.getNode();
      Expression expr2 = exprNode.getExpression();
      // expr2.and(expr) modifies the existing constraint expression in place before it is
      // re-wrapped.
      constraint = new SubExpressionNode(new SubExpression(expr2.and(expr)));
    }

    _last.rhs(constraint);

    // The constraint's fields and parameters are also collected at this level, so getParameters()
    // on the outer expression includes them.
    update(expr);

    if (LOGGING)
      LOGGER.exiting(LOGNAME, "exists/forall");

    return this;
  }

  /**
   * Performs <code>this || expr</code> on this instance.
   */
  public Expression or(Expression expr) {
    if (LOGGING)
      LOGGER.entering(LOGNAME, "or", expr);

    if (expr == null) {
      throw new IllegalArgumentException();
    }

    // When there is no root yet, the operand's root is adopted directly instead of building an OR
    // node with a null side.
    if (_node != null) {
      _node = new OperatorNode(_node, OR, expr._node);
      // Clearing _last makes a later quantifierConstraints() call fall back to the root.
      _last = null;
    } else {
      _node = expr._node;
      _last = null;
    }

    update(expr);

    if (LOGGING)
      LOGGER.exiting(LOGNAME, "or");

    return this;
  }

  /**
   * Negates this expression instance.
   */
  public Expression negate() {
    if (LOGGING)
      LOGGER.entering(LOGNAME, "negate");

    // Wraps the root in a NOT node; reduce() later removes it by flipping the inversion flag for
    // the subtree. _last is left unchanged.
    _node = new OperatorNode(NOT, _node);

    if (LOGGING)
      LOGGER.exiting(LOGNAME, "negate");

    return this;
  }

  /**
   * @return Parameter names used by this instance.
   */
  public String[] getParameters() {
    // Each name appears once, however many ParameterNodes share it.
    return (String[]) _parameters.keySet().toArray(new String[_parameters.size()]);
  }

  public String toString() {
    return print(new StringBuffer()).toString();
  }

  public OperatorNode getNode() {
    return _node;
  }

  StringBuffer print(StringBuffer buffer) {
    print(buffer, _node);
    return buffer;
  }

  /**
   * Reduces this expression to disjunctive normal form.
   */
  Expression reduce() {
    // The flag makes repeated calls return at once; reduce(OperatorNode, boolean) may replace the
    // root, so the result is stored back in _node.
    if (!_reduced) {
      _node = reduce(_node, false);
    }

    _reduced = true;
    return this;
  }

  /**
   * Validates this expression. If an invalid situation is encountered
   * an exception is thrown.
   */
  Expression validate() {
    // Validates with null kept as null rather than read as an empty string.
    return validate(false);
  }

  /**
   * Validates this expression, optionally treating null compared with a
   * string field as an empty string.
   */
  Expression validate(boolean nullStringAsEmpty)
  {
    // Runs the tree check once per instance; later calls return without checking, whatever the
    // flag passed.
    if (!_validated)
    {
      validate(_node, nullStringAsEmpty);
    }

    _validated = true;
    return this;
  }

  /**
   * Validates this expression is in DNF.
   */
  Expression validateReducedForm() {
    // Does not depend on _reduced; the tree is checked as it stands, and a failure raises
    // QueryException with key INVALID_DNF.
    if (!validateReducedForm(_node)) {
      throw new QueryException("INVALID_DNF");
    }

    return this;
  }

  /**
   * Checks an operator node in place. It recurses through logical connectives, checks operand
   * types of comparisons and unary logic, and replaces null operands with literals that the query
   * can evaluate.
   */
  private void validate(OperatorNode node, boolean nullStringAsEmpty) {
    if (LOGGING)
      LOGGER.entering(LOGNAME, "validate(OperatorNode)", node);
    if (node != null) {
      if (LOGGING)
        LOGGER.log(Level.FINEST, "Node class is [{0}]",
          node.getClass());

      if (node.operator().getType() == Operator.LOGICAL_OPERATOR) {

        if (LOGGING)
          LOGGER.log(Level.FINEST, "Validating logical operator [{0}]",
            node.operator());

        // Children of an AND/OR connective are cast to OperatorNode, so both must be operator
        // nodes.
        validate((OperatorNode) node.lhs(), nullStringAsEmpty);
        validate((OperatorNode) node.rhs(), nullStringAsEmpty);

      } else if (node.operator().getType() == Operator.LOGICAL_UNARY_OPERATOR) {

        if (LOGGING)
          LOGGER.log(Level.FINEST, "Validating unary logical operator [{0}]",
            node.operator());

        // If the operand is a null, it is replaced by a true literal that remembers the original
        // node through setNull.
        SubExpressionType rhs = validate(node.rhs(), nullStringAsEmpty);

        if (rhs.isNull()) {
          node.rhs(new LiteralNode(new BooleanLiteral(true)).setNull(node.rhs()));
        } else {
          if (!rhs.isCompatibleWith(node.operator())) {
            throwException(node, rhs);
          }
          // A typed operand gets an extra null-indicator conjunct for each nullable field it
          // contains.
          addNullFieldExpression(node, node.lhs(), node.rhs(), null);
        }

      } else if (node.operator().getType() == Operator.COMPARISON_OPERATOR) {

        if (LOGGING)
          LOGGER.log(Level.FINEST, "Validating comparison operator [{0}]",
            node.operator());

        SubExpressionType lhs = validate(node.lhs(), nullStringAsEmpty);
        SubExpressionType rhs = validate(node.rhs(), nullStringAsEmpty);

        // null compared with null: both sides become true literals, so the comparison is between
        // two constants.
        if (lhs.isNull() && rhs.isNull()) {
          node.lhs(new LiteralNode(new BooleanLiteral(true)).setNull(node.lhs()));
          node.rhs(new LiteralNode(new BooleanLiteral(true)).setNull(node.rhs()));
        } else if (!lhs.isNull() && !rhs.isNull()) {
          // Type tests skip the compatibility checks and get no null-indicator conjunct.
          if (node.operator() == Operator.ISA_EXACT || node.operator() == Operator.INSTANCEOF) {
            // type tests are not checked here
          } else {
            // INTERSECTS tolerates mismatched types; any other operator with incompatible operands
            // raises INVALID_BINARY_OPERATOR.
            if (!lhs.isCompatibleTo(rhs) || !lhs.isCompatibleWith(node.operator()) ||
              !rhs.isCompatibleWith(node.operator())) {
              if (node.operator() != Operator.INTERSECTS) {
                throwException(node, lhs, rhs);
              }
            } else if (!nullStringAsEmpty || (!rhs.toString().equals("string") && !lhs.toString().equals("string"))) {
              addNullFieldExpression(node, node.lhs(), node.rhs(), null);
            }
          }
        } else if (lhs.isNull()) {
          // Only EQUALS and NOT_EQUALS may compare null with a nullable operand; every other case
          // raises INVALID_BINARY_OPERATOR at the else branch. A nullable operand that is neither
          // a field nor a variable is left unchanged.
          if (rhs.isNullable() && (node.operator() == Operator.EQUALS || node.operator() == Operator.NOT_EQUALS)) {
            if (rhs.isField()) {
              // With nullStringAsEmpty set, null against a string field becomes a comparison with
              // "".
              if (nullStringAsEmpty && rhs.toString().equals("string")) {
                // null compared with a string field becomes an empty string
                node.lhs(new LiteralNode(new StringLiteral("")));
              } else {
                // If the field has a synthetic null indicator, the null side becomes a true
                // literal. Otherwise a LOID field is compared with DatastoreObject.NULL, and any
                // other field with an ObjectLiteral built from the field's transcriber. dsField,
                // even when null, is then recorded on the field node.
                DatastoreSchemaField dsField = (DatastoreSchemaField) ((FieldNode) rhs.getNode()).getPathType().
                  getSyntheticField(SchemaFieldConstants.NULL_SYNTHETIC_FIELD);
                if (dsField != null) {
                  node.lhs(new LiteralNode(new BooleanLiteral(true)).setNull(node.lhs()));
                } else {
                  if (rhs.isLoid()) {
                    node.lhs(new LiteralNode(new LoidLiteral(DatastoreObject.NULL)).setNull(node.lhs()));
                  } else {
                    Transcriber transcriber = getTranscriberForNullLiteral(rhs);
                    node.lhs(new LiteralNode(new ObjectLiteral(transcriber)));
                  }
                }
                ((FieldNode) rhs.getNode()).setNullField(dsField);
              }
            } else if (rhs.isVariable()) {
              // A variable compared with null raises a RuntimeException.
              throwException((VariableNode) rhs.getNode());
            }
          } else {
            throwException(node, lhs, rhs);
          }
        } else if (rhs.isNull()) {
          // Mirror of the branch above, with the null on the right-hand side.
          if (lhs.isNullable() && (node.operator() == Operator.EQUALS || node.operator() == Operator.NOT_EQUALS)) {
            if (lhs.isField()) {
              if (nullStringAsEmpty && lhs.toString().equals("string")) {
                // null compared with a string field becomes an empty string
                node.rhs(new LiteralNode(new StringLiteral("")));
              } else {
                DatastoreSchemaField dsField = (DatastoreSchemaField) ((FieldNode) lhs.getNode()).getPathType().
                  getSyntheticField(SchemaFieldConstants.NULL_SYNTHETIC_FIELD);
                if (dsField != null) {
                  node.rhs(new LiteralNode(new BooleanLiteral(true)).setNull(node.rhs()));
                } else {
                  if (lhs.isLoid()) {
                    node.rhs(new LiteralNode(new LoidLiteral(DatastoreObject.NULL)).setNull(node.rhs()));
                  } else {
                    Transcriber transcriber = getTranscriberForNullLiteral(lhs);
                    node.rhs(new LiteralNode(new ObjectLiteral(transcriber)));
                  }
                }
                ((FieldNode) lhs.getNode()).setNullField(dsField);
              }
            } else if (lhs.isVariable()) {
              throwException((VariableNode) lhs.getNode());
            }
          } else {
            throwException(node, lhs, rhs);
          }
        }

      } else if (node.operator().getType() == Operator.QUANTIFICATION_OPERATOR) {
        if (LOGGING)
          LOGGER.log(Level.FINEST, "Validating quantification operator [{0}]",
            node.operator());

        // A quantifier's lhs is typed and its constraint expression validated recursively with the
        // same flag; the nested expression's own _validated flag guards it.
        validate(node.lhs(), nullStringAsEmpty);

        ExpressionNode exprNode = (ExpressionNode) node.rhs();
        exprNode.getExpression().validate(nullStringAsEmpty);
      }
    }

    if (LOGGING)
      LOGGER.exiting(LOGNAME, "validate(OperatorNode)");
  }

  /**
   * Returns the type of an operand subtree, or null for node types and operator types not listed
   * in the switch.
   */
  private SubExpressionType validate(Node node, boolean nullStringAsEmpty) {
    if (LOGGING)
      LOGGER.entering(LOGNAME, "validate(Node)", node);
    if (LOGGING)
      LOGGER.log(Level.FINEST, "Node class is [{0}]", node.getClass());
    SubExpressionType type = null;

    // node types: 1 operator, 2 field, 3 parameter, 4 literal, 5 subexpression,
    // 6 variable, 7 collection expression, 8 collection iterator
    switch (node.getType()) {
      case Node.OPERATOR_NODE:
        OperatorNode op = (OperatorNode) node;

        // Arithmetic-style binary operators need mutually compatible operands, and the result
        // takes the lhs type.
        if (op.operator().getType() == Operator.BINARY_OPERATOR) {
          if (LOGGING)
            LOGGER.log(Level.FINEST, "Validating BinaryOperator [{0}]",
              op.operator());

          SubExpressionType lhs = validate(op.lhs(), nullStringAsEmpty);
          SubExpressionType rhs = validate(op.rhs(), nullStringAsEmpty);

          if (!lhs.isCompatibleTo(rhs) || !lhs.isCompatibleWith(op.operator())
            || !rhs.isCompatibleWith(op.operator())) {
            throwException(op, lhs, rhs);
          }
          type = lhs;
        } else if (op.operator().getType() == Operator.UNARY_OPERATOR) {
          if (LOGGING)
            LOGGER.log(Level.FINEST, "Validating UnaryOperator [{0}]",
              op.operator());

          // Unary operator may be applied to just the RHS in a Node.
          type = validate(op.rhs(), nullStringAsEmpty);

          if (!type.isCompatibleWith(op.operator())) {
            throwException(op, type);
          }
        }
        break;

      case Node.FIELD_NODE:
        if (LOGGING)
          LOGGER.log(Level.FINEST, "Validating Field [{0}]", node);

        // A field is typed from its FieldNode.
        type = new SubExpressionType((FieldNode) node);
        break;

      case Node.PARAMETER_NODE:
        if (LOGGING)
          LOGGER.log(Level.FINEST, "Validating Parameter [{0}]",
            ((ParameterNode) node).getValue());

        // A parameter is typed from the value it holds when validation runs.
        type = new SubExpressionType(((ParameterNode) node).getValue());
        break;

      case Node.LITERAL_NODE:
        if (LOGGING)
          LOGGER.log(Level.FINEST, "Validating Literal [{0}]",
            new Integer(((LiteralNode) node).getLiteral().getType()));
        LiteralNode literalNode = (LiteralNode) node;
        // A placeholder literal inserted by the null handling reports the type of the node it
        // replaced, so the original operand's type is still checked.
        if (literalNode.getNull() != null) {
          type = validate(literalNode.getNull(), nullStringAsEmpty);
        } else {
          type = new SubExpressionType(((LiteralNode) node).getLiteral());
        }
        break;

      case Node.SUBEXPRESSION_NODE:
        if (LOGGING)
          LOGGER.log(Level.FINEST, "Validating SubExpression");
        // A subexpression takes the type of its root node.
        type = validate(((SubExpressionNode) node).getExpression().getNode(), nullStringAsEmpty);
        break;

      case Node.VARIABLE_NODE:
        if (LOGGING)
          LOGGER.log(Level.FINEST, "Validating Varibale [{0}]",
            ((VariableNode) node).getVariable());
        type = new SubExpressionType((VariableNode) node);
        break;

      case Node.EXPRESSION_NODE:
        if (LOGGING)
          LOGGER.log(Level.FINEST, "Validating Collection Iterator");
        ExpressionNode exprNode = (ExpressionNode) node;
        type = validate((Node) exprNode.getExpression().getNode(), nullStringAsEmpty);
        break;

      case Node.COLLECTION_ITERATOR_NODE:
        if (LOGGING)
          LOGGER.log(Level.FINEST, "Validating Collection Iterator");
        CollectionIteratorNode iterNode = (CollectionIteratorNode) node;
        SubExpressionType colType = validate(iterNode.getCollectionNode(), nullStringAsEmpty);
        SubExpressionType varType = validate(iterNode.getVariableNode(), nullStringAsEmpty);

        // The collection must be array-typed and the variable must not be, and the variable must
        // have the same type as the collection, or INVALID_ITERATOR is raised.
        if (!colType.isArray() || varType.isArray()) {
          throwException(iterNode, varType, colType);
        }

        if (!varType.isSameType(colType)) {
          throwException(iterNode, varType, colType);
        }
        // The iterator is typed as its variable.
        type = varType;
        break;
    }

    if (LOGGING)
      LOGGER.exiting(LOGNAME, "validate(Node)", type);
    return type;
  }

  /**
   * Accepts a right-leaning chain of ORs whose left operands contain no OR. For example, a || ((b
   * && c) || d) passes, while (a || b) && c fails because an AND operand holds an OR. Leaves and
   * other operators count as valid.
   */
  private boolean validateReducedForm(Node root) {
    if (LOGGING)
      LOGGER.entering(LOGNAME, "validateReducedForm(Node)", root);

    boolean result = true;
    if (root.getType() == Node.OPERATOR_NODE) {
      OperatorNode node = (OperatorNode) root;
      if (node.operator() == OR) {
        if (LOGGING)
          LOGGER.log(Level.FINEST, "Validating OR node");
        result = validateOnlyAND(node.lhs()) && validateReducedForm(node.rhs());
      } else if (node.operator() == AND) {
        if (LOGGING)
          LOGGER.log(Level.FINEST, "Validating AND node");
        result = validateOnlyAND(node.lhs()) && validateOnlyAND(node.rhs());
      }
    }

    if (LOGGING)
      LOGGER.exiting(LOGNAME, "validate(Node)", new Boolean(result));
    return result;
  }

  /**
   * @return false if any OR operators are found in a Node subtree.
   */
  private boolean validateOnlyAND(Node root) {
    if (LOGGING)
      LOGGER.entering(LOGNAME, "validateOnlyAND(Node)", root);

    boolean result = true;
    // Only AND nodes are searched further; NOT, comparisons and other operators are treated as
    // single terms and not entered.
    if (root.getType() == Node.OPERATOR_NODE) {
      OperatorNode node = (OperatorNode) root;
      if (node.operator() == AND) {
        if (LOGGING)
          LOGGER.log(Level.FINEST, "Validating AND node");
        result = validateOnlyAND(node.lhs()) && validateOnlyAND(node.rhs());
      } else if (node.operator() == OR) {
        if (LOGGING)
          LOGGER.log(Level.FINEST, "Invalid OR node");
        result = false;
      }
    }

    if (LOGGING)
      LOGGER.exiting(LOGNAME, "validateOnlyAND(Node)", new Boolean(result));
    return result;
  }

  // transcriber of the user schema field behind the field compared with null
  private Transcriber getTranscriberForNullLiteral(SubExpressionType other) {
    // Goes from the field's path type to its schema class, then to the user schema class, then to
    // the user field with the same qualified name. The null literal is built with that field's
    // transcriber.
    DatastoreSchemaField dsField = ((FieldNode) other.getNode()).getPathType();
    UserSchemaClass usc = ((DatastoreSchemaClass) dsField.getSchemaClass()).getUserSchemaClass();
    UserSchemaField usField = usc.getField(dsField.getQualifiedName());
    return usField.getTranscriber();
  }

  /**
   * Walks both operand subtrees through operator nodes and adds a null-indicator conjunct to node
   * for each field found. The set holds the query paths already handled, so x.f + x.f > 3 gets one
   * conjunct, not two.
   */
  private void addNullFieldExpression(OperatorNode node, Node lhs, Node rhs, Set fields) {

    if (fields == null) {
      fields = new HashSet();
    }

    // lhs and rhs are the operands captured before the first rewrite, so the walk still covers the
    // original operands after node has been turned into an AND.
    if (lhs != null) {
      if (lhs.getType() == Node.FIELD_NODE) {
        FieldNode field = (FieldNode) lhs;

        if (!fields.contains(field.getQueryPath())) {
          // The null field recorded during null handling is cleared, because this field is being
          // compared with a value.
          field.setNullField(null);
          addNullFieldExpression(node, field);
          fields.add(field.getQueryPath());
        }
      } else if (lhs.getType() == Node.OPERATOR_NODE) {
        OperatorNode op = (OperatorNode) lhs;
        addNullFieldExpression(node, op.lhs(), op.rhs(), fields);

      }
    }
    if (rhs != null) {
      if (rhs.getType() == Node.FIELD_NODE) {
        FieldNode field = (FieldNode) rhs;

        if (!fields.contains(field.getQueryPath())) {
          field.setNullField(null);
          addNullFieldExpression(node, field);
          fields.add(field.getQueryPath());
        }

      } else if (rhs.getType() == Node.OPERATOR_NODE) {
        OperatorNode op = (OperatorNode) rhs;
        addNullFieldExpression(node, op.lhs(), op.rhs(), fields);
      }
    }
  }

  /**
   * If the field has a synthetic null indicator field, rewrites node to
   * <code>(original) && indicator == false</code>.
   */
  private void addNullFieldExpression(OperatorNode node, FieldNode fieldNode) {
    // Rewrites node in place, so a parent's reference to it stays valid. With two indicator fields
    // a and b in a == b, the first call gives (a == b) && a_ind == false, and the second wraps
    // that again, giving ((a == b) && a_ind == false) && b_ind == false.
    if (LOGGING) LOGGER.entering(LOGNAME, "addNullFieldExpression", new Object[]{node, fieldNode});
    // synthetic field holding the null indicator of the field
    DatastoreSchemaField dsField = (DatastoreSchemaField) fieldNode.getPathType().
      getSyntheticField(SchemaFieldConstants.NULL_SYNTHETIC_FIELD);

    if (dsField != null) {
      // The field node is expanded with the indicator field, and the expanded node becomes the
      // left side of the indicator test.
      fieldNode.expandNode(dsField);

      OperatorNode nullNode = new OperatorNode(fieldNode.getExpandedNode(), Operator.EQUALS, new LiteralNode(new BooleanLiteral(false)));
      nullNode.setSynthetic(true);

      OperatorNode origNode = null;
      if (node.lhs() != null) {
        // The copy keeps the original operator and operands, and also its synthetic flag and hint;
        // a unary original keeps its rhs-only form.
        origNode = new OperatorNode(node.lhs(), node.operator(), node.rhs());
      } else {
        origNode = new OperatorNode(node.operator(), node.rhs());
      }
      origNode.setSynthetic(node.isSynthetic());
      origNode.setHint(node.getHint());


      // The original operands are already held by origNode, so overwriting rhs, operator and lhs
      // in this order loses nothing.
      node.rhs(nullNode);
      node.operator(AND);
      node.lhs(origNode);
      node.setSynthetic(true);

    }

    if (LOGGING) LOGGER.exiting(LOGNAME, "addNullFieldExpression");
  }

  /**
   * WARNING: Modifies node.
   */
  private OperatorNode reduce(OperatorNode node, boolean invert) {
    if (LOGGING)
      LOGGER.entering(LOGNAME, "reduce", new Object[]{node, new Boolean(invert)});

    /*
     * Rewrites the tree towards disjunctive normal form: OR nodes are moved
     * above AND nodes by expanding the conjunctions into every branch of the
     * disjunction, and NOT is removed by inverting the operators below it.
     */

    if (node != null) {
      if (invert) {

        node.invert();
        if (node.operator().getType() == Operator.QUANTIFICATION_OPERATOR) {
          ExpressionNode exprNode = (ExpressionNode) node.rhs();
          // A quantifier's constraint expression is reduced with the same inversion.
          reduce(exprNode.getExpression().getNode(), invert);
        }
      }

      if (node.operator() == AND) {
        // Nodes other than AND, OR and NOT, such as comparisons, are returned as they are after
        // any inversion.
        node = reduceAND(node, invert);
      } else if (node.operator() == OR) {
        node = reduceOR(node, invert);
      } else if (node.operator() == NOT) {
        node = reduceNOT(node, invert);
      }
    }

    if (LOGGING)
      LOGGER.exiting(LOGNAME, "reduce", node);
    return node;
  }

  private OperatorNode reduceAND(OperatorNode node, boolean invert) {
    if (LOGGING)
      LOGGER.entering(LOGNAME, "reduceAND", new Object[]{node, new Boolean(invert)});

    OperatorNode lhs = null;
    OperatorNode rhs = null;
    Operator lop = null;
    Operator rop = null;
    // Both children are reduced first, and lop/rop record whether each reduced child is an AND or
    // an OR; leaves leave them null.
    if (node.lhs().getType() == Node.OPERATOR_NODE) {
      lhs = (OperatorNode) node.lhs();
      lhs = reduce(lhs, invert);
      node.lhs(lhs);

      if (lhs.operator() == AND || lhs.operator() == OR) {
        lop = lhs.operator();
      }
    }

    if (node.rhs().getType() == Node.OPERATOR_NODE) {
      rhs = (OperatorNode) node.rhs();
      rhs = reduce(rhs, invert);
      node.rhs(rhs);

      if (rhs.operator() == AND || rhs.operator() == OR) {
        rop = rhs.operator();
      }
    }

    if (LOGGING)
      LOGGER.log(Level.FINEST, "LHS is [{0}] RHS is [{1}]",
        new Object[]{lop, rop});
    // Left side is an AND chain and the right is an AND or a leaf: node is passed to link on the
    // last node of that chain, and lhs becomes the root. When both lop and rop are null, nothing
    // changes.
    if (lop == AND && (rop == null || rop == AND)) {
      OperatorNode last = getLastNode(lhs, lop);
      last.link(node);
      node = lhs;

    } else if (lop == OR && (rop == null || rop == AND)) {
      // R is not an OR so we shift over and insert R into all branches
      expand(lhs, (Node) rhs);
      node = lhs;

    } else if (lop == OR && rop == OR) {
      // Both sides are 'or's so we have to expand out both branches
      // and do all combinations of them
      node = expand(lhs, rhs);

    } else if (rop == OR && (lop == null || lop == AND)) {
      // L is not an OR so we shift over and insert L into all branches
      expand(rhs, (Node) lhs);
      node = rhs;
    }

    if (LOGGING)
      LOGGER.exiting(LOGNAME, "reduceAND", node);
    return node;
  }

  /**
   * Reduces both children; when the reduced left child is an OR, it is restructured through
   * getLastNode and link, and lhs becomes the root.
   */
  private OperatorNode reduceOR(OperatorNode node, boolean invert) {
    if (LOGGING)
      LOGGER.entering(LOGNAME, "reduceOR", new Object[]{node, new Boolean(invert)});

    OperatorNode lhs = null;
    OperatorNode rhs = null;
    Operator lop = null;
    if (node.lhs().getType() == Node.OPERATOR_NODE) {
      lhs = (OperatorNode) node.lhs();
      lhs = reduce(lhs, invert);
      node.lhs(lhs);

      if (lhs.operator() == AND || lhs.operator() == OR) {
        lop = lhs.operator();
      }
    }

    if (node.rhs().getType() == Node.OPERATOR_NODE) {
      rhs = (OperatorNode) node.rhs();
      rhs = reduce(rhs, invert);
      node.rhs(rhs);
    }

    if (lop == OR) {
      OperatorNode last = getLastNode(lhs, lop);
      last.link(node);
      node = lhs;
    }

    if (LOGGING)
      LOGGER.exiting(LOGNAME, "reduceOR", node);
    return node;

  }

  /**
   * Drops the NOT node and reduces its operand with the flag flipped, so in !!x the inner NOT
   * flips it back. A NOT over a non-operator node is returned unchanged.
   */
  private OperatorNode reduceNOT(OperatorNode node, boolean invert) {
    if (LOGGING)
      LOGGER.entering(LOGNAME, "reduceNOT", new Object[]{node, new Boolean(invert)});

    if (node.rhs().getType() == Node.OPERATOR_NODE) {
      OperatorNode rhs = (OperatorNode) node.rhs();
      node = reduce(rhs, !invert);
    }

    if (LOGGING)
      LOGGER.exiting(LOGNAME, "reduceNOT", node);
    return node;
  }

  private OperatorNode expand(OperatorNode lhs, OperatorNode rhs) {
    if (LOGGING)
      LOGGER.entering(LOGNAME, "expand", new Object[]{lhs, rhs});

    OperatorNode node = rhs;
    OperatorNode root = null;
    OperatorNode prev = null;
    while (node.operator() == OR) {
      OperatorNode duplicate = (OperatorNode) lhs.duplicate();
      if (root == null) {
        root = duplicate;
      }

      expand(prev, duplicate, node.lhs());
      prev = duplicate;
      node = (OperatorNode) node.rhs();
    }

    expand(prev, lhs, node);

    if (LOGGING)
      LOGGER.exiting(LOGNAME, "expand", root == null ? lhs : root);
    return root == null ? lhs : root;
  }

  private void expand(OperatorNode root, OperatorNode lhs, Node node) {
    if (LOGGING)
      LOGGER.entering(LOGNAME, "expand", new Object[]{lhs, node});

    if (root != null) {
      // Finds the end of the disjunction built so far and links the newly expanded lhs onto it as
      // a further OR.
      OperatorNode last = getLastNode(root, OR);
      expand(lhs, node);
      last.link(new OperatorNode(last.rhs(), OR, lhs));
    } else {
      expand(lhs, node);
    }

    if (LOGGING)
      LOGGER.exiting(LOGNAME, "expand", root);
  }

  /**
   * Walks the right-leaning OR chain of lhs, ANDing node into each left operand and finally into
   * the last right operand. The loop expects every rhs along the chain to be an OperatorNode.
   */
  private void expand(OperatorNode lhs, Node node) {
    if (LOGGING)
      LOGGER.entering(LOGNAME, "expand", new Object[]{lhs, node});

    OperatorNode next = lhs;
    OperatorNode prev = null;
    do {
      next.lhs(new OperatorNode(next.lhs(), AND, node));
      prev = next;
      next = (OperatorNode) next.rhs();
    } while (next.operator() == OR);

    prev.rhs(new OperatorNode(next, AND, node));

    if (LOGGING)
      LOGGER.exiting(LOGNAME, "expand", lhs);
  }

  /**
   * Follows the right spine while nodes carry operator and returns the last such node. For a || (b
   * || c) with OR, it returns (b || c), because c does not have the OR operator; a node with a
   * different operator is returned as is.
   */
  private OperatorNode getLastNode(OperatorNode node, Operator operator) {
    if (LOGGING)
      LOGGER.entering(LOGNAME, "getLastNode", new Object[]{node, operator});

    OperatorNode last = node;
    Operator lop = node.operator();
    while (lop == operator) {
      if (last.rhs().getType() == Node.OPERATOR_NODE) {
        OperatorNode next = (OperatorNode) last.rhs();
        if (next.operator() == operator) {
          last = next;
        } else {
          lop = next.operator();
        }
      } else {
        lop = null;
      }
    }

    if (LOGGING)
      LOGGER.exiting(LOGNAME, "getLastNode", last);
    return last;
  }

  /**
   * Performs a pre-order traversal of an expression tree to compute
   * information required for processing.
   */
  private void update(Node node) {
    if (node != null && node.getType() == Node.OPERATOR_NODE) {
      update(((OperatorNode) node).lhs());
      update(((OperatorNode) node).rhs());
    } else if (node != null) {
      if (node.getType() == Node.FIELD_NODE) {
        _fields.add(node);
      } else if (node.getType() == Node.PARAMETER_NODE) {
        String key = ((ParameterNode) node).getParameter().getName();
        List list = (List) _parameters.get(key);
        if (list == null) {
          list = new ArrayList();
          _parameters.put(key, list);
        }
        list.add(node);
      } else if (node.getType() == Node.COLLECTION_ITERATOR_NODE) {
        update(((CollectionIteratorNode) node).getCollectionNode());
      } else if (node.getType() == Node.EXPRESSION_NODE) {
        update(((ExpressionNode) node).getExpression());
      }
    }
  }

  /**
   * Collects data from 'lhs' and 'rhs' into 'this'.
   */
  private void update(SubExpression lhs, SubExpression rhs) {
    // rhs is null for a quantifier built without constraints, so it is skipped.
    _fields.addAll(lhs._fields);
    if (rhs != null) {
      _fields.addAll(rhs._fields);
    }

    updateParameters(lhs);
    if (rhs != null) {
      updateParameters(rhs);
    }
  }

  private void update(SubExpression expr) {
    _fields.addAll(expr._fields);
    updateParameters(expr);
  }

  /**
   * Collects data from 'expr' into 'this'.
   */
  private void update(Expression expr) {
    // Parameter lists are appended per name, so a name used in both expressions keeps every node
    // from each.
    _fields.addAll(expr._fields);
    for (Iterator iter = expr._parameters.entrySet().iterator(); iter.hasNext(); ) {
      Map.Entry entry = (Map.Entry) iter.next();
      List list = (List) _parameters.get(entry.getKey());
      if (list == null) {
        list = new ArrayList();
        _parameters.put(entry.getKey(), list);
      }
      list.addAll((List) entry.getValue());
    }
  }

  private void updateParameters(SubExpression expr) {
    // A SubExpression keeps its parameters as a flat collection of ParameterNodes, grouped here by
    // name.
    for (Iterator iter = expr._parameters.iterator(); iter.hasNext(); ) {
      ParameterNode node = (ParameterNode) iter.next();
      List list = (List) _parameters.get(node.getParameter().getName());
      if (list == null) {
        list = new ArrayList();
        _parameters.put(node.getParameter().getName(), list);
      }
      list.add(node);
    }
  }

  private void print(StringBuffer buffer, Node node) {
    if (node != null) {
      node.print(buffer);
    }
  }

  /**
   * Raises a QueryException with the operator, each operand's text and each operand's type as
   * message arguments.
   */
  private void throwException(OperatorNode node, SubExpressionType lhs, SubExpressionType rhs) {
    throw new QueryException(
      "INVALID_BINARY_OPERATOR",
      new Object[]{node.operator().toString(),
                   node.lhs().toString(), lhs.toString(),
                   node.rhs().toString(), rhs.toString()});
  }

  private void throwException(OperatorNode node, SubExpressionType type) {
    throw new QueryException(
      "INVALID_UNARY_OPERATOR",
      new Object[]{node.operator().toString(),
                   node.rhs().toString(), type.toString()});
  }

  private void throwException(CollectionIteratorNode node, SubExpressionType varType, SubExpressionType colType) {
    throw new QueryException(
      "INVALID_ITERATOR",
      new Object[]{node.getVariableNode().toString(), varType.toString(),
                   node.getCollectionNode().toString(), colType.toString()});
  }

  private void throwException(VariableNode node)
  {
    // Raised for a variable compared with null; unlike the others, it is a plain RuntimeException
    // with an inline message.
    throw new RuntimeException("Constrained varible " + node.toString() + " compares with null value");
  }

  /**
   * Represents a logical operator such as AND/OR.
   */
  static class LogicalOperator extends Operator {
    public LogicalOperator(String operator, int code, int cardinality) {
      // Typed LOGICAL_OPERATOR, which validate(OperatorNode) and getNumTerms() treat as a
      // connective to descend through.
      super(LOGICAL_OPERATOR, operator, code, cardinality);
    }
  }

  /**
   * Get the number of terms in this expression.
   */
  public int getNumTerms() {
    return getNumTerms(_node);
  }

  /**
   * Counts each comparison, unary logical and quantification node as one term without entering it,
   * and sums both sides of any other operator node. Non-operator nodes count zero, so (a == 1 && b
   * == 2) || c == 3 gives 3, and a NOT built by negate() adds nothing itself.
   */
  private int getNumTerms(Node node) {
    int numTerms = 0;
    if (node != null && node.getType() == Node.OPERATOR_NODE) {

      OperatorNode opNode = (OperatorNode) node;
      if (opNode.operator().getType() != Operator.COMPARISON_OPERATOR && opNode.operator().getType() != Operator.LOGICAL_UNARY_OPERATOR &&
        opNode.operator().getType() != Operator.QUANTIFICATION_OPERATOR) {
        numTerms += getNumTerms(opNode.lhs());
        numTerms += getNumTerms(opNode.rhs());

        return numTerms;
      } else {
        numTerms++;
      }
    }
    return numTerms;
  }

  public String getHint() {
    // The hint lives on the root node, so wrapping the root with and(), or() or negate() means a
    // new root is consulted.
    return _node != null ? _node.getHint() : null;
  }

  public void setHint(String hint) {
    if (_node != null) {
      // With no root, the hint is silently dropped.
      _node.setHint(hint);
    }
  }

  /**
   * Exposes the node that quantifierConstraints() will target next, or null when it would fall
   * back to the root.
   */
  public OperatorNode getLast() {
    return _last;
  }
}
