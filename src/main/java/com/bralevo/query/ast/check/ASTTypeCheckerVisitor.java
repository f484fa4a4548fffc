/*
 * Rejects ill-typed queries by walking the parsed query tree and throwing ASTTypeException. Every
 * node's type is read from the ASTTypes passed in; nothing here computes a type. The root visit
 * checks select paths, order-by paths and each parameter's constraint set, then descends into the
 * where clause, with boolean nodes recursing into their children. A comparison visits both
 * operands first, then is routed by operator to the IN double-dispatch visitor, the LIKE rule or
 * the generic compatibility checks. A function application gets its own stateful argument
 * validator, which is fed each argument's type in order.
 */
package com.bralevo.query.ast.check;

import static com.bralevo.jpa.core.metadata.AttributeMetaData.Category.PRIMITIVE;
import static com.bralevo.query.ast.check.TypeCompatibilityChecker.areCompatible;
import static com.bralevo.query.ast.types.ResultTypeFactory.base;

import com.bralevo.jpa.core.NotSupportedException;
import com.bralevo.jpa.core.metadata.AttributeMetaData;
import com.bralevo.jpa.core.metadata.AttributeMetaData.Category;
import com.bralevo.query.ast.AbsFunction;
import com.bralevo.query.ast.And;
import com.bralevo.query.ast.Comparison;
import com.bralevo.query.ast.ConcatFunction;
import com.bralevo.query.ast.CurrentDateFunction;
import com.bralevo.query.ast.CurrentTimeFunction;
import com.bralevo.query.ast.CurrentTimestampFunction;
import com.bralevo.query.ast.FieldPath;
import com.bralevo.query.ast.FunctionApplication;
import com.bralevo.query.ast.FunctionApplicationVisitor;
import com.bralevo.query.ast.InLiteralList;
import com.bralevo.query.ast.InputParameter;
import com.bralevo.query.ast.LikePattern;
import com.bralevo.query.ast.Literal;
import com.bralevo.query.ast.LowerFunction;
import com.bralevo.query.ast.ModFunction;
import com.bralevo.query.ast.Not;
import com.bralevo.query.ast.NullLiteral;
import com.bralevo.query.ast.Or;
import com.bralevo.query.ast.OrderByItem;
import com.bralevo.query.ast.Primary;
import com.bralevo.query.ast.QueryNodeVisitor;
import com.bralevo.query.ast.QueryRootNode;
import com.bralevo.query.ast.Selectable;
import com.bralevo.query.ast.SelectableVisitor;
import com.bralevo.query.ast.StaticCondition;
import com.bralevo.query.ast.UpperFunction;
import com.bralevo.query.ast.types.ASTTypeException;
import com.bralevo.query.ast.types.ASTTypes;
import com.bralevo.query.ast.types.BaseResultType;
import com.bralevo.query.ast.types.CompositeResultType;
import com.bralevo.query.ast.types.DoubleDispatchOrderedResultTypeVisitor;
import com.bralevo.query.ast.types.DoubleDispatchOrderedResultTypeVisitorAdapter;
import com.bralevo.query.ast.types.InputParameterResultType;
import com.bralevo.query.ast.types.ResultType;
import com.bralevo.query.ast.types.ResultTypeVisitor;

import java.util.List;
import java.util.Set;

class ASTTypeCheckerVisitor implements QueryNodeVisitor {

    /**
     * Type table for the whole tree; this visitor only reads it, through type(), parameters() and
     * constraints().
     */
    private final ASTTypes astTypes;

    public ASTTypeCheckerVisitor(ASTTypes astTypes) {
        this.astTypes = astTypes;
    }

    // QueryNodeVisitor

    public Object visit(QueryRootNode queryRootNode) {
        // These three checks read only astTypes, not the where clause, so their errors are raised
        // before any error inside the where clause.
        checkSelect(queryRootNode.select);
        checkOrderBy(queryRootNode.orderBy);
        checkParameterConstraints(queryRootNode);
        // where is dereferenced without a null check, so the root must carry a where node.
        queryRootNode.where.accept(this);
        return null;
    }

    public Object visit(And and) {
        and.left.accept(this);
        and.right.accept(this);
        return null;
    }

    public Object visit(Comparison comparison) {
        // Operands are visited before this node's own check, so a fault nested inside an operand
        // (a function argument, a literal list) is reported first.
        comparison.left.accept(this);
        comparison.right.accept(this);

        ResultType leftType = astTypes.type(comparison.left);
        ResultType rightType = astTypes.type(comparison.right);

        switch (comparison.op) {
            case IN:
                checkInComparison(comparison, leftType, rightType);
                break;
            case LIKE:
                // Uses equality rather than areCompatible, so only a left type equal to the
                // primitive String base type passes; the right operand's type is not checked, only
                // that the node is a LikePattern.
                if (!base(String.class, PRIMITIVE).equals(leftType))
                    throw new ASTTypeException(comparison,
                            comparison.op + " requires String typed left-hand side operand");
                if (!(comparison.right instanceof LikePattern))
                    throw new ASTTypeException(comparison,
                            comparison.op + " requires like pattern as right-hand side operand");
                break;
            default:
                // Every operator other than IN and LIKE takes this path.
                checkStandardComparison(comparison, leftType, rightType);
        }

        return null;
    }

    public Object visit(FieldPath fieldPath) {
        return null;
    }

    @Override
    public <T> Object visit(Literal<T> literal) {
        return null;
    }

    @Override
    public <T> Object visit(FunctionApplication<T> function) {
        List<Primary> arguments = function.arguments();

        ResultTypeVisitor<Void, Void> validator = parameterValidatorFor(function);

        // Arguments must be fed in declaration order: the validator holds a position counter that
        // advances once per accepted argument.
        for (int i = 0; i < arguments.size(); i++) {
            Primary arg = arguments.get(i);
            arg.accept(this);
            ResultType type = astTypes.type(arg);
            type.accept(validator, (Void)null);
        }

        return null;
    }

    /* visitor to parameter types check*/
    private <T> ResultTypeVisitor<Void,Void> parameterValidatorFor(final FunctionApplication<T> function) {
        // Fixed-arity functions must get exactly as many arguments as declared parameter types;
        // CONCAT skips the count check and types every argument against the first declared type.
        final List<Class<?>> paramTypes = function.definition().paramTypes();
        final List<Primary> arguments = function.arguments();

        // The function's own visitor picks the validator; accept returns Object, hence the cast.
        ResultTypeVisitor<Void, Void> validator = (ResultTypeVisitor<Void, Void>)function.accept(new FunctionApplicationVisitor<T>() {
            public Object visit(final UpperFunction func) {
                return validateFixedArgsFunction(function, paramTypes, arguments);
            }

            public Object visit(final LowerFunction func) {
                return validateFixedArgsFunction(function, paramTypes, arguments);
            }

            public Object visit(final ConcatFunction func) {
                return new VarArgsFunctionParameterValidator(function);
            }

            public Object visit(ModFunction modFunction) {
                return validateFixedArgsFunction(function, paramTypes, arguments);
            }

            public Object visit(AbsFunction absFunction) {
                return validateFixedArgsFunction(function, paramTypes, arguments);
            }

            public Object visit(CurrentDateFunction currentDateFunction) {
                return validateFixedArgsFunction(function, paramTypes, arguments);
            }

            public Object visit(CurrentTimeFunction currentTimeFunction) {
                return validateFixedArgsFunction(function, paramTypes, arguments);
            }

            public Object visit(CurrentTimestampFunction currentTimestampFunction) {
                return validateFixedArgsFunction(function, paramTypes, arguments);
            }

            private Object validateFixedArgsFunction(FunctionApplication<T> function, List<Class<?>> paramTypes, List<Primary> arguments) {
                // The count is checked once, before any argument type; for example two declared
                // types and one argument throws "Expected 2 arguments but got 1".
                if(arguments.size()!=paramTypes.size()){
                    throw new ASTTypeException(function,
                            "Expected "+paramTypes.size()+ " arguments but got "+arguments.size()+" : "+arguments);
                }
                return new FunctionParameterValidator(function);
            }
        });

        return validator;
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

    public Object visit(StaticCondition staticCondition) {
        return null;
    }

    public Object visit(InLiteralList inLiteralList) {
        // The literal list's type is expected to be composite; its element types must be pairwise
        // compatible, so mixing a String literal with a number literal fails.
        CompositeResultType compType = (CompositeResultType) astTypes.type(inLiteralList);
        if (!areCompatible(compType))
            throw new ASTTypeException(inLiteralList, "Literal list element types don't match");

        return null;
    }

    public Object visit(LikePattern likePattern) {
        return null;
    }

    public Object visit(NullLiteral nullLiteral) {
        return null;
    }

    public Object visit(InputParameter inputParameter) {
        return null;
    }

    // Implementation

    private void checkInComparison(Comparison comparison, ResultType leftType,
            ResultType rightType) {
        // Ordered dispatch keeps left and right apart, so the handler knows which operand must be
        // single-valued and which must be a collection.
        DoubleDispatchOrderedResultTypeVisitor<Void> visitor = new InComparisonTypeCheckingVisitor(
                comparison);
        visitor.dispatch(leftType, rightType);
    }

    private void checkStandardComparison(Comparison comparison, ResultType leftType,
            ResultType rightType) {
        // Two checks in turn: the operand types must be compatible with each other, then the
        // operator must accept the left type; for an equality operator the second always passes,
        // while an ordering operator on a boolean fails it.
        if (!areCompatible(leftType, rightType))
            throw new ASTTypeException(comparison, "Comparison operand types don't match: "
                    + leftType + " != " + rightType);

        if (!areCompatible(leftType, comparison.op))
            throw new ASTTypeException(comparison, "Operand type " + leftType
                    + " doesn't match operator " + comparison.op);
    }

    /**
     * Each select path is walked from its leaf up to, but not including, the root; every segment
     * on the way must be a primitive or single-reference base type, so a path through a collection
     * attribute is rejected.
     */
    private void checkSelect(List<Selectable> select) {
        SelectableVisitor<Void,Void> visitor = new SelectableVisitor<Void,Void>() {
            public Void visit(FieldPath path, Void aVoid) {
                FieldPath tmp = path;
                while(!tmp.isRoot()){
                    ResultType type = astTypes.type(tmp);
                    if(!(type instanceof BaseResultType))
                        throw new ASTTypeException(tmp, "paths must have concrete result type, but found: "+type);

                    BaseResultType baseType = (BaseResultType) type;
                    AttributeMetaData.Category category = baseType.category;
                    if (category != Category.PRIMITIVE && category != Category.SINGLE_REFERENCE)
                        throw new ASTTypeException(tmp, "only single reference paths allowed in select: "
                                + type);

                    tmp = tmp.parent();
                }

                return null;
            }

            public <T> Void visit(Primary primary, Void aVoid) {
                // Non-path selectables raise NotSupportedException, not ASTTypeException.
                throw new NotSupportedException("Primaries currently not supported in select expression: "+primary);
            }
        };

        for (Selectable selectable : select)
            selectable.accept(visitor,(Void)null);

    }

    private void checkOrderBy(List<OrderByItem> orderBy) {
        for (OrderByItem item : orderBy) {
            // The cast assumes each order-by path resolves to a base type; only primitive-category
            // paths are accepted, so ordering by a reference or collection throws.
            BaseResultType type = (BaseResultType) astTypes.type(item.path);

            if (type.category == PRIMITIVE)
                continue;

            throw new ASTTypeException(item.path, "illegal orderby path type: " + type);
        }
    }

    private void checkParameterConstraints(QueryRootNode root) {
        // A parameter used in several places collects one constraint per use; they must be
        // pairwise compatible, so a parameter compared with both a String field and a boolean
        // field throws here.
        for (String name : astTypes.parameters()) {
            Set<ResultType> constraints = astTypes.constraints(name);

            if (areCompatible(constraints))
                continue;

            throw new ASTTypeException(root, "inconsistent type constraints on param " + name + ": "
                    + constraints);
        }
    }

    /**
     * Handles only the (left, right) pairings overridden below; any other pairing, such as a null
     * or composite on the left, falls to defaultAction and throws.
     */
    private static final class InComparisonTypeCheckingVisitor extends
            DoubleDispatchOrderedResultTypeVisitorAdapter<Void> {

        private final Comparison comparison;

        private InComparisonTypeCheckingVisitor(Comparison comparison) {
            this.comparison = comparison;
        }

        /**
         * Both sides concrete: the left must be single-valued, the right collection-valued, and
         * the left type must be compatible with the right's element type.
         */
        protected Void baseBase(BaseResultType a, BaseResultType b) {
            checkLeftHandBase(comparison, a);
            checkRightHandBase(comparison, b);

            if (!areCompatible(a.type, b.elementType))
                throw new ASTTypeException(comparison, "incompatible types " + a + " - " + b);

            return null;
        }

        /**
         * The right-hand input parameter's type is not checked here.
         */
        protected Void baseInput(BaseResultType base, InputParameterResultType input) {
            checkLeftHandBase(comparison, base);
            return null;
        }

        protected Void inputBase(InputParameterResultType input, BaseResultType base) {
            checkRightHandBase(comparison, base);
            return null;
        }

        protected Void baseComposite(BaseResultType base, CompositeResultType comp) {
            checkLeftHandBase(comparison, base);
            if (!areCompatible(base, comp))
                throw new ASTTypeException(comparison, "incompatible types " + base + " - "
                        + comp);

            return null;
        }

        /**
         * An input parameter tested against a literal list is accepted with no check.
         */
        protected Void inputComposite(InputParameterResultType input, CompositeResultType comp) {
            return null;
        }

        private void checkRightHandBase(Comparison comparison, BaseResultType base) {
            if (!base.category.isCollection)
                throw new ASTTypeException(comparison, "right-hand side of " + comparison.op
                        + " must be collection valued");
        }

        private void checkLeftHandBase(Comparison comparison, BaseResultType base) {
            if (!base.category.isSingleValued)
                throw new ASTTypeException(comparison, "left-hand side of " + comparison.op
                        + " must be single valued");
        }

        protected Void defaultAction(ResultType a, ResultType b) {
            throw new ASTTypeException(comparison, "in comparison operand type mismatch");

        }

    }

    /**
     * Varargs functions such as CONCAT: every argument position maps to the first declared
     * parameter type.
     */
    private static class VarArgsFunctionParameterValidator
        extends FunctionParameterValidator {

        public VarArgsFunctionParameterValidator(FunctionApplication<?> function) {
            super(function);
        }

        protected BaseResultType parameterType(int index) {
            return base(paramTypes.get(0));
        }
    }
}
