/*
 * Declares the building steps that turn parsed query parts into datastore query objects.
 * Sub-expressions (literals, field paths, parameters, variables, object arrays) are combined into
 * comparison and quantification expressions and joined with and, or and not. newQuery then
 * assembles them with ordering and projections. Parameter values are attached later through
 * setParameters, and function sub-expressions come from functions().
 */
package com.bralevo.jpa.cobra;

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

public interface DatastoreQueryFactory {

	DatastoreQuery newQuery(String table, Expression where, OrderByExpression[] orderBys, Projection... projections);

	SubExpression newParameterSubExpression(Parameter param);

	OrderByExpression newOrderBy(SubExpression expr, boolean desc);

	Projection newProjection(SubExpression subExpression);

	Expression newNot(Expression expression);

	Expression newOr(Expression left, Expression right);

	Expression newAnd(Expression left, Expression right);

	Expression newComparison(SubExpression left, Operator operator, SubExpression right);

	SubExpression newLiteralSubExpression(Object obj);

	SubExpression newFieldPathSubExpression(Field field);

	SubExpression newVariablePathExpression(Field field, Variable var);

	SubExpression newProjectionVariableSubExpression(Variable var, boolean distinct);

	SubExpression newDatastoreObjectExpression(DatastoreObject obj[]);

	Expression newQuantificationExpression(SubExpression left, Operator.QuantificationOperator operator, Expression right);

	SubExpression newInSubExpression(Variable var, SubExpression sExpr);

	SubExpression newInFieldSubExpression(Variable var, Field field);

	/**
	 * Binds values by name to a query built earlier by newQuery.
	 */
	void setParameters(DatastoreQuery query, Map<String, Object> queryParameters);

	DatastoreFunctionFactory functions();

}
