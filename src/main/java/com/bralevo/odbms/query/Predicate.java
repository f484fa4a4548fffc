/*
 * Models one query condition as a left operand, an operator and a right operand, and defines the
 * fixed set of operators that conditions may use. Each of the three constructors checks its
 * arguments for one operator kind. Comparisons and quantifiers need both operands, while a unary
 * operator has only a right operand and leaves the left one null. A static block links every
 * operator to its negation once the constants exist, and toString delegates to print to render a
 * condition as text.
 */
package com.bralevo.odbms.query;

/**
 * Wrapper for a predicate.
 */
public final class Predicate {
    /**
     * Codes run from 0 to 21 in declaration order, each used by exactly one constant.
     */
    public static final ComparisonOperator EQUALS = new ComparisonOperator("==", 0);
    public static final ComparisonOperator NOT_EQUALS = new ComparisonOperator("!=", 1);
    public static final ComparisonOperator LESS_THAN = new ComparisonOperator("<", 2);
    public static final ComparisonOperator LESS_THAN_EQUALS = new ComparisonOperator("<=", 3);
    public static final ComparisonOperator GREATER_THAN = new ComparisonOperator(">", 4);
    public static final ComparisonOperator GREATER_THAN_OR_EQUALS = new ComparisonOperator(">=", 5);
    public static final ComparisonOperator MATCHES = new ComparisonOperator("MATCHES", 6);
    static final ComparisonOperator NOT_MATCHES = new ComparisonOperator("NOT MATCHES", 7);
    public static final ComparisonOperator ISA_EXACT = new ComparisonOperator("ISA", 8);
    static final ComparisonOperator NOT_ISA_EXACT = new ComparisonOperator("NOT ISA", 9);
    public static final ComparisonOperator INTERSECTS = new ComparisonOperator("INTERSECTS", 10);
    static final ComparisonOperator NOT_INTERSECTS = new ComparisonOperator("NOT INTERSECTS", 11);
    public static final ComparisonOperator SUPERSET_OF = new ComparisonOperator("SUPERSET OF", 12);
    static final ComparisonOperator NOT_SUPERSET_OF = new ComparisonOperator("NOT SUPERSET OF", 13);
    public static final ComparisonOperator SUBSET_OF = new ComparisonOperator("SUBSET OF", 14);
    static final ComparisonOperator NOT_SUBSET_OF = new ComparisonOperator("NOT SUBSET OF", 15);
    public static final ComparisonOperator EQUAL_SETS = new ComparisonOperator("EQUAL SETS", 16);
    static final ComparisonOperator NOT_EQUAL_SETS = new ComparisonOperator("NOT EQUAL SETS", 17);
    public static final UnaryOperator IS_EMPTY = new UnaryOperator("IS EMPTY", 18);
    static final UnaryOperator NOT_IS_EMPTY = new UnaryOperator("NOT IS EMPTY", 19);
    static final QuantificationOperator FOR_ALL = new QuantificationOperator("FOR ALL", 20);
    public static final QuantificationOperator EXISTS = new QuantificationOperator("EXISTS", 21);
    /**
     * Null only for predicates built with a unary operator; print checks it to decide whether to
     * emit the left operand and the surrounding parentheses.
     */
    private final SubExpression _lhs;
    private Operator _operator;
    private final SubExpression _rhs;

    public Predicate(SubExpression lhs, ComparisonOperator operator, SubExpression rhs) {
        if (lhs == null) {
            throw new IllegalArgumentException();
        }
        if (operator == null) {
            throw new IllegalArgumentException();
        }
        if (rhs == null) {
            throw new IllegalArgumentException();
        }
        _lhs = lhs;
        _operator = operator;
        _rhs = rhs;
    }

    /**
     * Leaves the left operand null, so lhs() returns null for this kind of predicate.
     */
    public Predicate(UnaryOperator operator, SubExpression rhs) {
        if (operator == null) {
            throw new IllegalArgumentException();
        }
        if (rhs == null) {
            throw new IllegalArgumentException();
        }
        _lhs = null;
        _operator = operator;
        _rhs = rhs;
    }

    public Predicate(SubExpression lhs, QuantificationOperator operator, SubExpression rhs) {
        if (lhs == null) {
            throw new IllegalArgumentException();
        }
        if (operator == null) {
            throw new IllegalArgumentException();
        }
        if (rhs == null) {
            throw new IllegalArgumentException();
        }
        // Beyond the null checks, a quantifier needs a collection iterator node on the left and an
        // expression node on the right. Any other node kind fails with IllegalArgumentException.
        if (!(lhs.getNode() instanceof CollectionIteratorNode)) {
            throw new IllegalArgumentException();
        }
        if (!(rhs.getNode() instanceof ExpressionNode)) {
            throw new IllegalArgumentException();
        }
        _lhs = lhs;
        _operator = operator;
        _rhs = rhs;
    }

    public String toString() {
        return print(new StringBuffer()).toString();
    }

    SubExpression lhs() {
        return _lhs;
    }

    SubExpression rhs() {
        assert _rhs != null;
        return _rhs;
    }

    Operator operator() {
        assert _operator != null;
        return _operator;
    }

    /**
     * Appends into the given buffer and returns that same buffer, so toString and other callers
     * can build on it. Binary and quantified predicates print as "(lhs op rhs)", while unary ones
     * print as "op rhs" without parentheses. The operator text is whatever its toString yields.
     */
    StringBuffer print(StringBuffer sb) {
        if (_lhs != null) {
            sb.append('(');
            _lhs.print(sb);
            sb.append(' ');
        }
        sb.append(_operator);
        assert _rhs != null;
        sb.append(' ');
        _rhs.print(sb);
        if (_lhs != null) {
            sb.append(')');
        }
        return sb;
    }

    public static final class QuantificationOperator extends Operator {

        QuantificationOperator(String operator, int code) {
            super(QUANTIFICATION_OPERATOR, operator, code, 2);
        }
    }

    public static final class UnaryOperator extends Operator {

        /**
         * Unlike the other two operator kinds, this constructor is public. It passes 1 as the last
         * argument where the comparison and quantification kinds pass 2.
         */
        public UnaryOperator(String operator, int code) {
            super(LOGICAL_UNARY_OPERATOR, operator, code, 1);
        }
    }

    public static final class ComparisonOperator extends Operator {

        ComparisonOperator(String operator, int code) {
            super(COMPARISON_OPERATOR, operator, code, 2);
        }
    }

    static {
        // Each line links a pair of operators. The inner call gives the negated operator its
        // inverse, and its result becomes the inverse of the positive one. The pairing is not
        // always a plain NOT: LESS_THAN pairs with GREATER_THAN_OR_EQUALS, since not (a < b) is a
        // >= b, and FOR_ALL pairs with EXISTS. The block sits after every constant, so all of them
        // exist when it runs.
        EQUALS.setInverse(NOT_EQUALS.setInverse(EQUALS));
        LESS_THAN.setInverse(GREATER_THAN_OR_EQUALS.setInverse(LESS_THAN));
        GREATER_THAN.setInverse(LESS_THAN_EQUALS.setInverse(GREATER_THAN));
        MATCHES.setInverse(NOT_MATCHES.setInverse(MATCHES));
        ISA_EXACT.setInverse(NOT_ISA_EXACT.setInverse(ISA_EXACT));
        INTERSECTS.setInverse(NOT_INTERSECTS.setInverse(INTERSECTS));
        SUPERSET_OF.setInverse(NOT_SUPERSET_OF.setInverse(SUPERSET_OF));
        SUBSET_OF.setInverse(NOT_SUBSET_OF.setInverse(SUBSET_OF));
        EQUAL_SETS.setInverse(NOT_EQUAL_SETS.setInverse(EQUAL_SETS));
        IS_EMPTY.setInverse(NOT_IS_EMPTY.setInverse(IS_EMPTY));
        FOR_ALL.setInverse(EXISTS.setInverse(FOR_ALL));
    }
}
