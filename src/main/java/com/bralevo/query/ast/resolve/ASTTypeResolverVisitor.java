/*
 * Walks a parsed query and records a result type for each expression node in the shared pathTypes
 * map. At the same time, an inner collector gathers every type each query parameter id is compared
 * with. Entry is visit(QueryRootNode), which stores the root that variable lookups depend on, then
 * resolves the from clause, select list, order-by paths and where tree in that order. Field paths
 * are typed by asking the field type resolver for each prefix starting at a variable's entity;
 * collection variables are first resolved through their own root variable. The select item types
 * are then turned into a select result type and returned with the map and constraints.
 */
package com.bralevo.query.ast.resolve;

import com.bralevo.jpa.core.NotSupportedException;
import com.bralevo.jpa.core.metadata.AttributeMetaData;
import com.bralevo.query.ast.And;
import com.bralevo.query.ast.CollectionVariable;
import com.bralevo.query.ast.Comparison;
import com.bralevo.query.ast.ComparisonOperator;
import com.bralevo.query.ast.FieldPath;
import com.bralevo.query.ast.FromVariable;
import com.bralevo.query.ast.FromVariableVisitor;
import com.bralevo.query.ast.FunctionApplication;
import com.bralevo.query.ast.InLiteralList;
import com.bralevo.query.ast.InputParameter;
import com.bralevo.query.ast.LikePattern;
import com.bralevo.query.ast.Literal;
import com.bralevo.query.ast.LiteralPrimary;
import com.bralevo.query.ast.Not;
import com.bralevo.query.ast.NullLiteral;
import com.bralevo.query.ast.Or;
import com.bralevo.query.ast.OrderByItem;
import com.bralevo.query.ast.Primary;
import com.bralevo.query.ast.QueryNode;
import com.bralevo.query.ast.QueryNodeVisitor;
import com.bralevo.query.ast.QueryRootNode;
import com.bralevo.query.ast.RangeVariable;
import com.bralevo.query.ast.Selectable;
import com.bralevo.query.ast.SelectableVisitor;
import com.bralevo.query.ast.StaticCondition;
import com.bralevo.query.ast.types.ASTTypeException;
import com.bralevo.query.ast.types.ASTTypes;
import com.bralevo.query.ast.types.BaseResultType;
import com.bralevo.query.ast.types.CompositeResultType;
import com.bralevo.query.ast.types.CompositeSelectResultType;
import com.bralevo.query.ast.types.DoubleDispatchOrderedResultTypeVisitorAdapter;
import com.bralevo.query.ast.types.DoubleDispatchSymmetricResultTypeVisitor;
import com.bralevo.query.ast.types.InputParameterResultType;
import com.bralevo.query.ast.types.NullResultType;
import com.bralevo.query.ast.types.ResultType;
import com.bralevo.query.ast.types.ResultTypeFactory;
import com.bralevo.query.ast.types.ResultTypeVisitor;
import com.bralevo.query.ast.types.SelectResultType;
import com.bralevo.query.ast.types.SingleSelectResultType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Visitor that resolves all expression nodes to certain types.
 */
class ASTTypeResolverVisitor implements QueryNodeVisitor {

    /**
     * Helper class that collects all constraints for a given query parameter.
     * The type checker then processes these constraints to check if all
     * usages are compatible.
     */
    private static class InputConstraintCollector extends DoubleDispatchSymmetricResultTypeVisitor<Void> {

        /** The map of collected constraints. */
        private Map<String, Set<ResultType>> constraints = new HashMap<String, Set<ResultType>>();

        /** Register a query parameter in this. */
        public void register(InputParameter param) {
            // Registering creates an empty constraint set, so a parameter that is never compared
            // still appears in the constraint map; repeated registrations keep the existing set.
            if (!constraints.containsKey(param.id)) {
                constraints.put(param.id, new HashSet<ResultType>());
            }
        }

        /**
         * Pairs with no parameter on either side record nothing.
         */
        @Override protected Void baseBase(BaseResultType a, BaseResultType b) {
            return null;
        }

        @Override protected Void baseNull(BaseResultType a) {
            return null;
        }

        /**
         * A parameter compared with a base type gets that base type added to its set, e.g. ":p =
         * o.total" records the type of o.total for p.
         */
        @Override protected Void baseInput(BaseResultType base, InputParameterResultType input) {
            constrain(input.param, base);
            return null;
        }

        /**
         * A composite side, such as an IN list, is expanded so the other side is dispatched
         * against each element type in turn.
         */
        @Override protected Void baseComposite(BaseResultType base, CompositeResultType comp) {
            traverseCompositeTypes(comp, base);
            return null;
        }

        @Override protected Void nullNull() {
            return null;
        }

        /**
         * Comparing a parameter with NULL records the null type as one of its constraints.
         */
        @Override protected Void nullInput(InputParameterResultType input) {
            constrain(input.param, NullResultType.INSTANCE);
            return null;
        }

        @Override protected Void nullComposite(CompositeResultType comp) {
            traverseCompositeTypes(comp, NullResultType.INSTANCE);
            return null;
        }

        /**
         * A parameter paired with an equal parameter type adds nothing; two different parameters
         * each record the other's parameter type.
         */
        @Override protected Void inputInput(InputParameterResultType a, InputParameterResultType b) {
            if (a.equals(b)) {
                return null;
            }
            constrain(a.param, b);
            constrain(b.param, a);
            return null;
        }

        @Override protected Void inputComposite(InputParameterResultType input, CompositeResultType comp) {
            traverseCompositeTypes(comp, input);
            return null;
        }

        @Override protected Void compositeComposite(CompositeResultType a, CompositeResultType b) {
            traverseCompositeTypes(a, b);
            return null;
        }

        /**
         * Creates the set on demand when register was not called first; the HashSet drops
         * duplicate types.
         */
        public void constrain(InputParameter param, ResultType type) {
            Set<ResultType> curConstraints = constraints.get(param.id);
            if (curConstraints == null) {
                curConstraints = new HashSet<ResultType>();
                constraints.put(param.id, curConstraints);
            }
            curConstraints.add(type);
        }

        /**
         * Dispatching back into the collector means composites nested inside composites are also
         * expanded element by element.
         */
        private void traverseCompositeTypes(CompositeResultType comp, ResultType other) {
            for (ResultType compType : comp) {
                dispatch(other, compType);
            }
        }
    }

    /** Simple visitor to resolve all path components of from clause variables. */
    private class PathChecker implements FromVariableVisitor<Void, Void> {

        /**
         * One resolver per checker, so its seen set spans the resolution of a single from
         * variable.
         */
        private PathResolver pathResolver = new PathResolver();

        public Void visit(RangeVariable var, Void context) {
            // A range variable is resolved as just its own name, e.g. "o" typed as its entity.
            pathResolver.visit(var, new FieldPath(var.varName));
            return null;
        }

        public Void visit(CollectionVariable var, Void context) {
            // A collection variable uses its declared path as context, so both the collection path
            // and the variable name end up cached.
            pathResolver.visit(var, var.path);
            return null;
        }
    }

    /**
     * Visitor that resolves the types of all path components.
     */
    private class PathResolver implements FromVariableVisitor<FieldPath, BaseResultType> {

        /**
         * Names of collection variables entered by this resolver; meeting one again means from
         * definitions refer to each other in a loop.
         */
        private Set<String> seen= new HashSet<String>();

        public BaseResultType visit(RangeVariable var, FieldPath context) {
            return resolve(var.entityName, context);
        }

        public BaseResultType visit(CollectionVariable var, FieldPath context) {
            // Already typed paths return from the shared map before the cycle check, so repeated
            // lookups do not trip it.
            if (pathTypes.containsKey(context)) return (BaseResultType) pathTypes.get(context);

            // make sure we don't have recursive from definitions
            if (seen.contains(var.varName)) {
                // e.g. IN(a.x) b together with IN(b.y) a: resolving b enters a, whose root b is
                // already in the seen set.
                throw new ASTTypeException(var.path, "Cyclic reference: " + var);
            } else {
                seen.add(var.varName);
            }
            // The variable at the head of the collection path is resolved first, recursing through
            // this resolver if it is itself a collection variable.
            BaseResultType rootType = var(context, var.path.root).accept(this, new FieldPath(var.path.root));

            // Types the collection attribute, e.g. o.items, starting from the root variable's type
            // name.
            BaseResultType collType = resolve(rootType.typeName(), var.path);

            BaseResultType elType = elementType(context, collType);

            // The context path is typed from the element type; when the context is the collection
            // path itself, the type cached at the previous step comes back.
            BaseResultType pathType = resolve(elType.typeName(), context);

            FieldPath varPath = new FieldPath(var.varName);
            // The variable name maps to the element type, e.g. i to the item type, unless an entry
            // already exists; the context path is always overwritten.
            if (!pathTypes.containsKey(varPath)) {
                pathTypes.put(varPath, elType);
            }
            pathTypes.put(context, pathType);
            return pathType;
        }

        /**
         * Checks the cache first; otherwise every prefix returned by the field resolver is merged
         * into pathTypes and the full path's type is returned.
         */
        private BaseResultType resolve(String rootType, FieldPath path) {
            if (pathTypes.containsKey(path)) return (BaseResultType) pathTypes.get(path);
            Map<FieldPath, BaseResultType> types = resolver.typesFor(rootType, path);
            pathTypes.putAll(types);
            return types.get(path);
        }

        private BaseResultType elementType(FieldPath path, BaseResultType collType) {
            AttributeMetaData.Category category = null;
            // Only collection categories have elements: primitive collections yield primitive
            // elements and reference collections yield single references, while anything else
            // fails with the path in the error.
            switch (collType.category) {
                case COLLECTION_PRIMITIVES:
                    category = AttributeMetaData.Category.PRIMITIVE;
                    break;
                case COLLECTION_REFERENCES:
                    category = AttributeMetaData.Category.SINGLE_REFERENCE;
                    break;
                default:
                    throw new ASTTypeException(path, "Not a collection type: " + collType);
            }
            return ResultTypeFactory.base(collType.elementType, category);

        }
    }

    /**
     * Visitor to turn the resolved type of an expression within the select
     * clause into a result type that is understood by the query execution
     * engine. Only base types are allowed as result types.
     */
    private static final class PathToSelectResultTypeVisitor implements ResultTypeVisitor<Selectable, SingleSelectResultType> {

        public SingleSelectResultType visit(NullResultType type, Selectable context) {
            throw new ASTTypeException(context, type + " is not allowed as a result type.");
        }

        /**
         * Only base types can be selected; null, parameter and composite types raise an error
         * naming the select item.
         */
        public SingleSelectResultType visit(BaseResultType type, Selectable context) {
            return new SingleSelectResultType(type);
        }

        public SingleSelectResultType visit(InputParameterResultType type, Selectable context) {
            throw new ASTTypeException(context, type + " is not allowed as a result type.");
        }

        public SingleSelectResultType visit(CompositeResultType type, Selectable context) {
            throw new ASTTypeException(context, type + " is not allowed as a result type.");
        }

    }

    /** The root node of the query, assigned during the {@link #visit} method. */
    private QueryRootNode root;

    /** Map of result types for query sub trees. */
    private Map<QueryNode, ResultType> pathTypes = new HashMap<QueryNode, ResultType>();

    /** The constraint collector for this. */
    private InputConstraintCollector inputConstraints = new InputConstraintCollector();

    /** Resolves type information for fields. */
    private ASTFieldTypeResolver resolver;

    /** Visitor to convert constraint objects into select result types. */
    private final ResultTypeVisitor<Selectable, SingleSelectResultType> pathToTypeVisitor = new PathToSelectResultTypeVisitor();

    public ASTTypeResolverVisitor(ASTFieldTypeResolver resolver) {
        this.resolver = resolver;
    }

    public Object visit(QueryRootNode root) {
        // Must be set before any clause is resolved, because var() looks variables up on it.
        this.root = root;
        // From variables go first, so unknown or cyclic variable definitions fail before other
        // clauses; select must precede resultType, which reads the select types from pathTypes.
        resolveFrom(root.from);
        resolveSelect(root.select);
        resolveOrderBy(root.orderBy);
        // The where tree is visited only for what it adds to pathTypes and the constraints; its
        // return value is ignored.
        root.where.accept(this);
        return new ASTTypes(resultType(root, pathTypes), pathTypes, inputConstraints.constraints);
    }

    @Override public Object visit(And and) {
        and.left.accept(this);
        and.right.accept(this);
        return null;
    }

    public Object visit(final Comparison comparison) {
        // Both sides are visited for their types and side effects before any operator-specific
        // handling.
        ResultType leftType = (ResultType) comparison.left.accept(this);
        ResultType rightType = (ResultType) comparison.right.accept(this);
        // for composite types we need to check all possible combinations
        // with the other side of the expression

        if (comparison.op == ComparisonOperator.IN) {
            // when an input parameter is compared against a base type, the
            // parameter is constrained to a collection of that base type
            DoubleDispatchOrderedResultTypeVisitorAdapter<ResultType> inListTypeDispatcher = new DoubleDispatchOrderedResultTypeVisitorAdapter<ResultType>() {
                @Override protected ResultType baseInput(BaseResultType base, InputParameterResultType input) {
                    return ResultTypeFactory.base(InLiteralList.class, AttributeMetaData.Category.COLLECTION_REFERENCES, base.type);
                }

                @Override protected ResultType inputBase(InputParameterResultType input, BaseResultType base) {
                    return ResultTypeFactory.base(InLiteralList.class, AttributeMetaData.Category.COLLECTION_REFERENCES, base.type);
                }

                @Override protected ResultType defaultAction(ResultType a, ResultType b) {
                    return a;
                }
            };
            // For IN, when one side is a parameter and the other a base type, the left type
            // becomes an InLiteralList collection type carrying the base type, e.g. "o.status IN
            // :p"; other pairings keep the left type through defaultAction.
            leftType = inListTypeDispatcher.dispatch(leftType, rightType);
        }
        // The possibly replaced pair goes to the collector, so for "o.status IN :p" the parameter
        // is constrained to the collection type.
        inputConstraints.dispatch(leftType, rightType);
        return null;
    }

    public Object visit(FieldPath fieldPath) {
        // Uses a fresh resolver per field path, so the cycle check starts empty for each
        // expression; the path's root variable must exist in the query root.
        return var(fieldPath, fieldPath.root).accept(new PathResolver(), fieldPath);
    }

    public <T> Object visit(Literal<T> literal) {
        BaseResultType type = ResultTypeFactory.base(literal.type(), AttributeMetaData.Category.PRIMITIVE);
        // A literal is a primitive base type of the literal's own type, cached under the literal
        // node.
        pathTypes.put(literal, type);
        return type;
    }

    public Object visit(Not not) {
        return not.node.accept(this);
    }

    @Override public Object visit(Or or) {
        or.left.accept(this);
        or.right.accept(this);
        return null;
    }

    @Override public Object visit(StaticCondition cond) {
        // Returns the condition's stored value rather than a result type; the where clause result
        // is discarded anyway.
        return cond.value;
    }

    public Object visit(InLiteralList inLiteralList) {
        // Each element is paired with every element, itself included, so in "IN (1, :p)" the pair
        // (1, :p) constrains p to the literal's type; with n elements each one is visited n+1
        // times.
        List<ResultType> compTypes = new ArrayList<ResultType>();
        for (LiteralPrimary outerPrimary : inLiteralList) {
            ResultType outerType = (ResultType) outerPrimary.accept(this);
            for (LiteralPrimary innerPrimary : inLiteralList) {
                ResultType innerType = (ResultType) innerPrimary.accept(this);
                inputConstraints.dispatch(outerType, innerType);
            }
            compTypes.add(outerType);
        }
        // The outer types, in list order, form a composite that the collector later expands
        // against the other side of the comparison.
        CompositeResultType type = new CompositeResultType(compTypes);
        pathTypes.put(inLiteralList, type);
        return type;
    }

    @Override public Object visit(LikePattern likePattern) {
        // A like pattern takes the type of its underlying primary.
        ResultType type = (ResultType) likePattern.pattern.primary().accept(this);
        pathTypes.put(likePattern, type);
        return type;
    }

    public Object visit(NullLiteral nullLiteral) {
        pathTypes.put(nullLiteral, NullResultType.INSTANCE);
        return NullResultType.INSTANCE;
    }

    @Override public Object visit(InputParameter inputParameter) {
        // Each occurrence registers the id and gets its own parameter type wrapping that
        // occurrence.
        inputConstraints.register(inputParameter);
        InputParameterResultType type = new InputParameterResultType(inputParameter);
        pathTypes.put(inputParameter, type);
        return type;
    }

    @Override public <T> Object visit(FunctionApplication<T> function) {
        // Arguments are visited only to cache their types and register parameters; the function's
        // type comes from its definition's return type, whatever the argument types.
        for (Primary arg : function.arguments()) {
            arg.accept(this);
        }
        BaseResultType functionType = ResultTypeFactory.base(function.definition().returnType());
        pathTypes.put(function, functionType);
        return functionType;
    }

    /** Helper called by all variable based path types that get its var node. */
    private FromVariable var(QueryNode node, String varName) {
        // Looked up by name on the root stored in visit(QueryRootNode); an unknown name fails with
        // the offending node.
        FromVariable var = root.var(varName);
        if (var == null) {
            throw new ASTTypeException(node, "Variable does not exist: " + varName);
        }
        return var;
    }

    private void resolveSelect(List<Selectable> select) {
        SelectableVisitor<Void, Void> visitor = new SelectableVisitor<Void, Void>() {
            public Void visit(FieldPath path, Void param) {
                path.accept(ASTTypeResolverVisitor.this);
                return null;
            }

            public <T> Void visit(Primary primary, Void param) {
                // Only field paths may appear in the select list; any other primary is rejected
                // before result types are computed.
                throw new NotSupportedException("Primaries currently not supported in select expression: " + primary);
            }
        };

        for (Selectable selectable : select) {
            selectable.accept(visitor, null);
        }
    }

    private void resolveFrom(List<FromVariable> from) {
        for (FromVariable fromVar : from) {
            // A new checker per variable gives each from variable its own seen set for cycle
            // detection.
            PathChecker checker = new PathChecker();
            fromVar.accept(checker, null);
        }
    }

    private void resolveOrderBy(List<OrderByItem> orderBy) {
        for (OrderByItem item : orderBy) {
            // Order-by paths are typed only to validate them and fill the cache.
            item.path.accept(this);
        }
    }

    /**
     * Calculates the result types depending on the types of the given paths.
     */
    private SelectResultType resultType(QueryRootNode root, Map<QueryNode, ResultType> pathTypes) {
        // turn the select trees into result types
        SelectResultType types[] = new SelectResultType[root.select.size()];
        for (int idx = 0; idx < root.select.size(); idx++) {
            Selectable path = root.select.get(idx);
            // Reads the type cached for this select node while the select list was resolved; the
            // visitor rejects any non-base type.
            ResultType type = pathTypes.get(path);
            types[idx] = type.accept(pathToTypeVisitor, path);
        }
        // A single select item is returned unwrapped; zero or several items produce a composite of
        // all of them.
        return types.length == 1 ? types[0] : new CompositeSelectResultType(types);
    }
}
