/*
 * Implements the query factory by wrapping each argument in the matching SubExpression,
 * Expression, Projection or OrderByExpression constructor from the datastore query model. The and,
 * or and not combinators delegate to the left expression's own methods. newQuery assembles the
 * pieces into a DatastoreQuery for one table. A single shared function factory serves functions().
 */
package com.bralevo.jpa.cobra;

import com.bralevo.jpa.util.DateUtil;
import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.query.DatastoreQuery;
import com.bralevo.odbms.query.Expression;
import com.bralevo.odbms.query.Field;
import com.bralevo.odbms.query.Operator;
import com.bralevo.odbms.query.OrderByExpression;
import com.bralevo.odbms.query.Parameter;
import com.bralevo.odbms.query.Projection;
import com.bralevo.odbms.query.SubExpression;
import com.bralevo.odbms.query.Variable;

import java.util.Map;
import java.util.TimeZone;

public class DatastoreQueryFactoryImpl implements DatastoreQueryFactory {

	/**
	 * One instance is shared by every factory, since the nested implementation keeps no fields.
	 */
	private static final DatastoreFunctionFactory FUNCTIONS = new DatastoreFunctionFactoryImpl();

	@Override
	public DatastoreQuery newQuery(String table, Expression where, OrderByExpression[] orderBys, Projection... projections) {
		DatastoreQuery query = new DatastoreQuery(table);
		// A null where or order-by leaves the query's own defaults untouched, so an unfiltered,
		// unordered query needs no placeholder; projections are set even when none are given.
		if (where != null) {
			query.setExpression(where);
		}
		if (orderBys != null) {
			query.setOrderByExpression(orderBys);
		}
		query.setProjection(projections);
		return query;
	}

	@Override
	public Expression newComparison(SubExpression left, Operator op, SubExpression right) {
		return new Expression(left, op, right);
	}

	@Override
	public SubExpression newLiteralSubExpression(Object obj) {
		return new SubExpression(obj);
	}

	@Override
	public SubExpression newFieldPathSubExpression(Field field) {
		return new SubExpression(field);
	}

	@Override
	public Expression newOr(Expression left, Expression right) {
		// Delegates to the left operand, so a null left throws NullPointerException.
		return left.or(right);
	}

	@Override
	public Expression newAnd(Expression left, Expression right) {
		return left.and(right);
	}

	@Override
	public Expression newNot(Expression expression) {
		return expression.negate();
	}

	@Override
	public Projection newProjection(SubExpression subExpression) {
		return new Projection(subExpression);
	}

	@Override
	public SubExpression newProjectionVariableSubExpression(Variable var, boolean distinct) {
		return new SubExpression(var, distinct);
	}

	@Override
	public SubExpression newVariablePathExpression(Field field, Variable var) {
		return new SubExpression(field, var);
	}

	@Override
	public SubExpression newInSubExpression(Variable var, SubExpression exp) {
		return new SubExpression(var, exp);
	}

	@Override
	public SubExpression newInFieldSubExpression(Variable var, Field field) {
		// Wraps the field in a path sub-expression first, so this is newInSubExpression with a
		// field path as the collection side.
		return newInSubExpression(var, newFieldPathSubExpression(field));
	}

	@Override
	public Expression newQuantificationExpression(SubExpression left, Operator.QuantificationOperator op, Expression right) {
		// The right-hand condition is wrapped as a sub-expression so it fits the three-part left,
		// operator, right form of Expression.
		return new Expression(left, op, new SubExpression(right));
	}

	@Override
	public OrderByExpression newOrderBy(SubExpression expr, boolean desc) {
		return new OrderByExpression(expr, desc);
	}

	@Override
	public SubExpression newParameterSubExpression(Parameter param) {
		return new SubExpression(param);
	}

	@Override
	public void setParameters(DatastoreQuery query, Map<String, Object> queryParameters) {
		query.setParameters(queryParameters);
	}

	@Override
	public DatastoreFunctionFactory functions() {
		return FUNCTIONS;
	}

	private static class DatastoreFunctionFactoryImpl implements DatastoreFunctionFactory {

		@Override
		public SubExpression concat(SubExpression exp, SubExpression... args) {
			// Folds the arguments left to right: concat(a, b, c) yields a.concat(b).concat(c);
			// with no arguments exp comes back unchanged.
			for (SubExpression tbc : args) {
				exp = exp.concat(tbc);
			}
			return exp;
		}

		@Override
		public SubExpression toUpperCase(SubExpression exp) {
			return exp.toUpperCase();
		}

		@Override
		public SubExpression toLowerCase(SubExpression exp) {
			return exp.toLowerCase();
		}

		@Override
		public SubExpression mod(SubExpression exp, SubExpression rhs) {
			return exp.modulo(rhs);
		}

		@Override
		public SubExpression abs(SubExpression exp) {
			return exp.abs();
		}

		@Override
		public SubExpression currentDate(TimeZone timeZone) {
			// The date is computed once, when the query is built, and is wrapped through the same
			// constructor that newLiteralSubExpression uses, so the query holds a fixed value.
			return new SubExpression(DateUtil.currentDate(timeZone));
		}

		@Override
		public SubExpression currentTime(TimeZone timeZone) {
			return new SubExpression(DateUtil.currentTime(timeZone));
		}

		@Override
		public SubExpression currentTimestamp(TimeZone timeZone) {
			return new SubExpression(DateUtil.currentTimestamp(timeZone));
		}
	}

	@Override
	public SubExpression newDatastoreObjectExpression(DatastoreObject[] obj) {
		return new SubExpression(obj);
	}

}
