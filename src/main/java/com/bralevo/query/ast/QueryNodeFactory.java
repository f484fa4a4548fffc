/*
 * Static helpers that build query tree nodes, so callers can assemble a query in code without
 * calling constructors. The root overloads chain down to the five-argument version and fill in
 * defaults: no DISTINCT, an empty order-by list and StaticCondition.TRUE as the where clause.
 * Other helpers wrap conditions, paths, literals, LIKE patterns, IN lists, input parameters and
 * function applications. A few string utilities check identifiers and strip quotes. Lists come
 * from Arrays.asList, so they are fixed-size and backed by the array passed in.
 */
package com.bralevo.query.ast;

import com.bralevo.jpa.core.NotSupportedException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The raw Literal constructions below would otherwise warn about unchecked conversion to the typed
 * Literal results.
 */
@SuppressWarnings("unchecked")
public class QueryNodeFactory {

    /**
     * Private constructor, so no instance can be created.
     */
    private QueryNodeFactory() {
    }

    /**
     * Every other root overload ends here. Arguments go to QueryRootNode unchanged, with no null
     * checks.
     */
    public static QueryRootNode root(List<Selectable> sel,
                                     boolean distinct,
                                     List<FromVariable> vars,
                                     QueryNode where,
                                     List<OrderByItem> orderBy) {
        return new QueryRootNode(sel, distinct, vars, where, orderBy);
    }

    public static QueryRootNode root(List<Selectable> sel, List<FromVariable> vars, QueryNode where, List<OrderByItem> orderBy) {
        return root(sel, false, vars, where, orderBy);
    }

    /**
     * list() with no items gives an empty fixed-size order-by list.
     */
    public static QueryRootNode root(List<Selectable> sel, List<FromVariable> vars, QueryNode where) {
        return root(sel, vars, where, list());
    }

    /**
     * Varargs variables become the from list, and the where clause is StaticCondition.TRUE.
     */
    public static QueryRootNode root(List<Selectable> sel, FromVariable... vars) {
        return root(sel, Arrays.asList(vars), StaticCondition.TRUE);
    }

    /**
     * Wraps the single selectable in a one-element list.
     */
    public static QueryRootNode root(Selectable sel, FromVariable... vars) {
        return root(list(sel), vars);
    }

    public static QueryRootNode root(Selectable sel, List<FromVariable> vars, QueryNode where) {
        return root(list(sel), vars, where);
    }

    /**
     * Passes the path on as the only selectable, with StaticCondition.TRUE as the where clause.
     */
    public static QueryRootNode root(FieldPath sel, List<FromVariable> vars) {
        return root(sel, vars, StaticCondition.TRUE);
    }

    public static QueryRootNode root(FieldPath sel, FromVariable... vars) {
        return root(sel, Arrays.asList(vars), StaticCondition.TRUE);
    }

    /**
     * Selects the whole variable: var becomes a FieldPath with no fields. The cast makes list()
     * yield List<Selectable>, so the call resolves to the list-based overload.
     */
    public static QueryRootNode root(String var, List<FromVariable> vars, QueryNode where) {
        return root(list((Selectable) fieldPath(var)), vars, where);
    }

    public static QueryRootNode root(String var, List<FromVariable> vars) {
        return root(var, vars, StaticCondition.TRUE);
    }

    /**
     * Shortest form. For example, root("p", "Person") selects p from the Person extent aliased p,
     * with a TRUE where clause.
     */
    public static QueryRootNode root(String var, String extent) {
        return root(var, extent, StaticCondition.TRUE);
    }

    public static QueryRootNode root(String var, String extent, QueryNode where) {
        // rangeVar takes the extent before the alias, the reverse of this method's parameter
        // order. Swapping them would still compile but build the wrong range variable.
        return root(var, fromList(rangeVar(extent, var)), where);
    }

    public static RangeVariable rangeVar(String extent, String var) {
        return new RangeVariable(extent, var);
    }

    /**
     * The argument order here is path then alias, but CollectionVariable's constructor takes the
     * alias first.
     */
    public static CollectionVariable collVar(FieldPath path, String collAlias) {
        return new CollectionVariable(collAlias, path);
    }

    /**
     * The result is backed by the given array and has a fixed size, so add or remove throws
     * UnsupportedOperationException.
     */
    public static <T> List<T> list(T... items) {
        return Arrays.asList(items);
    }

    /**
     * Widens items of a FromVariable subtype to List<FromVariable>, so callers need no cast.
     */
    public static <T extends FromVariable> List<FromVariable> fromList(T... items) {
        return Arrays.asList(items);
    }

    public static Or or(Condition left, Condition right) {
        return new Or(left, right);
    }

    public static And and(Condition left, Condition right) {
        return new And(left, right);
    }

    public static Not not(Condition cond) {
        return new Not(cond);
    }

    public static Comparison cmp(ComparisonOperand left, ComparisonOperator op, ComparisonOperand right) {
        return new Comparison(left, op, right);
    }

    public static FieldPathBuilder pathBuilder(String root) {
        return new FieldPathBuilder(root);
    }

    public static FieldPath fieldPath(String root) {
        return new FieldPath(root);
    }

    public static FieldPath fieldPath(String root, String... fields) {
        return new FieldPath(root, fields);
    }

    public static OrderByItem orderBy(FieldPath path, OrderByDirection dir) {
        return new OrderByItem(path, dir);
    }

    public static NullLiteral nullLit() {
        return NullLiteral.INSTANCE;
    }

    public static Literal<String> lit(String s) {
        return new Literal(String.class, s);
    }

    /**
     * The primitive overload records int.class while lit(Integer) records Integer.class. So lit(1)
     * and lit(Integer.valueOf(1)) yield literals tagged with different classes; the long, double
     * and float pairs work the same way.
     */
    public static Literal<Integer> lit(int i) {
        return new Literal(int.class, i);
    }

    public static Literal<Integer> lit(Integer i) {
        return new Literal(Integer.class, i);
    }

    public static Literal<Long> lit(long l) {
        return new Literal(long.class, l);
    }

    public static Literal<Long> lit(Long l) {
        return new Literal(Long.class, l);
    }

    public static Literal<Double> lit(double l) {
        return new Literal(double.class, l);
    }

    public static Literal<Double> lit(Double l) {
        return new Literal(Double.class, l);
    }

    public static Literal<Float> lit(float l) {
        return new Literal(float.class, l);
    }

    public static Literal<Float> lit(Float l) {
        return new Literal(Float.class, l);
    }

    /**
     * Only a primitive boolean overload exists; inBoolean also tags its values with boolean.class.
     */
    public static Literal<Boolean> lit(boolean b) {
        return new Literal(boolean.class, b);
    }

    public static Literal<Date> lit(Date d) {
        return new Literal(Date.class, d);
    }

    /**
     * Plain-string form: the text becomes a string literal pattern and escapeChar stays null.
     */
    public static LikePattern like(String pattern) {
        return like(pattern, null);
    }

    public static LikePattern like(LikePatternValue pattern) {
        return like(pattern, null);
    }

    /**
     * Wraps the raw text first as Literal<String>, then as a StringLiteralPatternValue, and only
     * then builds the LikePattern.
     */
    public static LikePattern like(String pattern, Character escapeChar) {
        return like(likePattern(lit(pattern)), escapeChar);
    }

    public static LikePattern like(LikePatternValue pattern, Character escapeChar) {
        return new LikePattern(pattern, escapeChar);
    }

    /**
     * A pattern value is either a string literal or an input parameter, matching the two
     * LikePatternValueVisitor cases.
     */
    public static LikePatternValue likePattern(Literal<String> pattern) {
        return new StringLiteralPatternValue(pattern);
    }

    public static LikePatternValue likePattern(InputParameter pattern) {
        return new InputParameterPatternValue(pattern);
    }

    public static InLiteralList inString(String... strings) {
        return inList(String.class, strings);
    }

    /**
     * The caller supplies the number class. For example, inNumber(Long.class, 1L, 2L) builds two
     * Literal entries, each tagged Long.class.
     */
    public static <T extends Number> InLiteralList inNumber(Class<T> numberClass, T... values) {
        return inList(numberClass, values);
    }

    public static InLiteralList inDate(Date... dates) {
        return inList(Date.class, dates);
    }

    /**
     * Boxed values are tagged with the primitive boolean.class, the same class lit(boolean) uses.
     */
    public static InLiteralList inBoolean(Boolean... booleans) {
        return inList(boolean.class, booleans);
    }

    private static <T> InLiteralList inList(Class<T> cls, T... values) {
        // Presized to the value count. Each value becomes its own Literal with the shared class,
        // in argument order, and zero values give an empty list.
        List<LiteralPrimary> literals = new ArrayList<LiteralPrimary>(values.length);
        for (T value : values) {
            literals.add(new Literal(cls, value));
        }
        return new InLiteralList(literals);
    }


    public static InputParameter param(String id) {
        return new InputParameter(id);
    }

    /**
     * Applies Java identifier character rules: the first char must be able to start an identifier
     * and the rest must be able to continue one. "p1" passes, "1p" fails at the first char, and
     * null or "" return false. Keywords such as "class" are not rejected.
     */
    public static boolean isValidIdentifier(String token) {
        if (token == null || token.isEmpty()) {
            return false;
        }

        if (!Character.isJavaIdentifierStart(token.charAt(0))) {
            return false;
        }

        for (int idx = 1; idx < token.length(); ++idx) {
            if (!Character.isJavaIdentifierPart(token.charAt(idx))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Strips at most one leading and one trailing quote, each checked on its own. "'abc'" becomes
     * abc, "'abc" becomes abc, and mixed quotes are stripped too; a lone "'" becomes empty. A null
     * argument throws NullPointerException.
     */
    public static String unquote(String quoted) {
        if (quoted.startsWith("\"") || quoted.startsWith("'")) {
            quoted = quoted.substring(1);
        }
        if (quoted.endsWith("\"") || quoted.endsWith("'")) {
            quoted = quoted.substring(0, quoted.length() - 1);
        }
        return quoted;
    }

    public static FunctionApplication<String> lowerFunction(Primary arg) {
        return new LowerFunction(arg);
    }

    public static FunctionApplication<String> upperFunction(Primary arg) {
        return new UpperFunction(arg);
    }

    /**
     * The varargs array is wrapped by Arrays.asList, not copied.
     */
    public static FunctionApplication<String> concatFunction(Primary... args) {
        return concatFunction(Arrays.asList(args));
    }

    public static FunctionApplication<String> concatFunction(List<Primary> args) {
        return new ConcatFunction(args);
    }

    public static FunctionApplication<Integer> modFunction(Primary left, Primary right) {
        return new ModFunction(left, right);
    }

    public static FunctionApplication<Integer> absFunction(Primary exp) {
        return new AbsFunction(exp);
    }

    /**
     * The three current date and time helpers take no arguments and return a new node on each
     * call.
     */
    public static FunctionApplication<Date> currentDate() {
        return new CurrentDateFunction();
    }

    public static FunctionApplication<Date> currentTime() {
        return new CurrentTimeFunction();
    }

    public static FunctionApplication<Date> currentTimestamp() {
        return new CurrentTimestampFunction();
    }

    /**
     * Placeholder node for an unknown function name. Building it succeeds, but either accept call
     * throws NotSupportedException, so the failure appears only when a visitor walks the tree.
     */
    public static <T> FunctionApplication<T> unsupportedFunction(final String name) {
        return new FunctionApplicationBase<T>(new UnsupportedFunctionSpec<T>(name)) {
            @Override
            public Object accept(QueryNodeVisitor v) {
                throw new NotSupportedException("Unsupported function: " + name);
            }

            @Override
            public Object accept(FunctionApplicationVisitor<T> v) {
                throw new NotSupportedException("Unsupported function: " + name);
            }
        };
    }

    /**
     * Stands for a NEW className(args) expression that cannot be visited. The args are kept, and
     * toString prefixes the base text with NEW.
     */
    public static <T> FunctionApplication<T> unsupportedCtorInvocation(final String className, Primary... args) {
        return unsupportedCtorInvocation(className, Arrays.asList(args));
    }

    public static <T> FunctionApplication<T> unsupportedCtorInvocation(final String className, List<Primary> args) {
        return new FunctionApplicationBase<T>(new UnsupportedFunctionSpec<T>(className), args) {
            @Override
            public Object accept(QueryNodeVisitor v) {
                throw unsupportedCtorInvocation(className);
            }

            @Override
            public Object accept(FunctionApplicationVisitor<T> v) {
                throw unsupportedCtorInvocation(className);
            }

            // Inside the anonymous class this private helper shadows the outer static overloads of
            // the same name. So the throws above build the exception rather than another node.
            private NotSupportedException unsupportedCtorInvocation(String className) {
                return new NotSupportedException("Constructor invocation is not supported. Class: " + className);
            }

            @Override
            public String toString() {
                return "NEW " + super.toString();
            }
        };
    }

    /**
     * Spec that holds only a name. returnType, paramTypes and isVarArgs each throw
     * NotSupportedException, so no caller can read types from it.
     */
    private static class UnsupportedFunctionSpec<T> implements FunctionSpec<T> {
        public final String name;

        public UnsupportedFunctionSpec(String name) {
            this.name = name;
        }

        @Override
        public Class<T> returnType() {
            throw exc();
        }

        @Override
        public List<Class<?>> paramTypes() {
            throw exc();
        }

        @Override
        public boolean isVarArgs() {
            throw exc();
        }

        /**
         * Equal by name alone, so two unsupported nodes for the same name have equal specs;
         * hashCode uses the name the same way.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;

            UnsupportedFunctionSpec<?> that = (UnsupportedFunctionSpec<?>) obj;

            if (!name.equals(that.name)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }

        private NotSupportedException exc() {
            return new NotSupportedException("Unsupported function: " + name);
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
