/*
 * Decides whether result types, Java types and comparison operators may be combined in a query.
 * Result-type pairs go through a symmetric double-dispatch visitor, whose base-base case falls
 * back to the Java-type rule: assignable either way, both numeric, or listed in a small table of
 * identity pairs. Composite (collection literal) types are handled by checking every element
 * against the other operand. Operator checks let equality operators take any type and limit other
 * operators to strings, numbers and dates. Each public entry point keeps no state between calls.
 */
package com.bralevo.query.ast.check;

import com.bralevo.jpa.core.NotSupportedException;
import com.bralevo.jpa.foundation.Pair;
import com.bralevo.jpa.util.ClassUtils;
import com.bralevo.query.ast.ComparisonOperator;
import com.bralevo.query.ast.types.BaseResultType;
import com.bralevo.query.ast.types.CompositeResultType;
import com.bralevo.query.ast.types.DoubleDispatchSymmetricResultTypeVisitor;
import com.bralevo.query.ast.types.InputParameterResultType;
import com.bralevo.query.ast.types.NullResultType;
import com.bralevo.query.ast.types.ResultType;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TypeCompatibilityChecker {

    private TypeCompatibilityChecker() {}

    /**
     * Pairwise check: each type is compared with every type seen before it, so the cost is
     * quadratic; an empty or single-element input is true.
     */
    public static boolean areCompatible(Iterable<ResultType> comp) {
        Set<ResultType> seen = new HashSet<ResultType>();
        for (ResultType curType : comp) {
            for (ResultType seenType : seen) {
                if (!areCompatible(curType, seenType))
                    return false;
            }
            seen.add(curType);
        }

        return true;
    }

    public static boolean areCompatible(ResultType type, ComparisonOperator op) {
        // Equality operators accept every type, including null.
        if (op.equality)
            return true;

        if (type.equals(NullResultType.INSTANCE))
            return false;

        // Any non-null type reaching this point is cast to a base type.
        BaseResultType baseType = (BaseResultType) type;
        if (baseType.type == String.class||ClassUtils.isNumber(baseType.type)||isDate(baseType))
            return true;

        return false;
    }

    private static boolean isDate(BaseResultType type) {
        // Only plain classes count as dates; a parameterized type gives false.
        if(type.type instanceof Class)
            return Date.class.isAssignableFrom((Class)type.type);

        return false;
    }

    public static boolean areCompatible(ResultType leftType, ResultType rightType) {
        DoubleDispatchSymmetricResultTypeVisitor<Boolean> visitor = new CompatibilityDispatcher();
        return visitor.dispatch(leftType, rightType);
    }

    /**
     * Checks run in order: assignable in either direction, both numeric, then the identity table;
     * for example boolean and Boolean are not assignable to each other but pass through the table.
     */
    public static boolean areCompatible(Type left, Type right) {
        if (isAssignable(left, right))
            return true;

        if(ClassUtils.isNumber(left)&&ClassUtils.isNumber(right))
            return true;

        return isCompatible(left, right);
    }

    private static void checkNullSupported(Type type) {
        // Throws NotSupportedException for String and for Date or its subclasses, so comparing
        // these with null stops here instead of returning false.
        if(type==String.class||type instanceof Class&&Date.class.isAssignableFrom((Class)type))
            throw new NotSupportedException("null queries are not supported for string and date yet");
    }

    public static boolean isAssignable(Type left, Type right) {
        if (ClassUtils.isAssignableFrom(left, right) || ClassUtils.isAssignableFrom(right, left))
            return true;

        return false;
    }

    private static final boolean isCompatible(Type x, Type y) {
        for (Pair<?, ?> pair : COMPATIBLE) {
            // Identity comparison in either order, so the table needs each pair only once.
            if (pair.x == x && pair.y == y || pair.x == y && pair.y == x)
                return true;
        }

        return false;
    }

    private static final List<Pair<Class, Class>> COMPATIBLE = Arrays.<Pair<Class, Class>> asList(
            pair(boolean.class, Boolean.class)
    );
    
    private static Pair<Class, Class> pair(Class x, Class y) {
        return Pair.of(x, y);
    }

    private static class CompatibilityDispatcher extends
            DoubleDispatchSymmetricResultTypeVisitor<Boolean> {

        protected Boolean baseBase(BaseResultType leftBaseType, BaseResultType rightBaseType) {
            // Categories must match first, so the same Java type as a primitive on one side and a
            // collection on the other is incompatible.
            if (leftBaseType.category != rightBaseType.category)
                return false;

            if (!areCompatible(leftBaseType.type, rightBaseType.type))
                return false;

            // Element types are compared only when both sides have one, and then by assignability
            // alone, without the numeric or table fallbacks.
            if (leftBaseType.elementType != null && rightBaseType.elementType != null)
                return isAssignable(leftBaseType.elementType, rightBaseType.elementType);

            return true;
        }

        protected Boolean baseNull(BaseResultType rightBaseType) {
            // Against null: String and Date types throw first, numeric and boolean types are
            // incompatible, and any other base type is compatible.
            checkNullSupported(rightBaseType.type);
            if(ClassUtils.isNumber(rightBaseType.type)||rightBaseType.type==boolean.class||rightBaseType.type==Boolean.class)
                return false;

            return true;
        }

        /**
         * An input parameter is compatible with any base type.
         */
        protected Boolean baseInput(BaseResultType rightBaseType, InputParameterResultType input) {
            return true;
        }

        protected Boolean nullNull() {
            return true;
        }

        protected Boolean nullInput(InputParameterResultType input) {
            return true;
        }

        protected Boolean inputInput(InputParameterResultType a, InputParameterResultType b) {
            return true;
        }

        protected Boolean baseComposite(BaseResultType base, CompositeResultType comp) {
            return traverseCompositeTypes(comp, base);
        }

        protected Boolean nullComposite(CompositeResultType comp) {
            return traverseCompositeTypes(comp, NullResultType.INSTANCE);
        }

        protected Boolean inputComposite(InputParameterResultType input, CompositeResultType comp) {
            return traverseCompositeTypes(comp, input);
        }

        protected Boolean compositeComposite(CompositeResultType a, CompositeResultType b) {
            return traverseCompositeTypes(a, b);
        }

        /**
         * Every element must be compatible with the other operand; for two composites each element
         * of the first is dispatched against the whole second composite, which recurses into its
         * elements.
         */
        private boolean traverseCompositeTypes(CompositeResultType comp, ResultType other) {
            for (ResultType compType : comp) {
                if (!dispatch(compType, other))
                    return false;
            }

            return true;
        }

    }
}
