/*
 * Translates JPA Criteria API calls into the query AST of com.bralevo.query.ast.
 * createQuery(Class) starts a BralevoCriteriaQuery. The comparison and like methods send both
 * operands through toComparisonOperand, which turns String literals, BralevoPath chains and ready
 * ComparisonOperand nodes into operands, and they wrap the resulting QueryNodeFactory.cmp node in
 * a BralevoPredicate. The varargs and/or methods fold already built BralevoPredicates into nested
 * binary conditions, and not hands negation to the predicate itself. The builder keeps no state of
 * its own, so the predicates it returns depend only on their arguments and can be built and
 * combined before being passed to a query's where.
 */
package com.bralevo.jpa.criteria;

import com.bralevo.jpa.core.NotImplementedException;
import com.bralevo.query.ast.ComparisonOperand;
import com.bralevo.query.ast.ComparisonOperator;
import com.bralevo.query.ast.Condition;
import com.bralevo.query.ast.QueryNodeFactory;
import com.bralevo.query.ast.StaticCondition;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import javax.persistence.Tuple;
import javax.persistence.criteria.CompoundSelection;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Order;
import javax.persistence.criteria.ParameterExpression;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Selection;
import javax.persistence.criteria.Subquery;

/**
 * Holds no fields, so each built method forms its result from its arguments alone. Each Predicate
 * it returns is a BralevoPredicate wrapping a Condition node, which is the type that and, or and
 * BralevoCriteriaQuery.where later cast to.
 */
public class BralevoCriteriaBuilder implements CriteriaBuilder {

    @Override
    public CriteriaQuery<Object> createQuery() {
        throw new NotImplementedException();
    }

    @Override
    public <T> CriteriaQuery<T> createQuery(Class<T> resultClass) {
        // Each call returns a fresh query that holds only the result class, and nothing is cached
        // here, so predicates built by this builder can be attached to any such query through
        // where.
        return new BralevoCriteriaQuery<T>(resultClass);
    }

    @Override
    public CriteriaQuery<Tuple> createTupleQuery() {
        throw new NotImplementedException();
    }

    @Override
    public <Y> CompoundSelection<Y> construct(Class<Y> resultClass, Selection<?>... selections) {
        throw new NotImplementedException();
    }

    @Override
    public CompoundSelection<Tuple> tuple(Selection<?>... selections) {
        throw new NotImplementedException();
    }

    @Override
    public CompoundSelection<Object[]> array(Selection<?>... selections) {
        throw new NotImplementedException();
    }

    @Override
    public Order asc(Expression<?> x) {
        throw new NotImplementedException();
    }

    @Override
    public Order desc(Expression<?> x) {
        throw new NotImplementedException();
    }

    @Override
    public <N extends Number> Expression<Double> avg(Expression<N> x) {
        throw new NotImplementedException();
    }

    @Override
    public <N extends Number> Expression<N> sum(Expression<N> x) {
        throw new NotImplementedException();
    }

    @Override
    public Expression<Long> sumAsLong(Expression<Integer> x) {
        throw new NotImplementedException();
    }

    @Override
    public Expression<Double> sumAsDouble(Expression<Float> x) {
        throw new NotImplementedException();
    }

    @Override
    public <N extends Number> Expression<N> max(Expression<N> x) {
        throw new NotImplementedException();
    }

    @Override
    public <N extends Number> Expression<N> min(Expression<N> x) {
        throw new NotImplementedException();
    }

    @Override
    public <X extends Comparable<? super X>> Expression<X> greatest(Expression<X> x) {
        throw new NotImplementedException();
    }

    @Override
    public <X extends Comparable<? super X>> Expression<X> least(Expression<X> x) {
        throw new NotImplementedException();
    }

    @Override
    public Expression<Long> count(Expression<?> x) {
        throw new NotImplementedException();
    }

    @Override
    public Expression<Long> countDistinct(Expression<?> x) {
        throw new NotImplementedException();
    }

    @Override
    public Predicate exists(Subquery<?> subquery) {
        throw new NotImplementedException();
    }

    @Override
    public <Y> Expression<Y> all(Subquery<Y> subquery) {
        throw new NotImplementedException();
    }

    @Override
    public <Y> Expression<Y> some(Subquery<Y> subquery) {
        throw new NotImplementedException();
    }

    @Override
    public <Y> Expression<Y> any(Subquery<Y> subquery) {
        throw new NotImplementedException();
    }

    @Override
    public Predicate and(Expression<Boolean> x, Expression<Boolean> y) {
        throw new NotImplementedException();
    }

    /**
     * Folds the predicates left to right into a chain of binary ANDs. For predicates a, b, c the
     * result is and(and(a, b), c). Every argument must be a BralevoPredicate, otherwise the cast
     * throws ClassCastException.
     */
    @Override
    public Predicate and(Predicate... restrictions) {
        // An empty argument list gives the constant TRUE condition, the neutral element of AND, so
        // and() with nothing restricts nothing and ANDing its result with another condition leaves
        // that condition's meaning unchanged.
        if (restrictions.length == 0) {
            return new BralevoPredicate(StaticCondition.TRUE);
        }
        // The first predicate seeds the accumulator. With a single argument the loop body never
        // runs, and the result is a new BralevoPredicate around that same condition rather than
        // the argument object itself.
        Condition cond = ((BralevoPredicate)restrictions[0]).getCond();
        for (int idx = 1; idx < restrictions.length; idx++) {
            // Each step puts the accumulated condition in the left child, so the tree's depth
            // grows by one per extra predicate; for four predicates a, b, c, d the result is
            // and(and(and(a, b), c), d).
            cond = QueryNodeFactory.and(cond, ((BralevoPredicate)restrictions[idx]).getCond());
        }
        return new BralevoPredicate(cond);
    }

    @Override
    public Predicate or(Expression<Boolean> x, Expression<Boolean> y) {
        throw new NotImplementedException();
    }

    /**
     * Folds the predicates left to right into a chain of binary ORs, for example or(or(a, b), c)
     * for three arguments. Every argument must be a BralevoPredicate.
     */
    @Override
    public Predicate or(Predicate... restrictions) {
        // Zero predicates give the constant FALSE condition, the neutral element of OR, so ORing
        // its result with another condition leaves that condition's meaning unchanged; this is the
        // opposite constant from the empty and().
        if (restrictions.length == 0) {
            return new BralevoPredicate(StaticCondition.FALSE);
        }
        // Seeded the same way as and(): the first predicate's condition starts the chain, and the
        // cast requires every element to be a BralevoPredicate.
        Condition cond = ((BralevoPredicate)restrictions[0]).getCond();
        for (int idx = 1; idx < restrictions.length; idx++) {
            // Builds a left-deep OR tree, one level per extra predicate; for a, b, c, d the final
            // condition is or(or(or(a, b), c), d).
            cond = QueryNodeFactory.or(cond, ((BralevoPredicate)restrictions[idx]).getCond());
        }
        return new BralevoPredicate(cond);
    }

    @Override
    public Predicate not(Expression<Boolean> restriction) {
        // No node is built here. The argument must actually be a Predicate, or the cast throws
        // ClassCastException, and the negation is whatever that predicate's own not() returns.
        return ((Predicate)restriction).not();
    }

    @Override
    public Predicate conjunction() {
        throw new NotImplementedException();
    }

    @Override
    public Predicate disjunction() {
        throw new NotImplementedException();
    }

    @Override
    public Predicate isTrue(Expression<Boolean> x) {
        throw new NotImplementedException();
    }

    @Override
    public Predicate isFalse(Expression<Boolean> x) {
        throw new NotImplementedException();
    }

    @Override
    public Predicate isNull(Expression<?> x) {
        throw new NotImplementedException();
    }

    @Override
    public Predicate isNotNull(Expression<?> x) {
        throw new NotImplementedException();
    }

    @Override
    public Predicate equal(Expression<?> x, Expression<?> y) {
        throw new NotImplementedException();
    }

    @Override
    public Predicate equal(Expression<?> x, Object y) {
        // The right side goes through toComparisonOperand as it is, so y must be a String, a
        // BralevoPath or a ComparisonOperand; a number, a date or a null y ends in
        // IllegalArgumentException. For equal(path, "Bob") the result wraps cmp(fieldPath, EQUALS,
        // lit("Bob")).
        return toComparisonPredicate(x, ComparisonOperator.EQUALS, y);
    }

    /**
     * Both sides are typed Object so that overloads passing an Expression and overloads passing a
     * raw value can share it; all type checking happens in toComparisonOperand.
     */
    private Predicate toComparisonPredicate(Object x, ComparisonOperator op, Object y) {
        // The left side is converted first, so an unsupported x raises IllegalArgumentException
        // before y is looked at. The operands keep their argument order, so the node reads as x op
        // y.
        ComparisonOperand left = toComparisonOperand(x);
        ComparisonOperand right = toComparisonOperand(y);
        // The comparison node becomes the whole condition of a new BralevoPredicate, ready for
        // and, or, not or a query's where.
        return new BralevoPredicate(QueryNodeFactory.cmp(left, op, right));
    }

    /**
     * Accepts exactly three kinds of input: an existing ComparisonOperand, a String literal or a
     * BralevoPath. Anything else, including null, falls through to the IllegalArgumentException at
     * the end.
     */
    private ComparisonOperand toComparisonOperand(Object obj) {
        if (obj instanceof ComparisonOperand) {
            // Operands that were already built pass through unchanged, which lets a caller convert
            // a value itself and hand in the finished node.
            return (ComparisonOperand)obj;
        } else if (obj instanceof String) {
            // Every String becomes a literal value, even one that looks like a field name; field
            // references are produced only from BralevoPath arguments.
            return QueryNodeFactory.lit((String)obj);
        } else if (obj instanceof BralevoPath) {
            BralevoPath path = (BralevoPath)obj;
            // walk up to the root path, collecting field names in root-to-leaf order
            LinkedList<String> paths = new LinkedList<String>();
            // The loop stops at the first path without a parent, the root, whose name is not added
            // to the list but is passed separately below. For a leaf city whose parent is address,
            // whose parent is the root, the list ends as [address, city].
            while (path.getParentPath() != null) {
                paths.addFirst(path.getFieldName());
                // Each parent is assumed to be a BralevoPath as well; a parent of any other Path
                // type would fail this cast.
                path = (BralevoPath)path.getParentPath();
            }
            // The root's name becomes the first argument and the collected names the rest, so the
            // example above yields fieldPath(rootName, "address", "city"). A root path with no
            // parent gives an empty array.
            return QueryNodeFactory.fieldPath(path.getFieldName(),
                    paths.toArray(new String[paths.size()]));
        }
        // The message is the argument's toString, or "null" for a null argument, so the rejected
        // value shows up in the exception text.
        throw new IllegalArgumentException(""+obj);
    }

    @Override
    public Predicate notEqual(Expression<?> x, Expression<?> y) {
        // This overload takes an Expression on the right, so it only works when that expression is
        // a BralevoPath or a ComparisonOperand. The matching equal(Expression, Expression)
        // overload is not implemented.
        return toComparisonPredicate(x, ComparisonOperator.NOT_EQUALS, y);
    }

    @Override
    public Predicate notEqual(Expression<?> x, Object y) {
        // Follows the same operand rules as equal(Expression, Object): notEqual(path, "x") builds
        // a NOT_EQUALS node, while notEqual(path, 3) throws IllegalArgumentException because an
        // Integer is none of the accepted kinds.
        return toComparisonPredicate(x, ComparisonOperator.NOT_EQUALS, y);
    }

    @Override
    public <Y extends Comparable<? super Y>> Predicate greaterThan(Expression<? extends Y> x, Expression<? extends Y> y) {
        throw new NotImplementedException();
    }

    @Override
    public <Y extends Comparable<? super Y>> Predicate greaterThan(Expression<? extends Y> x, Y y) {
        // x is the left operand, so greaterThan(name, "M") builds cmp(name, GREATER, lit("M")),
        // meaning the field value is greater than the literal. Although y is typed Y, it is
        // converted like any other right operand, and only a String, BralevoPath or
        // ComparisonOperand gets through toComparisonOperand.
        return toComparisonPredicate(x, ComparisonOperator.GREATER, y);
    }

    @Override
    public <Y extends Comparable<? super Y>> Predicate greaterThanOrEqualTo(Expression<? extends Y> x, Expression<? extends Y> y) {
        throw new NotImplementedException();
    }

    @Override
    public <Y extends Comparable<? super Y>> Predicate greaterThanOrEqualTo(Expression<? extends Y> x, Y y) {
        // Uses GREATER_EQUALS with the same argument order: x on the left and y on the right.
        return toComparisonPredicate(x, ComparisonOperator.GREATER_EQUALS, y);
    }

    @Override
    public <Y extends Comparable<? super Y>> Predicate lessThan(Expression<? extends Y> x, Expression<? extends Y> y) {
        throw new NotImplementedException();
    }

    @Override
    public <Y extends Comparable<? super Y>> Predicate lessThan(Expression<? extends Y> x, Y y) {
        // SMALLER is this AST's less-than operator, so lessThan(name, "M") gives cmp(name,
        // SMALLER, lit("M")).
        return toComparisonPredicate(x, ComparisonOperator.SMALLER, y);
    }

    @Override
    public <Y extends Comparable<? super Y>> Predicate lessThanOrEqualTo(Expression<? extends Y> x, Expression<? extends Y> y) {
        throw new NotImplementedException();
    }

    @Override
    public <Y extends Comparable<? super Y>> Predicate lessThanOrEqualTo(Expression<? extends Y> x, Y y) {
        // Uses SMALLER_EQUALS and is built the same way as lessThan, with x on the left.
        return toComparisonPredicate(x, ComparisonOperator.SMALLER_EQUALS, y);
    }

    @Override
    public <Y extends Comparable<? super Y>> Predicate between(Expression<? extends Y> v, Expression<? extends Y> x, Expression<? extends Y> y) {
        throw new NotImplementedException();
    }

    @Override
    public <Y extends Comparable<? super Y>> Predicate between(Expression<? extends Y> v, Y x, Y y) {
        throw new NotImplementedException();
    }

    @Override
    public Predicate gt(Expression<? extends Number> x, Expression<? extends Number> y) {
        throw new NotImplementedException();
    }

    @Override
    public Predicate gt(Expression<? extends Number> x, Number y) {
        throw new NotImplementedException();
    }

    @Override
    public Predicate ge(Expression<? extends Number> x, Expression<? extends Number> y) {
        throw new NotImplementedException();
    }

    @Override
    public Predicate ge(Expression<? extends Number> x, Number y) {
        throw new NotImplementedException();
    }

    @Override
    public Predicate lt(Expression<? extends Number> x, Expression<? extends Number> y) {
        throw new NotImplementedException();
    }

    @Override
    public Predicate lt(Expression<? extends Number> x, Number y) {
        throw new NotImplementedException();
    }

    @Override
    public Predicate le(Expression<? extends Number> x, Expression<? extends Number> y) {
        throw new NotImplementedException();
    }

    @Override
    public Predicate le(Expression<? extends Number> x, Number y) {
        throw new NotImplementedException();
    }

    @Override
    public <N extends Number> Expression<N> neg(Expression<N> x) {
        throw new NotImplementedException();
    }

    @Override
    public <N extends Number> Expression<N> abs(Expression<N> x) {
        throw new NotImplementedException();
    }

    @Override
    public <N extends Number> Expression<N> sum(Expression<? extends N> x, Expression<? extends N> y) {
        throw new NotImplementedException();
    }

    @Override
    public <N extends Number> Expression<N> sum(Expression<? extends N> x, N y) {
        throw new NotImplementedException();
    }

    @Override
    public <N extends Number> Expression<N> sum(N x, Expression<? extends N> y) {
        throw new NotImplementedException();
    }

    @Override
    public <N extends Number> Expression<N> prod(Expression<? extends N> x, Expression<? extends N> y) {
        throw new NotImplementedException();
    }

    @Override
    public <N extends Number> Expression<N> prod(Expression<? extends N> x, N y) {
        throw new NotImplementedException();
    }

    @Override
    public <N extends Number> Expression<N> prod(N x, Expression<? extends N> y) {
        throw new NotImplementedException();
    }

    @Override
    public <N extends Number> Expression<N> diff(Expression<? extends N> x, Expression<? extends N> y) {
        throw new NotImplementedException();
    }

    @Override
    public <N extends Number> Expression<N> diff(Expression<? extends N> x, N y) {
        throw new NotImplementedException();
    }

    @Override
    public <N extends Number> Expression<N> diff(N x, Expression<? extends N> y) {
        throw new NotImplementedException();
    }

    @Override
    public Expression<Number> quot(Expression<? extends Number> x, Expression<? extends Number> y) {
        throw new NotImplementedException();
    }

    @Override
    public Expression<Number> quot(Expression<? extends Number> x, Number y) {
        throw new NotImplementedException();
    }

    @Override
    public Expression<Number> quot(Number x, Expression<? extends Number> y) {
        throw new NotImplementedException();
    }

    @Override
    public Expression<Integer> mod(Expression<Integer> x, Expression<Integer> y) {
        throw new NotImplementedException();
    }

    @Override
    public Expression<Integer> mod(Expression<Integer> x, Integer y) {
        throw new NotImplementedException();
    }

    @Override
    public Expression<Integer> mod(Integer x, Expression<Integer> y) {
        throw new NotImplementedException();
    }

    @Override
    public Expression<Double> sqrt(Expression<? extends Number> x) {
        throw new NotImplementedException();
    }

    @Override
    public Expression<Long> toLong(Expression<? extends Number> number) {
        throw new NotImplementedException();
    }

    @Override
    public Expression<Integer> toInteger(Expression<? extends Number> number) {
        throw new NotImplementedException();
    }

    @Override
    public Expression<Float> toFloat(Expression<? extends Number> number) {
        throw new NotImplementedException();
    }

    @Override
    public Expression<Double> toDouble(Expression<? extends Number> number) {
        throw new NotImplementedException();
    }

    @Override
    public Expression<BigDecimal> toBigDecimal(Expression<? extends Number> number) {
        throw new NotImplementedException();
    }

    @Override
    public Expression<BigInteger> toBigInteger(Expression<? extends Number> number) {
        throw new NotImplementedException();
    }

    @Override
    public Expression<String> toString(Expression<Character> character) {
        throw new NotImplementedException();
    }

    @Override
    public <T> Expression<T> literal(T value) {
        throw new NotImplementedException();
    }

    @Override
    public <T> Expression<T> nullLiteral(Class<T> resultClass) {
        throw new NotImplementedException();
    }

    @Override
    public <T> ParameterExpression<T> parameter(Class<T> paramClass) {
        throw new NotImplementedException();
    }

    @Override
    public <T> ParameterExpression<T> parameter(Class<T> paramClass, String name) {
        throw new NotImplementedException();
    }

    @Override
    public <C extends Collection<?>> Predicate isEmpty(Expression<C> collection) {
        throw new NotImplementedException();
    }

    @Override
    public <C extends Collection<?>> Predicate isNotEmpty(Expression<C> collection) {
        throw new NotImplementedException();
    }

    @Override
    public <C extends Collection<?>> Expression<Integer> size(Expression<C> collection) {
        throw new NotImplementedException();
    }

    @Override
    public <C extends Collection<?>> Expression<Integer> size(C collection) {
        throw new NotImplementedException();
    }

    @Override
    public <E, C extends Collection<E>> Predicate isMember(Expression<E> elem, Expression<C> collection) {
        throw new NotImplementedException();
    }

    @Override
    public <E, C extends Collection<E>> Predicate isMember(E elem, Expression<C> collection) {
        throw new NotImplementedException();
    }

    @Override
    public <E, C extends Collection<E>> Predicate isNotMember(Expression<E> elem, Expression<C> collection) {
        throw new NotImplementedException();
    }

    @Override
    public <E, C extends Collection<E>> Predicate isNotMember(E elem, Expression<C> collection) {
        throw new NotImplementedException();
    }

    @Override
    public <V, M extends Map<?, V>> Expression<Collection<V>> values(M map) {
        throw new NotImplementedException();
    }

    @Override
    public <K, M extends Map<K, ?>> Expression<Set<K>> keys(M map) {
        throw new NotImplementedException();
    }

    @Override
    public Predicate like(Expression<String> x, Expression<String> pattern) {
        throw new NotImplementedException();
    }

    @Override
    public Predicate like(Expression<String> x, String pattern) {
        // The pattern String goes to QueryNodeFactory.like rather than to lit, and
        // toComparisonOperand then converts that result under its usual rules. x is converted as
        // in the other comparisons, and the operator is LIKE.
        return toComparisonPredicate(x, ComparisonOperator.LIKE, QueryNodeFactory.like(pattern));
    }

    @Override
    public Predicate like(Expression<String> x, Expression<String> pattern, Expression<Character> escapeChar) {
        throw new NotImplementedException();
    }

    @Override
    public Predicate like(Expression<String> x, Expression<String> pattern, char escapeChar) {
        throw new NotImplementedException();
    }

    @Override
    public Predicate like(Expression<String> x, String pattern, Expression<Character> escapeChar) {
        throw new NotImplementedException();
    }

    @Override
    public Predicate like(Expression<String> x, String pattern, char escapeChar) {
        throw new NotImplementedException();
    }

    @Override
    public Predicate notLike(Expression<String> x, Expression<String> pattern) {
        throw new NotImplementedException();
    }

    @Override
    public Predicate notLike(Expression<String> x, String pattern) {
        throw new NotImplementedException();
    }

    @Override
    public Predicate notLike(Expression<String> x, Expression<String> pattern, Expression<Character> escapeChar) {
        throw new NotImplementedException();
    }

    @Override
    public Predicate notLike(Expression<String> x, Expression<String> pattern, char escapeChar) {
        throw new NotImplementedException();
    }

    @Override
    public Predicate notLike(Expression<String> x, String pattern, Expression<Character> escapeChar) {
        throw new NotImplementedException();
    }

    @Override
    public Predicate notLike(Expression<String> x, String pattern, char escapeChar) {
        throw new NotImplementedException();
    }

    @Override
    public Expression<String> concat(Expression<String> x, Expression<String> y) {
        throw new NotImplementedException();
    }

    @Override
    public Expression<String> concat(Expression<String> x, String y) {
        throw new NotImplementedException();
    }

    @Override
    public Expression<String> concat(String x, Expression<String> y) {
        throw new NotImplementedException();
    }

    @Override
    public Expression<String> substring(Expression<String> x, Expression<Integer> from) {
        throw new NotImplementedException();
    }

    @Override
    public Expression<String> substring(Expression<String> x, int from) {
        throw new NotImplementedException();
    }

    @Override
    public Expression<String> substring(Expression<String> x, Expression<Integer> from, Expression<Integer> len) {
        throw new NotImplementedException();
    }

    @Override
    public Expression<String> substring(Expression<String> x, int from, int len) {
        throw new NotImplementedException();
    }

    @Override
    public Expression<String> trim(Expression<String> x) {
        throw new NotImplementedException();
    }

    @Override
    public Expression<String> trim(Trimspec ts, Expression<String> x) {
        throw new NotImplementedException();
    }

    @Override
    public Expression<String> trim(Expression<Character> t, Expression<String> x) {
        throw new NotImplementedException();
    }

    @Override
    public Expression<String> trim(Trimspec ts, Expression<Character> t, Expression<String> x) {
        throw new NotImplementedException();
    }

    @Override
    public Expression<String> trim(char t, Expression<String> x) {
        throw new NotImplementedException();
    }

    @Override
    public Expression<String> trim(Trimspec ts, char t, Expression<String> x) {
        throw new NotImplementedException();
    }

    @Override
    public Expression<String> lower(Expression<String> x) {
        throw new NotImplementedException();
    }

    @Override
    public Expression<String> upper(Expression<String> x) {
        throw new NotImplementedException();
    }

    @Override
    public Expression<Integer> length(Expression<String> x) {
        throw new NotImplementedException();
    }

    @Override
    public Expression<Integer> locate(Expression<String> x, Expression<String> pattern) {
        throw new NotImplementedException();
    }

    @Override
    public Expression<Integer> locate(Expression<String> x, String pattern) {
        throw new NotImplementedException();
    }

    @Override
    public Expression<Integer> locate(Expression<String> x, Expression<String> pattern, Expression<Integer> from) {
        throw new NotImplementedException();
    }

    @Override
    public Expression<Integer> locate(Expression<String> x, String pattern, int from) {
        throw new NotImplementedException();
    }

    @Override
    public Expression<Date> currentDate() {
        throw new NotImplementedException();
    }

    @Override
    public Expression<Timestamp> currentTimestamp() {
        throw new NotImplementedException();
    }

    @Override
    public Expression<Time> currentTime() {
        throw new NotImplementedException();
    }

    @Override
    public <T> In<T> in(Expression<? extends T> expression) {
        throw new NotImplementedException();
    }

    @Override
    public <Y> Expression<Y> coalesce(Expression<? extends Y> x, Expression<? extends Y> y) {
        throw new NotImplementedException();
    }

    @Override
    public <Y> Expression<Y> coalesce(Expression<? extends Y> x, Y y) {
        throw new NotImplementedException();
    }

    @Override
    public <Y> Expression<Y> nullif(Expression<Y> x, Expression<?> y) {
        throw new NotImplementedException();
    }

    @Override
    public <Y> Expression<Y> nullif(Expression<Y> x, Y y) {
        throw new NotImplementedException();
    }

    @Override
    public <T> Coalesce<T> coalesce() {
        throw new NotImplementedException();
    }

    @Override
    public <C, R> SimpleCase<C, R> selectCase(Expression<? extends C> expression) {
        throw new NotImplementedException();
    }

    @Override
    public <R> Case<R> selectCase() {
        throw new NotImplementedException();
    }

    @Override
    public <T> Expression<T> function(String name, Class<T> type, Expression<?>... args) {
        throw new NotImplementedException();
    }

}
