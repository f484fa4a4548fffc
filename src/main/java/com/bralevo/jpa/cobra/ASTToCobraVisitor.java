/*
 * Translates a parsed query tree into a datastore query that is built through a factory.
 * visit(QueryRootNode) stores the root and translates the where clause. It then derives the
 * extent, order-by and projections, and all of these read the stored root. Operands and function
 * calls return ExpressionInfo, which pairs a sub-expression with the collection variables it
 * references. Each comparison wraps itself in EXISTS quantifiers for those variables. Variables
 * and parameters obtained through var and param are cached by name, so repeated uses of a name
 * share one object.
 */
package com.bralevo.jpa.cobra;

import com.bralevo.jpa.core.NotImplementedException;
import com.bralevo.jpa.core.NotSupportedException;
import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.query.Expression;
import com.bralevo.odbms.query.Field;
import com.bralevo.odbms.query.Operator;
import com.bralevo.odbms.query.OrderByExpression;
import com.bralevo.odbms.query.Parameter;
import com.bralevo.odbms.query.Projection;
import com.bralevo.odbms.query.SubExpression;
import com.bralevo.odbms.query.Variable;
import com.bralevo.query.ast.AbsFunction;
import com.bralevo.query.ast.And;
import com.bralevo.query.ast.AstUtil;
import com.bralevo.query.ast.CollectionVariable;
import com.bralevo.query.ast.Comparison;
import com.bralevo.query.ast.ComparisonOperand;
import com.bralevo.query.ast.ComparisonOperator;
import com.bralevo.query.ast.ConcatFunction;
import com.bralevo.query.ast.CurrentDateFunction;
import com.bralevo.query.ast.CurrentTimeFunction;
import com.bralevo.query.ast.CurrentTimestampFunction;
import com.bralevo.query.ast.FieldPath;
import com.bralevo.query.ast.FromVariableVisitor;
import com.bralevo.query.ast.FunctionApplication;
import com.bralevo.query.ast.FunctionApplicationVisitor;
import com.bralevo.query.ast.InLiteralList;
import com.bralevo.query.ast.InputParameter;
import com.bralevo.query.ast.InputParameterPatternValue;
import com.bralevo.query.ast.InputParameterUtil;
import com.bralevo.query.ast.LikePattern;
import com.bralevo.query.ast.LikePatternValueVisitor;
import com.bralevo.query.ast.Literal;
import com.bralevo.query.ast.LiteralPrimary;
import com.bralevo.query.ast.LowerFunction;
import com.bralevo.query.ast.ModFunction;
import com.bralevo.query.ast.Not;
import com.bralevo.query.ast.NullLiteral;
import com.bralevo.query.ast.Or;
import com.bralevo.query.ast.OrderByDirection;
import com.bralevo.query.ast.OrderByItem;
import com.bralevo.query.ast.Primary;
import com.bralevo.query.ast.QueryNodeVisitor;
import com.bralevo.query.ast.QueryRootNode;
import com.bralevo.query.ast.RangeVariable;
import com.bralevo.query.ast.Selectable;
import com.bralevo.query.ast.SelectableVisitor;
import com.bralevo.query.ast.StaticCondition;
import com.bralevo.query.ast.StringLiteralPatternValue;
import com.bralevo.query.ast.UpperFunction;
import com.bralevo.query.ast.types.ASTTypeException;
import com.bralevo.query.ast.types.ASTTypes;
import com.bralevo.query.ast.types.BaseResultType;
import com.bralevo.query.ast.types.CompositeResultType;
import com.bralevo.query.ast.types.InputParameterResultType;
import com.bralevo.query.ast.types.NullResultType;
import com.bralevo.query.ast.types.ResultTypeVisitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * The root and the two caches are instance state filled during visits, so names resolved while
 * translating one query stay cached for any later call on the same instance.
 */
class ASTToCobraVisitor implements QueryNodeVisitor {
        
    /**
     * Filled lazily by var(); each entry's type name comes from astTypes through extractorVisitor.
     */
    private final Map<String, Variable> variables = new HashMap<String, Variable>();
    /**
     * Filled lazily by param(), keyed by the parameter id or by the derived name used for LIKE
     * patterns.
     */
    private final Map<String, Parameter> parameters = new HashMap<String, Parameter>();
    private final TypeNameExtractorVisitor extractorVisitor = new TypeNameExtractorVisitor();

    private final DatastoreQueryFactory factory;
    private final ASTTypes astTypes;
    /**
     * Values bound to input parameters, keyed by parameter id; used only when translating IN
     * literal lists.
     */
    private final Map<String, Object> bindings;
    /**
     * Null until visit(QueryRootNode) runs; while null, field paths become plain dotted fields and
     * no EXISTS quantifiers are added.
     */
    private QueryRootNode root;
    private final FieldPathResolver fieldPathResolver = new FieldPathResolver();
    private final TimeZone timeZone;
    
    ASTToCobraVisitor(DatastoreQueryFactory factory, ASTTypes astTypes) {
        // Uses empty bindings, so IN lists containing parameters are never treated as object
        // references, and the JVM default time zone for the CURRENT_* functions.
        this(factory, astTypes, new HashMap<String, Object>(), TimeZone.getDefault());
    }
        
    ASTToCobraVisitor(DatastoreQueryFactory factory, ASTTypes astTypes, Map<String, Object> bindings, TimeZone timeZone) {
        this.factory = factory;
        this.astTypes = astTypes;
        this.bindings = bindings;
        this.timeZone = timeZone;
    }

    public Object visit(QueryRootNode root) {
        // Must be assigned before the where clause is visited, because field path resolution and
        // selectVar read this.root.
        this.root = root;

        Expression expr = (Expression) root.where.accept(this);
        
        // orderBy() reads this.root rather than the argument, and extent() throws if the select
        // variable has no entity name.
        return factory.newQuery(extent(root), expr, orderBy(), projections(root));
    }

    public Object visit(And and) {
        return factory.newAnd((Expression)and.left.accept(this),
                              (Expression)and.right.accept(this));
    }
    
    /**
     * Add quantified expressions around exp for each entry in vars.
     */
    private Expression resolveCollectionVariables(Set<CollectionVariable> vars, Expression exp) {
        // Without a root there is no FROM clause to look up variables in, so the expression stays
        // unquantified.
        if ( root == null ) {
            return exp;
        }
        
        // The sort emits a variable only after the variables that depend on it. For a in e.xs and
        // b in a.ys the order is [b, a], so a ends up as the outermost quantifier and binds b's
        // path root.
        List<CollectionVariable> sortedVars = new CollectionVariableDependencySort(root, selectVar(root)).sortDependencies(vars);
        
        Set<String> seenRoots = new HashSet<String>();
        for (CollectionVariable cv : sortedVars) {
            // Several set entries may carry the same variable name; only the first one adds a
            // quantifier.
            if ( seenRoots.contains(cv.varName) ) {
                continue;
            }
            seenRoots.add(cv.varName);
            Variable v = var(cv.varName);
            
            SubExpression inExp;
            // A path rooted in the select variable names a field of the extent. Any other root is
            // a collection variable, so the path is expressed relative to that variable.
            if ( cv.path.root.equals(selectVar(this.root)) ) {
                // exists (email in e.emails) where email = ...
                inExp = factory.newInFieldSubExpression(v, field(cv.path));
            } else {
                // exists(email in this.address.emails) where email = ...
                inExp = factory.newInSubExpression(v, factory.newVariablePathExpression(field(cv.path), var(cv.path.root)));
            }
            // Each pass wraps the previous result, so the last variable in sortedVars becomes the
            // outermost EXISTS.
            exp = factory.newQuantificationExpression(inExp, Operator.EXISTS, exp);
        }
        return exp;
    }

    public Object visit(Comparison comparison) {

        ComparisonOperand cmpLeft = comparison.left;
        // A single literal on the left of IN becomes a one-element list, so both sides are literal
        // sets compared with INTERSECTS.
        if ( comparison.op == ComparisonOperator.IN ) {
            // a single literal on the left side is wrapped into a list
            if ( cmpLeft instanceof LiteralPrimary ) {
                LiteralPrimary leftLit = (LiteralPrimary) cmpLeft;
                cmpLeft = new InLiteralList(Arrays.asList(leftLit));
            }
        }
        
        // e.g. e.eid == e.eid
        ExpressionInfo left = (ExpressionInfo)cmpLeft.accept(this); // SubExpression, pick up collection variables here

        Operator operator = operator(comparison.op);


        ExpressionInfo right = (ExpressionInfo)comparison.right.accept(this);

        Expression exp = factory.newComparison(left.exp, operator, right.exp);

        // join left and right collection variables
        Set<CollectionVariable> vars = new HashSet<CollectionVariable>(right.vars);
        vars.addAll(left.vars);

        // resolve collection variables
        exp = resolveCollectionVariables(vars, exp);
        
        return exp;
    }

    public Object visit(final LikePattern likePattern) {

        return likePattern.pattern.accept(new LikePatternValueVisitor<Void, ExpressionInfo>() {

            public ExpressionInfo visit(StringLiteralPatternValue patternValue, Void context) {
                // Rewrites the JPQL wildcards, honouring the escape character, into the pattern
                // syntax the datastore expects.
                String patternStr = JpqlToCobraWildCardConverter.convert(patternValue.pattern.value, likePattern.escapeChar);
                
                return new ExpressionInfo(factory.newLiteralSubExpression(patternStr));
            }

            public ExpressionInfo visit(InputParameterPatternValue patternValue, Void context) {
                
                // TODO: properly map to a like pattern, if necessary
                return new ExpressionInfo(factory.newParameterSubExpression(param(InputParameterUtil.nameForLikePattern(patternValue.pattern.id))));
            }
        }, null);
    }

    public Object visit(FieldPath fieldPath) {
        
        // Without a root there is no FROM variable to resolve, so the whole path is joined with
        // dots into one field.
        if (root == null) {
            return new ExpressionInfo(factory.newFieldPathSubExpression(new Field(AstUtil.join(fieldPath.path, "."))));
        }
       
        // this could be a collection variable or a from root...
        return root.var(fieldPath.root).accept(fieldPathResolver, fieldPath);
    }
    
    public Object visit(Not not) {
        return factory.newNot((Expression)not.node.accept(this));
    }

    public Object visit(Or or) {
        return factory.newOr((Expression)or.left.accept(this),
                (Expression)or.right.accept(this));
    }

    /**
     * The literal value is passed to the factory unchanged and carries no collection variables.
     */
    public <T> Object visit(Literal<T> lit) {
        return new ExpressionInfo(factory.newLiteralSubExpression(lit.value));
    }

    public Object visit(StaticCondition cond) {
        // A static condition yields null instead of an expression.
        return null;
    }

    public Object visit(NullLiteral nullLiteral) {
        return new ExpressionInfo(factory.newLiteralSubExpression(null));
    }
    
    public Object visit(InLiteralList inLiteralList) {
        
        DatastoreObject[] references;
        SubExpression exp;

        // special case, if all elements are references
        boolean isReferences = true;
        
        // replace PC elements with their DatastoreObject equivalents
        references = new DatastoreObject[inLiteralList.literals.size()];
        // If every item is, or is bound to, a DatastoreObject, the list becomes an
        // object-reference expression. For example, [:a, :b] with both bound to objects gives
        // references, while [1, :a] falls back to the literal array from toArray(bindings). An
        // empty list stays a reference expression with zero elements.
        for (int refIdx = 0; refIdx < inLiteralList.literals.size(); refIdx++) {
            Object item = inLiteralList.literals.get(refIdx);
            if ( item instanceof InputParameter ) {
                // otherwise, comparing apples to oranges (InputParameter to DatastoreObject) in the translation
                item = bindings.get(((InputParameter)item).id);
            }
            
            // One non-reference item is enough to decide, so the scan stops early and the partly
            // filled array is discarded.
            if (!(item instanceof DatastoreObject)) {
                isReferences = false;
                break;
            }
             
            references[refIdx] = (DatastoreObject)item;
        }
        
        // build sub-expression accordingly
        exp = 
            isReferences ? 
              factory.newDatastoreObjectExpression(references) :
              factory.newLiteralSubExpression(inLiteralList.toArray(bindings)); 

        return new ExpressionInfo(exp);
    }
    
    public Object visit(InputParameter inputParameter) {
        
        return new ExpressionInfo(factory.newParameterSubExpression(param(inputParameter.id)));
    }
    
    public <T> Object visit(FunctionApplication<T> function) {
        
        // Collects the collection variables of all arguments, so the comparison that contains this
        // call can quantify them.
        final Set<CollectionVariable> vars = new HashSet<CollectionVariable>();
        // For new JPA scalar functions
        final List<SubExpression> actualArgs = new ArrayList<SubExpression>();
        
        // Arguments are translated left to right, so actualArgs has the same order as
        // function.arguments().
        for ( Primary arg : function.arguments() ) {
            ExpressionInfo info = (ExpressionInfo)arg.accept(this);
            actualArgs.add(info.exp);
            vars.addAll(info.vars);
        }
        
        SubExpression exp = (SubExpression) function.accept(new FunctionApplicationVisitor<T>() {
            public Object visit(UpperFunction func) {
                return factory.functions().toUpperCase(actualArgs.get(0));
            }

            public Object visit(ConcatFunction func) {
                // The first argument is passed alone and the rest as varargs. For example,
                // arguments [a, b, c] give concat(a, b, c), with [b, c] taken from the sublist.
                List<SubExpression> args = actualArgs.subList(1, actualArgs.size());
                return factory.functions().concat(actualArgs.get(0), args.toArray(new SubExpression[args.size()]));
            }
            
            public Object visit(LowerFunction func) {
                return factory.functions().toLowerCase(actualArgs.get(0));
            }

            public Object visit(ModFunction func) {
                // Only the first two translated arguments are used, as dividend and divisor.
                return factory.functions().mod(actualArgs.get(0), actualArgs.get(1));
            }
            
            public Object visit(AbsFunction func) {
                return factory.functions().abs(actualArgs.get(0));
            }

            public Object visit(CurrentDateFunction func) {
                // The three current-time functions take no arguments and use the time zone given
                // at construction.
                return factory.functions().currentDate(timeZone);
            }

            public Object visit(CurrentTimeFunction fun) {
                return factory.functions().currentTime(timeZone);
            }

            public Object visit(CurrentTimestampFunction func) {
                return factory.functions().currentTimestamp(timeZone);
            }
        });

        return new ExpressionInfo(exp, vars);
    }
    
    /**
     * LIKE maps to MATCHES and IN to INTERSECTS. Any operator not listed throws
     * NotImplementedException.
     */
    private Operator operator(ComparisonOperator op) {
        switch (op) {
        case EQUALS:
            return Operator.EQUALS;
        case GREATER:
            return Operator.GREATER_THAN;
        case GREATER_EQUALS:
            return Operator.GREATER_THAN_OR_EQUALS;
        case SMALLER:
            return Operator.LESS_THAN;
        case SMALLER_EQUALS:
            return Operator.LESS_THAN_EQUALS;
        case NOT_EQUALS:
            return Operator.NOT_EQUALS;
        case LIKE:
            return Operator.MATCHES;
        case IN: 
            return Operator.INTERSECTS;
        default:
            throw new NotImplementedException();
        }
    }
    
    /**
     * The type is looked up for a path made of the name alone. The extractor accepts only a base
     * result type and throws ASTTypeException for any other kind.
     */
    private Variable var(String name) {
        
        if ( variables.containsKey(name) ) {
            return variables.get(name);
        }
        
        FieldPath path = new FieldPath(name);
        Variable var = new Variable(name, astTypes.type(path).accept(extractorVisitor, path));
        variables.put(name, var);
        return var;
    }
    
    private Parameter param(String name) {
        if ( parameters.containsKey(name) ) {
           return parameters.get(name);
        }
        Parameter param = new Parameter(name);
        parameters.put(name, param);
        return param;
    }

    /**
     * Returns the entity name of the select variable.
     */
	private String extent(QueryRootNode root) {
		// The extent is the entity name that the FROM clause gives the select variable; an unknown
		// name throws IllegalArgumentException.
		String selVar = selectVar(root);
		String extent = root.entityName(selVar);
		if (extent == null) {
			throw new IllegalArgumentException("unknown selection root: "
					+ selVar);
		}
		return extent;
	}

	/**
	 * Given the select clause, find the select variable.
	 * 
	 * Currently, the select variable is the common root of all field paths in
	 * the select list; primaries are not supported.
	 */
	private String selectVar(QueryRootNode root) {
		// With an empty select list the loop never runs and the result is null.
		String selRoot = null;
		SelectableVisitor<Void, String> visitor = new SelectableVisitor<Void, String>() {

			public String visit(FieldPath path, Void param) {
				return path.root;
			}

			public <T> String visit(Primary primary, Void param) {
				throw new NotSupportedException(
						"Primaries currently not supported in select expression: "
								+ primary);
			}
		};

		for (Selectable selPath : root.select) {
			String curRoot = selPath.accept(visitor, null);
			// For example, SELECT e.name, e.age gives "e", while SELECT e.name, d.name throws
			// NotSupportedException.
			if (selRoot != null && !selRoot.equals(curRoot)) {
				throw new NotSupportedException(
						"multiple roots in selection: " + selRoot + " and "
								+ curRoot);
			}
			selRoot = curRoot;
		}
		return selRoot;
	}

	private OrderByExpression[] orderBy() {
		// Without an ORDER BY the result is null, not an empty array.
		if (root.orderBy.isEmpty()) {
			return null;
		}
		
		OrderByExpression[] orderByExp = new OrderByExpression[root.orderBy.size()];
		for (int idx = 0; idx < orderByExp.length; idx++) {

			OrderByItem item = root.orderBy.get(idx);
			// Each path goes through visit(FieldPath), so a path on a collection variable yields a
			// variable path expression. Its collection variables are not quantified here.
			ExpressionInfo expInfo = (ExpressionInfo)item.path.accept(this);
			
			// The flag is true only for DESC; any other direction sorts ascending.
			orderByExp[idx] = factory.newOrderBy(expInfo.exp, item.direction == OrderByDirection.DESC);
		}
		return orderByExp;
	}

	private Projection[] projections(QueryRootNode root) {

		
		// shortcut, no projections
		if (root.select.size() == 1) {
			// make sure it's a no-op
			if (root.select.get(0) instanceof FieldPath
					&& ((FieldPath) root.select.get(0)).isRoot()) {

				// Selecting only the bare select variable returns the whole entity, signalled by
				// an empty projection array.
				return new Projection[] {};
			}
		}

		final List<Projection> projections = new ArrayList<Projection>();

		SelectableVisitor<Void, Void> visitor = new SelectableVisitor<Void, Void>() {

			public Void visit(FieldPath path, Void param) {

				if ( path.isRoot() ) {
                    // A bare root inside a multi-item select is projected as the variable "this"
                    // typed by the extent.
                    projections.add(factory.newProjection(rootVariableExpression(true)));
                } else {
                    // Non-root paths are resolved through the outer visitor, so their
                    // ExpressionInfo carries the same sub-expression they would have in a where
                    // clause.
                    ExpressionInfo selField = (ExpressionInfo)path.accept(ASTToCobraVisitor.this);
    				projections.add(factory.newProjection(selField.exp));
                }

				return null;
			}

			public <T> Void visit(Primary primary, Void param) {
				throw new NotSupportedException(
						"Primaries currently not supported in select expression: "
								+ primary);
			}
		};

		for (Selectable selPath : root.select) {
			selPath.accept(visitor, null);
		}
		return projections.toArray(new Projection[projections.size()]);
	}

    private SubExpression rootVariableExpression(boolean isProjection) {
        // Builds a new Variable each time instead of using the var() cache.
        return factory.newProjectionVariableSubExpression(new Variable("this", extent(root)), isProjection);
    }

    /**
     * Joins the path segments and any extra segments with dots. For example, path.path [address,
     * city] with subPath "zip" gives "address.city.zip".
     */
    private Field field(FieldPath path, String... subPath) {
        String pathStr = AstUtil.join(path.path, ".");

        if (subPath.length > 0) {
            String subPathStr = AstUtil.join(subPath, ".");
            pathStr += ("." + subPathStr);
        }
        
        return new Field(pathStr);
    }

    /**
     * Turns a field path into a sub-expression according to the kind of FROM variable it is rooted
     * in.
     */
    private class FieldPathResolver implements FromVariableVisitor<FieldPath, ExpressionInfo> {
        
        public ExpressionInfo visit(RangeVariable var, FieldPath path) {
            String selectVar = selectVar(root);
            // Only the select variable may root a path over a range variable; a path rooted in any
            // other range variable is rejected as a join.
            if ( !selectVar.equals(path.root) ) {
                throw new NotSupportedException(
                    "join: path rooted in " + path.root + " but extent is named "
                    + selectVar);
            }
            
            // A bare range variable is rejected here. Root selections reach rootVariableExpression
            // through projections instead.
            if ( path.isRoot() ) {
                // TODO: still need to implement support for root node projection.
                throw new NotSupportedException("");
            }
            SubExpression exp = factory.newFieldPathSubExpression(field(path));
            return new ExpressionInfo(exp);
        }

        public ExpressionInfo visit(CollectionVariable var,
                FieldPath context) {
            // The variable alone, such as ph in IN(p.phones) ph, stands for the element itself.
            SubExpression exp = context.isRoot() ? factory.newProjectionVariableSubExpression(var(var.varName), false)
                    : factory.newVariablePathExpression(field(context), var(var.varName));
            
            // The collection variable is returned in vars so the enclosing comparison adds an
            // EXISTS quantifier for it.
            return new ExpressionInfo(exp, var);
        }
    }
    
	/**
	 * Gives the type name of a base result type; any other result type is
	 * rejected.
	 */
	private static final class TypeNameExtractorVisitor implements ResultTypeVisitor<FieldPath, String> {

		/**
		 * Only BaseResultType yields a type name; the null, input-parameter and composite types
		 * each throw ASTTypeException naming the path.
		 */
		public String visit(NullResultType type, FieldPath context) {

			throw new ASTTypeException(context, type
					+ " is not allowed as a result type.");
		}

		public String visit(BaseResultType type, FieldPath context) {

			return type.typeName();
		}

		public String visit(InputParameterResultType type, FieldPath context) {

			throw new ASTTypeException(context, type
					+ " is not allowed as a result type.");
		}

		public String visit(CompositeResultType type, FieldPath context) {

			throw new ASTTypeException(context, type
					+ " is not allowed as a result type.");
		}
	}


}
