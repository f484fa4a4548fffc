/*
 * Operator defines the query operators as shared singleton constants, each with a display string,
 * a kind, a wire type code from Constants and a cardinality. The static block runs after all the
 * constants exist and links each operator to its logical negation in both directions.
 * OperatorNode.invert reads these links to swap an operator for its negation. Comparison and
 * quantification operators take two operands; the unary ones take one.
 */
package com.bralevo.odbms.query;

import com.bralevo.odbms.net.Constants;

/**
 * Defines the logical operators of a query language. 
 */
public abstract class Operator {

	/**
	 * These are the kind values returned by getType; the subclasses below pass one of them to the
	 * constructor.
	 */
	public static final int LOGICAL_OPERATOR = 1;
	public static final int LOGICAL_UNARY_OPERATOR = 2;
	public static final int COMPARISON_OPERATOR = 3;
	public static final int QUANTIFICATION_OPERATOR = 4;
	public static final int UNARY_OPERATOR = 5;
	public static final int BINARY_OPERATOR = 6;

	private final String _operator;
	private final int _type;
	private final int _queryTypecode;
	private final int _cardinality;
	/**
	 * The only field that is not final, because the pairs refer to each other and can only be
	 * linked once both objects exist.
	 */
	private Operator _inverse;

	/**
	 * The cardinality is the operand count. The subclasses pass 2 for comparison and
	 * quantification and 1 for unary.
	 */
	public Operator(
		final int type,
		final String operator,
		final int queryTypecode,
		final int cardinality) {
		super();
		_type = type;
		_operator = operator;
		_queryTypecode = queryTypecode;
		_cardinality = cardinality;
	}

	public int getType() {
		return _type;
	}

	/**
	 * Returns null until the static block has linked this operator.
	 */
	public final Operator getInverse() {
		return _inverse;
	}

	/**
	 * Returns this so that calls can nest. The inner call links one side of a pair and hands back
	 * that operator, which becomes the argument of the outer call.
	 */
	public final Operator setInverse(final Operator inverse) {
		_inverse = inverse;
		return this;
	}

	public final int getQueryTypeCode() {
		return _queryTypecode;
	}

	public final int getCardinality() {
		return _cardinality;
	}

	public String toString() {
		return _operator;
	}

	/**
	 * The NOT_ forms without public access are reached mainly through getInverse on their public
	 * partners.
	 */
	public static final ComparisonOperator EQUALS =
		new ComparisonOperator("==", Constants.QUERY_COMPARISON_OPERATOR_EQUALS);
	public static final ComparisonOperator NOT_EQUALS =
		new ComparisonOperator("!=", Constants.QUERY_COMPARISON_OPERATOR_NOT_EQUALS);
	public static final ComparisonOperator LESS_THAN =
		new ComparisonOperator("<", Constants.QUERY_COMPARISON_OPERATOR_LESS_THAN);
	public static final ComparisonOperator LESS_THAN_EQUALS =
		new ComparisonOperator("<=", Constants.QUERY_COMPARISON_OPERATOR_LESS_THAN_OR_EQUALS);
	public static final ComparisonOperator GREATER_THAN =
		new ComparisonOperator(">", Constants.QUERY_COMPARISON_OPERATOR_GREATER_THAN);
	public static final ComparisonOperator GREATER_THAN_OR_EQUALS =
		new ComparisonOperator(">=", Constants.QUERY_COMPARISON_OPERATOR_GREATER_THAN_OR_EQUALS);
	public static final ComparisonOperator MATCHES =
		new ComparisonOperator("MATCHES", Constants.QUERY_OPERATOR_MATCHES);
	static final ComparisonOperator NOT_MATCHES =
		new ComparisonOperator("NOT MATCHES", Constants.QUERY_OPERATOR_NOT_MATCHES);
	public static final ComparisonOperator ISA_EXACT =
		new ComparisonOperator("ISA", Constants.QUERY_OPERATOR_ISA);
	static final ComparisonOperator NOT_ISA_EXACT =
		new ComparisonOperator("NOT ISA", Constants.QUERY_OPERATOR_NOT_ISA);
	public static final ComparisonOperator INSTANCEOF =
		new ComparisonOperator("INSTANCEOF", Constants.QUERY_OPERATOR_INSTANCEOF);
	static final ComparisonOperator NOT_INSTANCEOF =
		new ComparisonOperator("NOT INSTANCEOF", Constants.QUERY_OPERATOR_NOT_INSTANCEOF);
	public static final ComparisonOperator INTERSECTS =
		new ComparisonOperator("INTERSECTS", Constants.QUERY_OPERATOR_INTERSECTS);
	static final ComparisonOperator NOT_INTERSECTS =
		new ComparisonOperator("NOT INTERSECTS", Constants.QUERY_OPERATOR_NOT_INTERSECTS);
	public static final ComparisonOperator SUPERSET_OF =
		new ComparisonOperator("SUPERSET OF", Constants.QUERY_OPERATOR_SUPERSET_OF);
	static final ComparisonOperator NOT_SUPERSET_OF =
		new ComparisonOperator("NOT SUPERSET OF", Constants.QUERY_OPERATOR_NOT_SUPERSET_OF);
	public static final ComparisonOperator SUBSET_OF =
		new ComparisonOperator("SUBSET OF", Constants.QUERY_OPERATOR_SUBSET_OF);
	static final ComparisonOperator NOT_SUBSET_OF =
		new ComparisonOperator("NOT SUBSET OF", Constants.QUERY_OPERATOR_NOT_SUBSET_OF);
	public static final ComparisonOperator EQUAL_SETS =
		new ComparisonOperator("EQUAL SETS", Constants.QUERY_OPERATOR_EQUAL_SETS);
	static final ComparisonOperator NOT_EQUAL_SETS =
		new ComparisonOperator("NOT EQUAL SETS", Constants.QUERY_OPERATOR_NOT_EQUAL_SETS);

	/**
	 * UnaryOperator reports LOGICAL_UNARY_OPERATOR as its kind, not UNARY_OPERATOR.
	 */
	public static final UnaryOperator IS_EMPTY =
		new UnaryOperator("IS EMPTY", Constants.QUERY_OPERATOR_IS_EMPTY);
	static final UnaryOperator NOT_IS_EMPTY =
		new UnaryOperator("NOT IS EMPTY", Constants.QUERY_OPERATOR_NOT_IS_EMPTY);

	/**
	 * FOR_ALL has two operands like the comparisons.
	 */
	static final QuantificationOperator FOR_ALL =
		new QuantificationOperator("FOR ALL", Constants.QUERY_OPERATOR_FORALL);
	public static final QuantificationOperator EXISTS =
		new QuantificationOperator("EXISTS", Constants.QUERY_OPERATOR_EXISTS);

	/**
	 * Only code in this package can create instances, because the constructor has package access.
	 */
	public static final class ComparisonOperator
		extends Operator {
		ComparisonOperator(
			final String operator,
			final int code) {
			super(
				Operator.COMPARISON_OPERATOR,
				operator,
				code,
				2);
		}
	}

	/**
	 * Unlike the other two subclasses, its constructor is public.
	 */
	public static final class UnaryOperator extends Operator {
		public UnaryOperator(
			final String operator,
			final int code) {
			super(
				Operator.LOGICAL_UNARY_OPERATOR,
				operator,
				code,
				1);
		}
	}

	/**
	 * The constructor is package-private, so only this package can add quantifiers.
	 */
	public static final class QuantificationOperator
		extends Operator {

		QuantificationOperator(
			final String operator,
			final int code) {
			super(
				Operator.QUANTIFICATION_OPERATOR,
				operator,
				code,
				2);
		}
	}

   
	static {
		// The inner setInverse makes NOT_EQUALS point to EQUALS and returns NOT_EQUALS, which the
		// outer call then makes the inverse of EQUALS. Each pair is therefore linked both ways.
		EQUALS.setInverse(NOT_EQUALS.setInverse(EQUALS));
		// Ordering operators pair with their negation, not with their mirror: the negation of a <
		// b is a >= b, and the negation of a > b is a <= b.
		LESS_THAN.setInverse(
			GREATER_THAN_OR_EQUALS.setInverse(LESS_THAN));
		GREATER_THAN.setInverse(
			LESS_THAN_EQUALS.setInverse(GREATER_THAN));
		MATCHES.setInverse(NOT_MATCHES.setInverse(MATCHES));
		ISA_EXACT.setInverse(NOT_ISA_EXACT.setInverse(ISA_EXACT));
		INSTANCEOF.setInverse(NOT_INSTANCEOF.setInverse(INSTANCEOF));
		INTERSECTS.setInverse(
			NOT_INTERSECTS.setInverse(INTERSECTS));
		SUPERSET_OF.setInverse(
			NOT_SUPERSET_OF.setInverse(SUPERSET_OF));
		SUBSET_OF.setInverse(
			NOT_SUBSET_OF.setInverse(SUBSET_OF));
		EQUAL_SETS.setInverse(
			NOT_EQUAL_SETS.setInverse(EQUAL_SETS));
		IS_EMPTY.setInverse(NOT_IS_EMPTY.setInverse(IS_EMPTY));
		// Quantifiers pair with each other, so inverting FOR ALL yields EXISTS and the reverse.
		FOR_ALL.setInverse(EXISTS.setInverse(FOR_ALL));

	}
}
